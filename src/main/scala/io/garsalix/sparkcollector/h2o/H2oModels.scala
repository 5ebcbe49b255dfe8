/*
 * Describes H2O model save events, parses them from JSON and reports each saved model to the
 * ingestion API as a "model" entity linked to its training datasources. Optional event fields fall
 * back to defaults through helper methods, and the model path is made absolute before it is
 * reported. processH2oModelSave takes the training datasources from the outputs of earlier lineage
 * reports. processH2oModelSaveDirect first posts a lineage report, then posts the model built from
 * that report's inputs.
 */
package io.garsalix.sparkcollector.h2o

import io.garsalix.sparkcollector.ingestion.GarsalixEntitiesApiWrapper
import io.garsalix.sparkcollector.lineage.model.{DataLineageReportForModel, LineageDatasource}
import io.garsalix.sparkcollector.spline.HDFSPathQualifierWithFallback
import org.apache.hadoop.fs.Path
import org.apache.spark.sql.Dataset
import org.apache.spark.sql.catalyst.expressions.AttributeReference
import org.apache.spark.sql.types.StringType
import org.json4s.DefaultFormats
import org.json4s.jackson.JsonMethods
import shadeio.garsalix.org.apache.commons.configuration.Configuration

import scala.concurrent.{ExecutionContext, Future}

final case class H2OMachineLearningModelTrainedAndSaved(modelInfoJson: String, inputDatasets: java.util.Map[String, Dataset[_]])

object H2oModelPaths {
  def normalizeModelPath(path: String): String =
    if (new Path(path).toUri.getScheme == null) "file:" + new java.io.File(path).getAbsolutePath
    else path.stripSuffix("/")
}

trait H2oModelFileFormatHelpers {
  def model_class: String

  def model_file_format: Option[String]

  /**
   * Some("mojo") gives "H2O mojo model". None gives "H2O binary model".
   */
  def getDatasourceFormat: String = s"H2O ${model_file_format.getOrElse("binary")} model"
}

final case class H2oModelSavedEvent(full_path: String,
                                    model_class: String,
                                    model_file_format: Option[String],
                                    used_training_dataset_fields: Option[Seq[String]],
                                    is_pipeline_training: Option[Boolean],
                                    create_virtual_training_datasource: Option[Boolean])
  extends H2oModelFileFormatHelpers {
  /**
   * An absent flag means the save was not a pipeline training.
   */
  def isPipelineTraining: Boolean = is_pipeline_training.getOrElse(false)

  /**
   * Unlike the pipeline flag, an absent value defaults to true.
   */
  def createVirtualTrainingDatasource: Boolean = create_virtual_training_datasource.getOrElse(true)

  // empty: the used fields are unknown, so nothing is filtered
  def getUsedTrainingDatasetFields: Set[String] = used_training_dataset_fields.getOrElse(Nil).toSet

  def getSanitizedDsPath: String = H2oModelPaths.normalizeModelPath(full_path)
}

object H2oModelSaveHandler {
  val FAKE_MODEL_OUT_FIELD_NAME = "model_output"

  /**
   * A single string column with this name stands for whatever the model produces, so column
   * lineage can point at the model file.
   */
  val MODEL_OUT_FIELDS_SPARK_EXPRS: Seq[AttributeReference] = Seq(AttributeReference(FAKE_MODEL_OUT_FIELD_NAME, StringType)())

  def sparkInputsRequiredException = new IllegalArgumentException("H2O model lineage requires Spark input datasets")

  /**
   * json4s maps absent Option fields to None. A missing or mistyped required field (full_path or
   * model_class) makes extract throw a MappingException.
   */
  def parseH2oEvent(json: String): H2oModelSavedEvent =
    JsonMethods.parse(json).extract[H2oModelSavedEvent](DefaultFormats, manifest[H2oModelSavedEvent])

  private def modelEntity(path: String, modelInfo: H2oModelSavedEvent, trainingDatasources: Seq[LineageDatasource]) =
    Map("path" -> path, "model_class" -> modelInfo.model_class, "format" -> modelInfo.getDatasourceFormat,
      "training_datasources" -> trainingDatasources)

  /**
   * The model path is qualified through the Hadoop filesystem before it is posted. Each earlier
   * report contributes its output datasource as a training datasource.
   */
  def processH2oModelSave(reports: Seq[DataLineageReportForModel], apiWrapper: GarsalixEntitiesApiWrapper,
                          modelInfo: H2oModelSavedEvent, configuration: Configuration)
                         (implicit pathQualifier: HDFSPathQualifierWithFallback, ec: ExecutionContext): Future[Unit] =
    apiWrapper.reportEntity("model",
      modelEntity(pathQualifier.qualify(modelInfo.getSanitizedDsPath), modelInfo, reports.map(_.output)))

  /**
   * The model entity is posted only after the lineage post succeeds, so a failed lineage post also
   * fails the returned Future and no model is sent. This variant uses the sanitized path without
   * filesystem qualification and takes the training datasources from the report's inputs.
   */
  def processH2oModelSaveDirect(report: DataLineageReportForModel, modelInfo: H2oModelSavedEvent)
                               (implicit apiWrapper: GarsalixEntitiesApiWrapper, ec: ExecutionContext): Future[Unit] =
    apiWrapper.reportEntity("lineage", report)
      .flatMap(_ => apiWrapper.reportEntity("model", modelEntity(modelInfo.getSanitizedDsPath, modelInfo, report.inputs)))
}
