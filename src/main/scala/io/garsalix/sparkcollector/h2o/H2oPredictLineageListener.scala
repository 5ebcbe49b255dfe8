/*
 * Turns H2O prediction and pipeline-model events into Spark lineage rules. The two report case
 * classes are the events, and the listener class subscribes to them on a Guava event bus. Each
 * handler passes straight to the Impl object. It records frame rules and model paths on
 * H2oCustomSparkInputResolver while holding that object's lock, registers pipeline models, and
 * adds a datasource format override for each normalized model path. registerLineageResolver
 * installs the H2O resolvers ahead of the default resolver.
 */
package io.garsalix.sparkcollector.h2o

import java.util

import io.garsalix.sparkcollector.datasources.naming.DatasourceFormatOverrides
import io.garsalix.sparkcollector.logging.GarsalixLogging
import org.apache.spark.sql.kensu.SparkLineageUtil
import org.apache.spark.sql.kensu.h2o.H2oCustomSparkInputResolver
import org.apache.spark.sql.kensu.h2o.H2oFrameResolverRule
import shadeio.garsalix.com.google.common.eventbus.Subscribe

import scala.collection.JavaConverters._
import scala.util.control.NonFatal

/**
 * Event for one prediction: it ties an H2O test frame id to the Spark dataset it came from, the
 * model file and the names of the prediction output fields.
 */
final case class H2OPredictLineageReport(model_input_file_path: String
                                   , override val model_class: String
                                   , override val model_file_format: Option[String]
                                   , test_dataset_spark_dataset: org.apache.spark.sql.Dataset[_]
                                   , test_dataset_frameid: String
                                   , predict_result_field_names_jvm: util.ArrayList[String]
                                  )
  extends H2oModelFileFormatHelpers {
  /**
   * The normalized path is the single key used for the frame rule, modelFilePaths and the format
   * override, so all three stay consistent.
   */
  def getSanitizedModelPath = H2oModelPaths.normalizeModelPath(model_input_file_path)
}

final case class H2oPipelineModelInputReport(model_uid: String
                                   , override val model_class: String
                                   , override val model_file_format: Option[String]
                                   , model_input_file_path: String
                                  )
  extends H2oModelFileFormatHelpers {
  def getSanitizedModelPath = H2oModelPaths.normalizeModelPath(model_input_file_path)
}

object H2oPredictLineageListener {
  /**
   * Read and written only inside the synchronized block below, so concurrent callers install the
   * resolver chain at most once.
   */
  private var registered = false

  def registerLineageResolver(): Unit = synchronized {
    if (!registered) {
      registered = true
      // The chain is tried in order: frame-based H2O rules, then pipeline models, then the default
      // resolver as the fallback.
      SparkLineageUtil.customInputsResolver = H2oCustomSparkInputResolver.orElse(H2oPipelineCustomSparkInputResolver).orElse(SparkLineageUtil.defaultInputsResolver)
    }

  }
}

class H2oPredictLineageListener extends GarsalixLogging {
  /**
   * The event bus routes each posted event to the handler whose parameter type matches it.
   */
  @Subscribe def h2oRegisterPredictLineage(event: H2OPredictLineageReport): Unit = H2oPredictLineageListenerImpl.h2oRegisterPredictLineage(event)
  @Subscribe def h2oRegisterPipelineModelInput(event: H2oPipelineModelInputReport): Unit = H2oPredictLineageListenerImpl.h2oRegisterPipelineModelInput(event)
}

object H2oPredictLineageListenerImpl extends GarsalixLogging {

  // TODO do we need this?
  var registeredH2oPredictions: Map[String, H2OPredictLineageReport] = Map.empty

  def h2oRegisterPredictLineage(event: H2OPredictLineageReport): Unit = {
    try {
      logInfo(s"Received a H2OPredictLineageReport: $event")
      // Each event gets fresh instances from newInstance instead of sharing the expressions held
      // in MODEL_OUT_FIELDS_SPARK_EXPRS.
      val modelInputExprs = H2oModelSaveHandler.MODEL_OUT_FIELDS_SPARK_EXPRS.map(_.newInstance())
      // Both maps are keyed by frame id, so a later report for the same frame replaces the earlier
      // report and rule.
      H2oCustomSparkInputResolver.synchronized({
        registeredH2oPredictions += (event.test_dataset_frameid -> event)
        H2oCustomSparkInputResolver.frameMapping += (event.test_dataset_frameid ->
          H2oFrameResolverRule(event.test_dataset_frameid
            , plans = Seq(event.test_dataset_spark_dataset.toDF().queryExecution.analyzed)
            , modelFilePathToFields = Map(event.getSanitizedModelPath -> modelInputExprs)
            , missingInputFieldsResolver = (missingFieldName) => Map.empty //TODO: use this to resolve missing fields from the predicted output and input model schema
            , predictionOutputFields = event.predict_result_field_names_jvm.asScala
          )
          )
      })
      // Runs outside the block above because registerH2oModelDs takes the same lock itself.
      registerH2oModelDs(event.getDatasourceFormat, event.getSanitizedModelPath)
    } catch {
      // Non-fatal errors are only logged, so one bad event does not escape to the event bus, while
      // fatal errors still propagate.
      case NonFatal(ex) => logError(s"issue in h2oRegisterPredictLineage", ex)
    }
  }

  def h2oRegisterPipelineModelInput(event: H2oPipelineModelInputReport): Unit = {
    try {
      logInfo(s"Received a h2oRegisterPipelineModelInput: $event")
      val modelInputSchemaExprs = H2oModelSaveHandler.MODEL_OUT_FIELDS_SPARK_EXPRS.map(_.newInstance())
      registerH2oModelDs(event.getDatasourceFormat, event.getSanitizedModelPath)
      H2oPipelineCustomSparkInputResolver.registerPipelineModel(event.model_uid, event.getSanitizedModelPath, modelInputSchemaExprs)
    } catch {
      case NonFatal(ex) => logError(s"issue in h2oRegisterPipelineModelInput", ex)
    }
  }

  private def registerH2oModelDs(modelDsFormat: String, sanitizedModelPath: String): Unit = {
    H2oCustomSparkInputResolver.synchronized({
      H2oCustomSparkInputResolver.modelFilePaths += sanitizedModelPath
    })
    DatasourceFormatOverrides.addOverride(sanitizedModelPath, modelDsFormat)
  }
}
