/*
 * Checks the lineage reports posted for file writes: inputs with formats and fields, the output,
 * and column lineage through join, projection, union and aggregation. It also checks that a query
 * with no write yields no report.
 */
package io.garsalix.sparkcollector

import io.garsalix.sparkcollector.TestSpark._
import io.garsalix.sparkcollector.lineage.DataFrameLineageService
import io.garsalix.sparkcollector.lineage.model.{DataLineageReportForModel, LineageDatasource}
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._
import org.junit.Assert._
import org.junit.Test

class CollectorTest {
  private val people = csv("people.csv", "id,name", "1,ann", "2,bob")
  private val orders = csv("orders.csv", "id,amount", "1,10", "2,20")
  /**
   * The join on "id" keeps the left side's id, so id traces only to the people file. who derives
   * from name and twice from amount.
   */
  private def joined = read(people).join(read(orders), "id")
    .select(col("id"), upper(col("name")).as("who"), (col("amount") * 2).as("twice"))

  private def lineageOfWrite(df: DataFrame, name: String): DataLineageReportForModel = {
    df.write.parquet(s"$dir/$name")
    // The report is found by output path suffix among everything the stub has received, so each
    // test writes under a distinct name.
    awaitLineage(name)
  }

  @Test def writeSendsLineageEntity(): Unit = {
    val report = lineageOfWrite(joined, "joined")
    val (p, o) = (s"file:$people", s"file:$orders")
    assertEquals(Seq(LineageDatasource(p, "CSV", Seq("id", "name")), LineageDatasource(o, "CSV", Seq("id", "amount"))),
      report.inputs)
    assertEquals(LineageDatasource(s"file:$dir/joined", "Parquet", Seq("id", "who", "twice")), report.output)
    // Each output column lists only the input fields it is computed from.
    assertEquals(Map("id" -> Map(p -> Seq("id")), "who" -> Map(p -> Seq("name")), "twice" -> Map(o -> Seq("amount"))),
      report.columnLineage)
  }

  @Test def unionMapsEachFieldToBothInputs(): Unit = {
    val report = lineageOfWrite(read(people).select("id").union(read(orders).select("id")), "union")
    // The union rule maps the single output id to id in both files.
    assertEquals(Map("id" -> Map(s"file:$people" -> Seq("id"), s"file:$orders" -> Seq("id"))), report.columnLineage)
  }

  @Test def aggregateMapsSumToItsColumn(): Unit = {
    val report = lineageOfWrite(read(orders).groupBy("id").agg(sum("amount")), "aggregate")
    // sum(amount) is Spark's default name for the aggregate column, and the aggregate's references
    // trace it to amount.
    assertEquals(Map(s"file:$orders" -> Seq("amount")), report.columnLineage("sum(amount)"))
  }

  @Test def queryWithoutOutputHasNoLineage(): Unit = {
    val df = joined
    // count runs the query, but its analysed plan is not a write command, so resolving it gives
    // None.
    df.count()
    assertEquals(None, DataFrameLineageService.resolveLineage(df.queryExecution))
  }
}
