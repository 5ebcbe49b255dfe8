/*
 * Drives the H2O training listener with a posted event and checks which lineage reports and model
 * entities come out. postTraining posts the event for a model file under dir and waits on the
 * actor system. It then keeps the lineages whose output path ends in that model's path, plus the
 * training datasources of the matching model entities. The tests vary the options spliced into the
 * JSON and the map of input datasets.
 */
package io.garsalix.sparkcollector.h2o

import io.garsalix.sparkcollector.Notifier
import io.garsalix.sparkcollector.TestSpark._
import io.garsalix.sparkcollector.lineage.model.LineageDatasource
import io.garsalix.sparkcollector.system.SparkCollectorActorSystem
import org.apache.spark.sql.Dataset
import org.apache.spark.sql.kensu.h2o.H2oCustomSparkInputResolver
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._

class H2oTrainTest {
  private val train = read(csv("train.csv", "a,b,c", "1,2,3"))
  private val inputs = Map[String, Dataset[_]]("train" -> train, "extra" -> read(csv("extra.csv", "a,d", "1,4")))
  private val (trainPath, extraPath) = (s"file:$dir/train.csv", s"file:$dir/extra.csv")

  // posts a training event; answers the lineage reports and the training datasources of the model sent
  private def postTraining(model: String, options: String, inputs: Map[String, Dataset[_]]) = {
    Notifier.eventBus.post(H2OMachineLearningModelTrainedAndSaved(s"""{"full_path": "$dir/$model", $options
      "model_class": "GLM", "model_file_format": "mojo", "used_training_dataset_fields": ["a", "b"]}""", inputs.asJava))
    // Lineages and entities are read only after this returns, so what the event produced is in
    // place before the filters below run.
    SparkCollectorActorSystem.awaitAll()
    val path = s"file:$dir/$model"
    val models = entities("model").filter(m => (m \ "path").extract[String] == path)
    // Each model entity sent for this path must carry the mojo format label, whatever the options.
    models.foreach(m => assertEquals("H2O mojo model", (m \ "format").extract[String]))
    (lineages.filter(_.output.path.endsWith(path)),
      models.flatMap(m => (m \ "training_datasources").extract[Seq[LineageDatasource]]))
  }

  @Test def trainingReportsLineageThroughInMemoryInputs(): Unit = {
    val (reports, training) = postTraining("glm.zip", "", inputs)
    assertEquals(Seq(s"in-mem://extra input used by file:$dir/glm.zip", s"in-mem://train input used by file:$dir/glm.zip"),
      reports.map(_.output.path))
    // With virtual datasources, the in-memory outputs are exactly what the model lists as its
    // training datasources.
    assertEquals(reports.map(_.output), training)
    // Only a and b appear: c is left out because used_training_dataset_fields lists just a and b.
    assertEquals(Map("a" -> Map(trainPath -> Seq("a")), "b" -> Map(trainPath -> Seq("b"))), reports(1).columnLineage)
  }

  @Test def trainingWithoutVirtualDatasourceReportsLineageIntoModel(): Unit = {
    val (Seq(report), training) = postTraining("direct.zip", """"create_virtual_training_datasource": false,""", inputs)
    val field = H2oModelSaveHandler.FAKE_MODEL_OUT_FIELD_NAME
    assertEquals(LineageDatasource(s"file:$dir/direct.zip", "H2O mojo model", Seq(field)), report.output)
    // Here lineage runs straight into the model's single fake field, from both inputs' used
    // columns.
    assertEquals(Map(extraPath -> Seq("a"), trainPath -> Seq("a", "b")), report.columnLineage(field).mapValues(_.sorted))
    assertEquals(report.inputs, training)
    assertTrue(H2oCustomSparkInputResolver.modelFilePaths(s"file:$dir/direct.zip"))
  }

  @Test def trainingWithoutInputsSendsNothing(): Unit =
    for (options <- Seq("", """"create_virtual_training_datasource": false,"""))
      // The option string's length goes into the file name, so each run filters only its own model
      // path.
      assertEquals((Nil, Nil), postTraining(s"empty${options.length}.zip", options, Map.empty))

  @Test def onlyColumnsUsedByH2oAreKept(): Unit = {
    val listener = new H2OMachineLearningTrainListener("app", null, null)(null)
    // c.1 still keeps c, while cx keeps nothing; an empty set keeps every column.
    assertEquals(Set("a", "c"), listener.filterOnlyUsedH2oColumns(train, Set("a", "c.1", "cx")).columns.toSet)
    assertEquals(Set("a", "b", "c"), listener.filterOnlyUsedH2oColumns(train, Set.empty).columns.toSet)
  }
}
