/*
 * Shared fixture: a temporary directory, an ingestion API stub, a console capture and a lazily
 * built local Hive session that loads the collector's listeners. Helpers write CSV files, read
 * them and wait for posted lineage. Tests read reports back by parsing the JSON bodies the stub
 * received.
 */
package io.garsalix.sparkcollector

import java.io.{ByteArrayOutputStream, File, PrintStream}
import java.nio.file.Files

import io.garsalix.sparkcollector.lineage.model.DataLineageReportForModel
import org.apache.commons.io.output.TeeOutputStream
import org.apache.spark.sql.SparkSession
import org.json4s.jackson.JsonMethods.parse
import org.json4s.{DefaultFormats, JValue}
import stubs.IngestionApiStub

// one Spark session for all tests, loading the collector the way spark-shell's --conf does
object TestSpark {
  /**
   * Implicit json4s formats are needed by extract in lineages.
   */
  implicit val formats: DefaultFormats.type = DefaultFormats
  val dir: File = Files.createTempDirectory("collector-test").toFile
  val ingestion = new IngestionApiStub(0)
  val console = new ByteArrayOutputStream()
  // Set before the session exists, so Derby, which backs the Hive metastore, keeps its files in
  // the temporary directory.
  System.setProperty("derby.system.home", dir.getPath)

  // the listener bus thread takes this Console.out on its start
  lazy val session: SparkSession = Console.withOut(new PrintStream(new TeeOutputStream(System.out, console), true)) {
    val session = SparkSession.builder().master("local[2]")
      .config("spark.sql.queryExecutionListeners", "io.garsalix.sparkcollector.spline.GarsalixQueryExecutionEventHandler," +
        "io.garsalix.sparkcollector.spark.LineageTestQueryExecutionListener")
      .config("spark.extraListeners", "io.garsalix.sparkcollector.spark.LineageTestQueryExecutionListener")
      .config("spark.garsalix.ingestion.url", ingestion.url)
      .config("spark.sql.warehouse.dir", s"$dir/spark-warehouse")
      .config("spark.hadoop.javax.jdo.option.ConnectionURL", s"jdbc:derby:;databaseName=$dir/metastore_db;create=true")
      .enableHiveSupport().getOrCreate()
    // Touching sessionState builds the session state, including the query execution listeners,
    // while Console.out still points at the tee.
    session.sessionState
    session
  }

  def csv(name: String, lines: String*): String = {
    val file = new File(dir, name)
    // The lines are joined with newlines and no trailing newline, so the first line is the header.
    Files.write(file.toPath, lines.mkString("\n").getBytes)
    file.getPath
  }

  /**
   * With inferSchema, the "1" and "2" values are read as integers, and the header supplies the
   * column names.
   */
  def read(path: String) = session.read.option("header", "true").option("inferSchema", "true").csv(path)

  def entities(kind: String): Seq[JValue] = ingestion.bodies(kind).map(parse(_))

  // polls `find` for up to 30 s
  def await[T](what: String)(find: => Option[T]): T = {
    val deadline = System.currentTimeMillis() + 30000
    while (System.currentTimeMillis() < deadline) {
      find match {
        case Some(found) => return found
        // Retries every 200 ms until the deadline.
        case None => Thread.sleep(200)
      }
    }
    // Reached only when find never returned Some within 30 seconds.
    throw new AssertionError(s"$what did not come within 30 s")
  }

  /**
   * Every lineage body received so far is parsed, including those from earlier tests.
   */
  def lineages: Seq[DataLineageReportForModel] = entities("lineage").map(_.extract[DataLineageReportForModel])

  def awaitLineage(outputPathEnd: String): DataLineageReportForModel = await(s"lineage of $outputPathEnd") {
    // The first report whose output path ends with the suffix is returned.
    lineages.find(_.output.path.endsWith(outputPathEnd))
  }
}
