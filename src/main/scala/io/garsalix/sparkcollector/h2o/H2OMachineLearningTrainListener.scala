package io.garsalix.sparkcollector.h2o

import io.garsalix.sparkcollector.datasources.FakeInMemDatasource
import io.garsalix.sparkcollector.ingestion.GarsalixEntitiesApiWrapper
import io.garsalix.sparkcollector.logging.GarsalixLogging
import io.garsalix.sparkcollector.spline.{HDFSPathQualifierWithFallback, GarsalixQueryExecutionEventHandler}
import io.garsalix.sparkcollector.system.SparkCollectorActorSystem
import io.garsalix.sparkcollector.utils.FutureHelper
import org.apache.spark.sql.{Column, Dataset}
import org.apache.spark.sql.functions._
import org.apache.spark.sql.kensu.h2o.H2oCustomSparkInputResolver
import org.apache.spark.sql.types.StringType
import shadeio.garsalix.com.google.common.eventbus.Subscribe
import shadeio.garsalix.org.apache.commons.configuration.Configuration

import scala.collection.JavaConverters._
import scala.concurrent.{ExecutionContext, Future}
import scala.util.Try
import scala.util.control.NonFatal

class H2OMachineLearningTrainListener(applicationId: String, queryExecutionEventHandler: GarsalixQueryExecutionEventHandler, configuration: Configuration)(implicit apiWrapper: GarsalixEntitiesApiWrapper) extends GarsalixLogging {

  log.debug(
    s"""| Starting listening for machine learning train event
                | - ${applicationId}
                |""".stripMargin)

  @Subscribe
  def h2oModelTrainedAndSaved(event: H2OMachineLearningModelTrainedAndSaved): Unit = {
    try {
      implicit val ec = apiWrapper.executionContext
      logInfo(s"h2oModelTrainedAndSaved: $event")
      val modelInfo = H2oModelSaveHandler.parseH2oEvent(event.modelInfoJson)
      // first, let's check whether it's also saved as Spark PipelineModel
      // TODO - or maybe it's handled somehow in a normal way?
      val f = if (!modelInfo.isPipelineTraining && modelInfo.createVirtualTrainingDatasource) {
        reportH2oWithIntermediaryDs(event, modelInfo)
      } else {
        reportH2oWithoutIntermediaryDs(event, modelInfo)
      }
      // Failures of the asynchronous work are only logged, never rethrown.
      f.failed.foreach {
        case NonFatal(err) =>
          logError("DAM H2O + spark events collector failure", err)
      }
      // The Future is registered to be awaited elsewhere instead of being blocked on here.
      SparkCollectorActorSystem.registerFutureToAwait(f)
      //NOTE: we don't want to throw, because we don't want to break client app!
      logInfo(s"h2oModelTrainedAndSaved: done")
    } catch {
      // This only catches synchronous failures raised while building the Future.
      case NonFatal(e) => logError(s"Can't handle event $event", e)
    }
  }

  def complexSparkColumnMatchesH2o(sparkCol: String, h2oCol: String): Boolean = {
    // A match needs the H2O name to be the Spark name plus only dots and digits. For "v", both
    // "v.1" and "v12" match, but "vx" does not.
    h2oCol.startsWith(sparkCol) && h2oCol.substring(sparkCol.length).matches("^[.0-9]*$")
  }

  //filter out all the columns in input df which are not used in given H2O model
  def filterOnlyUsedH2oColumns(df: Dataset[_], h2oUsedColumns: Set[String]): Dataset[_] = {
    if (h2oUsedColumns.nonEmpty) {
      val sparkColumns = df.columns.toSet
      val sameColumns = h2oUsedColumns & sparkColumns // those match perfectly
      val onlyH2oColumns = h2oUsedColumns diff sameColumns
      val onlySparkColumns = sparkColumns diff sameColumns
      // also report columns which potentially match columns in H2O used training dataset fields
      // TODO - perhaps limit the columns from Spark input so that they would represent the *minimal* input which can be used in place of H2O's
      val partiallyMatchingSparkColumns = onlySparkColumns
        .filter(sparkCol => onlyH2oColumns
          .exists(h2oCol => complexSparkColumnMatchesH2o(sparkCol, h2oCol)))
      // Column order follows Set iteration order, not the order in df.
      val usedSparkColumns: Seq[Column] = sameColumns.union(partiallyMatchingSparkColumns).toSeq.map(col)
      logInfo(
        s"""in filterOnlyUsedH2oColumns:
                   |- sparkColumns: $sparkColumns
                   |- onlySparkColumns: $onlySparkColumns
                   |- partiallyMatchingSparkColumns: $partiallyMatchingSparkColumns
                   |- usedSparkColumns: $usedSparkColumns
                   |""".stripMargin)
      df.select(usedSparkColumns: _*)
    } else { // we don't restrict if whe don't know exactly what's used
      df
    }
  }

