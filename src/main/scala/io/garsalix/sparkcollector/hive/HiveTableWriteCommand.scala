/*
 * Extractor that recognizes a CreateHiveTableAsSelectCommand plan node by its runtime class name
 * and wraps it, so callers can read its target table description and source query through getF.
 */
package io.garsalix.sparkcollector.hive

import org.apache.spark.sql.catalyst.catalog.CatalogTable
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.kensu.SparkLineageUtil._

object HiveTableWriteCommand {
  def unapply(arg: LogicalPlan): Option[HiveTableWriteCommand] = {
    val className = arg.getClass.getName
    // The comparison is on the exact class name, so a subclass of this command has a different
    // name and yields None.
    if (className == "org.apache.spark.sql.hive.execution.CreateHiveTableAsSelectCommand") {
      Some(HiveTableWriteCommand(arg))
    } else {
      None
    }
  }
}

// Wraps a Hive write command; its fields are read by name through reflection
final case class HiveTableWriteCommand(cmd: Any) {
  def tableDesc: CatalogTable = getF(cmd, "tableDesc")

  def query: LogicalPlan = getF(cmd, "query")
}
