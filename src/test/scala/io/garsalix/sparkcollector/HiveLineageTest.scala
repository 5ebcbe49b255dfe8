/*
 * Checks Hive lineage. CREATE TABLE AS SELECT reports the warehouse directories of both tables
 * with format "hive", and a file write that reads the Hive table back reports that table as its
 * input.
 */
package io.garsalix.sparkcollector

import io.garsalix.sparkcollector.TestSpark._
import io.garsalix.sparkcollector.lineage.model.LineageDatasource
import org.junit.Assert._
import org.junit.Test

class HiveLineageTest {
  @Test def createTableAsSelectReportsHiveTables(): Unit = {
    session.sql("CREATE TABLE src (id INT, name STRING)")
    // This insert is itself a Hive write and posts a report whose output is src; the suffix
    // lookups below pick other reports.
    session.sql("INSERT INTO src VALUES (1, 'ann'), (2, 'bob')")
    session.sql("CREATE TABLE dst AS SELECT id, concat(name, '!') AS label FROM src")
    val (src, dst) = (s"file:$dir/spark-warehouse/src", s"file:$dir/spark-warehouse/dst")
    // The leading slash keeps the suffix from matching another path that merely ends in "dst".
    val report = awaitLineage("/dst")
    assertEquals(Seq(src), report.inputs.map(_.path))
    assertEquals(Seq("id", "name"), report.inputs.head.fields)
    assertEquals(LineageDatasource(dst, "hive", Seq("id", "label")), report.output)
    // label traces to name through the concat expression.
    assertEquals(Map("id" -> Map(src -> Seq("id")), "label" -> Map(src -> Seq("name"))), report.columnLineage)

    session.table("src").write.parquet(s"$dir/from-hive")
    // The Hive resolver, tried first, names the table directory as the input of the Parquet write.
    assertEquals(Seq(src), awaitLineage("from-hive").inputs.map(_.path))
  }
}