  // inputs go through intermediary fake spark datasource
  // model save becomes output from this fake spark datasource
  def reportH2oWithIntermediaryDs(event: H2OMachineLearningModelTrainedAndSaved, modelInfo: H2oModelSavedEvent)(implicit apiWrapper: GarsalixEntitiesApiWrapper, ex: ExecutionContext) = {
    val filteredInputDatasets = event.inputDatasets.asScala.mapValues {
      ds =>
        filterOnlyUsedH2oColumns(ds, modelInfo.getUsedTrainingDatasetFields)
    }.toSeq.sortBy(_._1)
    val harvestResults = FutureHelper.sequentiallyExecute(
      filteredInputDatasets.map { case (mlInputName, ds) =>
        logInfo(s"h2oModelTrainedAndSaved: processing input named ${mlInputName}")
        val fakeSavePlan = FakeInMemDatasource.createFakeInMemSaveCommand(
          ds, FakeInMemDatasource.inMemPath(s"${mlInputName} input used by ${H2oModelPaths.normalizeModelPath(modelInfo.full_path)}"),
          "H2O Model input (virtual, in-memory)")
        val fakeSaveQe = ds.sparkSession.sessionState.executePlan(fakeSavePlan)
        // the lineage report itself is retrieved lazily, one input after another
        () => queryExecutionEventHandler.retrieveVirtualDsLineageReport("h2o_model_save", fakeSaveQe, timestamp=0L, writeToLineage = true)
          .map(f => f.map(r => Some(HarvestReportForH2o(r, ds.sparkSession))))
          .getOrElse(Future.successful(None))
      }
    ).map(_.flatten)
    logInfo(s"h2oModelTrainedAndSaved: preparing to process ML save...")
    harvestResults.flatMap { seq =>
      seq.toList match {
        case Nil =>
          Future.failed(H2oModelSaveHandler.sparkInputsRequiredException)
        case first :: _ =>
          // The first result's Hadoop configuration qualifies paths for every result.
          val hadoopConf = first.sparkSession.sparkContext.hadoopConfiguration
          implicit val pathQualifier = new HDFSPathQualifierWithFallback(hadoopConf)
          // NOTE: we have no info if this is good, as model might be applied to slightly different schema!
          //   - that's also true for any DS in general, but for manually written code, it's better understood
          H2oModelSaveHandler.processH2oModelSave(seq.map(_.result), apiWrapper, modelInfo, configuration)
      }
    }
  }

  // TODO: we need better merge of discovery/naming for on disk saved DS, as they won't match by default
  def reportH2oWithoutIntermediaryDs(event: H2OMachineLearningModelTrainedAndSaved, modelInfo: H2oModelSavedEvent)(implicit apiWrapper: GarsalixEntitiesApiWrapper, ex: ExecutionContext) = {
    // all the inputs are combined into a single fake DF that is saved as the model
    val result = Try {
      val filteredInputDatasets = event.inputDatasets.asScala.mapValues {
        ds => filterOnlyUsedH2oColumns(ds, modelInfo.getUsedTrainingDatasetFields)
      }.toSeq.sortBy(_._1)
      val outDf = filteredInputDatasets.map { case (mlInputName, inDf) =>
        // a single fake output column derived from all the input columns
        val inputsJoined = makeNullable(struct(inDf.columns.map(col): _*).isNotNull.cast(StringType))
        inDf.select(inputsJoined.as(H2oModelSaveHandler.FAKE_MODEL_OUT_FIELD_NAME))
      }.reduceOption(_ union _).getOrElse(throw H2oModelSaveHandler.sparkInputsRequiredException)

      logInfo(s"h2oModelTrainedAndSaved: processing fake DF that combines all the input DFs")
      H2oCustomSparkInputResolver.synchronized({ H2oCustomSparkInputResolver.modelFilePaths += modelInfo.getSanitizedDsPath })
      val fakeSavePlan = FakeInMemDatasource.createFakeInMemSaveCommand(
        outDf, modelInfo.getSanitizedDsPath, modelInfo.getDatasourceFormat)
      val fakeSaveQe = outDf.sparkSession.sessionState.executePlan(fakeSavePlan)
      // Unlike the intermediary path, this passes writeToLineage = false.
      val harvestResults = queryExecutionEventHandler.retrieveVirtualDsLineageReport("h2o_model_save", fakeSaveQe, timestamp=0L, writeToLineage = false)
        .getOrElse(throw H2oModelSaveHandler.sparkInputsRequiredException)
      logInfo(s"h2oModelTrainedAndSaved: preparing to process ML save...")
      harvestResults.flatMap(r => H2oModelSaveHandler.processH2oModelSaveDirect(r, modelInfo))
    }
    // A failure thrown inside the Try becomes a failed Future, so the caller never sees a
    // synchronous exception.
    Future.fromTry(result).flatMap(identity)
  }

  // so that when union nullable and non-nullable column, the metadata of resulting column is nullable again
  private def makeNullable(fakeCombinedInputCols: Column): Column = {
    // The condition is always true, so values pass through unchanged; the null branch only makes
    // the result nullable.
    when(lit(null).isNull, fakeCombinedInputCols).otherwise(lit(null))
  }
}
