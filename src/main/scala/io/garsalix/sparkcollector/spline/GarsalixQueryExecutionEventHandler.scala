/*
 * Spark query execution listener that reports the lineage of each successful write. Its
 * configuration is every Spark setting starting with spark.garsalix., with that prefix removed, so
 * spark.garsalix.ingestion.url becomes ingestion.url for the API wrapper. Constructing an instance
 * registers H2O listeners on the notifier's event bus. On success the lineage is resolved and
 * posted; the returned future logs any failure and is handed to the shutdown wait list. Failed
 * queries are ignored.
 */
package io.garsalix.sparkcollector.spline

import io.garsalix.sparkcollector.Notifier
import io.garsalix.sparkcollector.h2o.{H2OMachineLearningTrainListener, H2oPredictLineageListener}
import io.garsalix.sparkcollector.ingestion.GarsalixEntitiesApiWrapper
import io.garsalix.sparkcollector.lineage.DataFrameLineageService
import io.garsalix.sparkcollector.lineage.model.DataLineageReportForModel
import io.garsalix.sparkcollector.logging.GarsalixLogging
import io.garsalix.sparkcollector.system.SparkCollectorActorSystem
import org.apache.spark.SparkConf
import org.apache.spark.sql.execution.QueryExecution
import org.apache.spark.sql.util.QueryExecutionListener
import shadeio.garsalix.org.apache.commons.configuration.{Configuration, MapConfiguration}

import scala.collection.JavaConverters._
import scala.concurrent.Future

class GarsalixQueryExecutionEventHandler(conf: SparkConf) extends QueryExecutionListener with GarsalixLogging {
  /**
   * getAllWithPrefix strips the prefix from each key it returns.
   */
  val configuration: Configuration = new MapConfiguration(conf.getAllWithPrefix("spark.garsalix.").toMap.asJava)
  implicit val apiWrapper: GarsalixEntitiesApiWrapper = new GarsalixEntitiesApiWrapper(configuration)

  // These registrations run in the constructor, so they happen once per listener instance Spark
  // creates.
  H2oPredictLineageListener.registerLineageResolver()
  Notifier.eventBus.register(new H2OMachineLearningTrainListener(conf.getAppId, this, configuration))
  Notifier.eventBus.register(new H2oPredictLineageListener)

  /**
   * Gives None when the query writes nothing. With writeToLineage false, the report is returned
   * without being posted.
   */
  def retrieveVirtualDsLineageReport(operation: String, qe: QueryExecution, timestamp: Long,
                                     writeToLineage: Boolean): Option[Future[DataLineageReportForModel]] =
    DataFrameLineageService.resolveLineage(qe, operation, timestamp).map { report =>
      if (writeToLineage) apiWrapper.reportEntity("lineage", report).map(_ => report)(apiWrapper.executionContext)
      else Future.successful(report)
    }

  override def onSuccess(funcName: String, qe: QueryExecution, durationNs: Long): Unit =
    // The timestamp is taken when the callback runs, not when the query started.
    retrieveVirtualDsLineageReport(funcName, qe, System.currentTimeMillis(), writeToLineage = true).foreach { f =>
      f.failed.foreach(err => logError(s"Can't report the lineage of $funcName", err))(apiWrapper.executionContext)
      // Registering the future lets the shutdown hook wait for the post before the JVM exits.
      SparkCollectorActorSystem.registerFutureToAwait(f)
    }

  override def onFailure(funcName: String, qe: QueryExecution, exception: Exception): Unit = ()
}
