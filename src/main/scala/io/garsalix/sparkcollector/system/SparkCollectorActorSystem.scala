/*
 * Keeps pending futures so that a JVM shutdown hook can wait up to 30 seconds for each of them;
 * failures and timeouts are swallowed.
 */
package io.garsalix.sparkcollector.system

import scala.concurrent.duration._
import scala.concurrent.{Await, Future}
import scala.util.Try

object SparkCollectorActorSystem {
  private var futures = Vector.empty[Future[_]]

  sys.addShutdownHook(awaitAll())

  def registerFutureToAwait(f: Future[_]): Unit = synchronized {
    // Completed futures are dropped on each registration, so the list holds only futures still
    // pending.
    futures = futures.filterNot(_.isCompleted) :+ f
  }

  /**
   * The vector is read under the lock but awaited outside it, so registrations are not blocked
   * during shutdown.
   */
  def awaitAll(): Unit = synchronized(futures).foreach(f => Try(Await.ready(f, 30.seconds)))
}
