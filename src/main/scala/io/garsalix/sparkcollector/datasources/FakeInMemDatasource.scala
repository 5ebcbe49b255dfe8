/*
 * Wraps an analysed Dataset plan in a write command that carries an output path and format, so the
 * lineage service can trace a write with no real sink as it would a file write. inMemPath builds
 * the path for such outputs.
 */
package io.garsalix.sparkcollector.datasources

import org.apache.spark.sql.Dataset
import org.apache.spark.sql.catalyst.plans.logical.{LogicalPlan, UnaryCommand}

// only analysed for its lineage, never run
final case class FakeInMemSaveCommand(query: LogicalPlan, path: String, format: String) extends UnaryCommand {
  override def child: LogicalPlan = query

  override protected def withNewChildInternal(newChild: LogicalPlan): LogicalPlan = copy(query = newChild)
}

object FakeInMemDatasource {
  def inMemPath(name: String): String = "in-mem://" + name

  def createFakeInMemSaveCommand(ds: Dataset[_], path: String, format: String): FakeInMemSaveCommand =
    // The analysed plan is the stage that DataFrameLineageService matches on, and this command's
    // query is the plan it traces.
    FakeInMemSaveCommand(ds.queryExecution.analyzed, path, format)
}
