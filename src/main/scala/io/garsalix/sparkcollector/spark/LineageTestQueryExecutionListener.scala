/*
 * Sends each Spark SQL query's QueryExecution to DataFrameLineageService.resolveLineage, reached
 * two ways: scheduler job starts, matched to their query through the execution id in the job
 * properties, and the SQL success and failure callbacks, which pass it directly. The same query
 * can therefore be resolved more than once. Exceptions from resolution are printed and swallowed,
 * so callbacks do not throw them.
 */
package io.garsalix.sparkcollector.spark

import io.garsalix.sparkcollector.lineage.DataFrameLineageService
import org.apache.spark.scheduler.{SparkListener, SparkListenerJobStart}
import org.apache.spark.sql.execution.{QueryExecution, SQLExecution}
import org.apache.spark.sql.util.QueryExecutionListener
import org.slf4s.Logging

import scala.util.Try

class LineageTestQueryExecutionListener() extends SparkListener with QueryExecutionListener with Logging {

  def extractQueryLineage(triggerFuncName: String, qe: QueryExecution): Try[Unit] = {
    println(s"io.garsalix extractQueryLineage: $triggerFuncName")
    Try{
      DataFrameLineageService.resolveLineage(qe)
      println(s"more/less OK io.garsalix done with extractQueryLineage")
    }.recover {
      // Recovering turns any Exception into Success(()), so callers never see a failed Try.
      case e: Exception =>
        println(s"ERROR occured io.garsalix inside extractQueryLineage: ${e.getMessage}")
        e.printStackTrace()
    }
  }

  override def onJobStart(jobStart: SparkListenerJobStart): Unit = {
    // only jobs started by an SQL execution carry an execution id
    val executionIdStr = jobStart.properties.getProperty(SQLExecution.EXECUTION_ID_KEY)
    if (executionIdStr != null) {
      // The id is parsed outside the Try, so a non-numeric value would throw from this callback.
      val queryExecution = SQLExecution.getQueryExecution(executionIdStr.toLong)
      extractQueryLineage("onJobStart", queryExecution)
    }
  }

  override def onSuccess(funcName: String, qe: QueryExecution, durationNs: Long): Unit = {
    extractQueryLineage(funcName, qe)
  }

  /**
   * Failed queries are resolved too; the exception itself is ignored.
   */
  override def onFailure(funcName: String, qe: QueryExecution, exception: Exception): Unit = {
    extractQueryLineage(funcName, qe)
  }
}
