/*
 * Checks H2O lineage. A predict report posted on the notifier's bus ties a frame id to test data
 * and a model; writing a frame relation with that id must then report both as inputs, with the
 * prediction column tracing to the test columns and the model's fake output field. It also covers
 * an unreported frame id and a pipeline stage UDF.
 */
package io.garsalix.sparkcollector.h2o

import io.garsalix.sparkcollector.Notifier
import io.garsalix.sparkcollector.TestSpark._
import org.apache.spark.sql.Row
import org.apache.spark.sql.functions.{col, udf}
import org.apache.spark.sql.types.{DoubleType, IntegerType, StructField, StructType}
import org.junit.Assert._
import org.junit.Test
import stubs.H2OFrameRelation

import scala.collection.JavaConverters._

class H2oPredictTest {
  private val test = csv("test.csv", "x,y", "1,2")
  private val modelField = H2oModelSaveHandler.FAKE_MODEL_OUT_FIELD_NAME

  private def writePredictions(frameId: String, out: String) = {
    // The frame mirrors the CSV's x and y and adds a predict column.
    val schema = StructType(Seq("x", "y").map(StructField(_, IntegerType)) :+ StructField("predict", DoubleType))
    // The stub relation carries the frame id that the H2O resolver looks up.
    session.baseRelationToDataFrame(H2OFrameRelation(frameId, Seq(Row(1, 2, 0.5)), schema)(session.sqlContext))
      .write.parquet(s"$dir/$out")
    awaitLineage(out)
  }

  @Test def predictionLineageComesFromModelAndTestData(): Unit = {
    Notifier.eventBus.post(H2OPredictLineageReport(s"$dir/glm.zip", "GLM", Some("mojo"), read(test), "test_frame",
      new java.util.ArrayList(Seq("predict").asJava)))
    val report = writePredictions("test_frame", "predicted")
    val (csvPath, model) = (s"file:$test", s"file:$dir/glm.zip")
    // The model's format "H2O mojo model" matches what getDatasourceFormat gives for Some("mojo").
    assertEquals(Set(csvPath -> "CSV", model -> "H2O mojo model"), report.inputs.map(i => i.path -> i.format).toSet)
    assertEquals(Map(csvPath -> Seq("y")), report.columnLineage("y"))
    // predict is named in the report's prediction list, so it traces to every CSV column and to
    // the model field.
    assertEquals(Map(csvPath -> Seq("x", "y"), model -> Seq(modelField)), report.columnLineage("predict"))
  }

  @Test def unreportedFrameHasNoModelInput(): Unit =
    // With no rule for this frame id, the frame contributes no plans and no model relation, so
    // there are no inputs.
    assertEquals(Nil, writePredictions("unknown_frame", "unknown-predicted").inputs)

  @Test def pipelineStageLineageComesFromItsModel(): Unit = {
    Notifier.eventBus.post(H2oPipelineModelInputReport("pipe_glm_1", "GLM", Some("mojo"), s"$dir/pipe.zip"))
    val stage = udf((x: Int) => x * 0.5)
    // Only pipe_glm_1 is registered, so the other_uid UDF adds no model and other traces to y
    // alone.
    read(test).withColumn("prediction", stage.withName("pipe_glm_1")(col("x")))
      .withColumn("other", stage.withName("other_uid")(col("y"))).write.parquet(s"$dir/pipeline")
    val report = awaitLineage("pipeline")
    val (csvPath, model) = (s"file:$test", s"file:$dir/pipe.zip")
    assertEquals(Set(csvPath -> "CSV", model -> "H2O mojo model"), report.inputs.map(i => i.path -> i.format).toSet)
    assertEquals(Map(csvPath -> Seq("x"), model -> Seq(modelField)), report.columnLineage("prediction"))
    assertEquals(Map(csvPath -> Seq("y")), report.columnLineage("other"))
    // x passes through the projections unchanged and keeps its CSV source.
    assertEquals(Map(csvPath -> Seq("x")), report.columnLineage("x"))
  }
}
