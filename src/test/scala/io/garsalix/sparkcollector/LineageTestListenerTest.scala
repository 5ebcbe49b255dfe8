/*
 * Checks the console trace of the test listener for a successful and a failed write, and that
 * resolving with a null plan still returns Success.
 */
package io.garsalix.sparkcollector

import io.garsalix.sparkcollector.TestSpark._
import io.garsalix.sparkcollector.spark.LineageTestQueryExecutionListener
import org.junit.Assert._
import org.junit.Test

import scala.util.Try

class LineageTestListenerTest {
  @Test def printsLineageOfSuccessfulAndFailedWrites(): Unit = {
    val people = read(csv("listener.csv", "id,name", "1,ann"))
    // Only console output after this offset is inspected, so earlier tests' lines are ignored.
    val start = console.size()
    people.write.csv(s"$dir/listener-out")
    // Writing to an existing path fails under Spark's default save mode, which gives the
    // failed-write case.
    assertTrue(Try(people.write.csv(s"$dir/listener-out")).isFailure)
    val command = "io.garsalix extractQueryLineage: command"
    val lines = await("both writes' lineage") {
      // Polls until the command line has appeared at least twice, once per write.
      Some(console.toString.substring(start).split("\n").toSeq).filter(_.count(_ == command) >= 2)
    }
    assertEquals(2, lines.count(_ == command))
    assertTrue(lines.contains("io.garsalix extractQueryLineage: onJobStart"))
    assertTrue(lines.contains("more/less OK io.garsalix done with extractQueryLineage"))
  }

  @Test def failedResolutionDoesNotBreakTheQuery(): Unit =
    assertTrue(new LineageTestQueryExecutionListener().extractQueryLineage("broken", null).isSuccess)
}
