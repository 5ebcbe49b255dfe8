/*
 * Thin slf4s wrappers whose messages are built lazily, only when the level is enabled.
 */
package io.garsalix.sparkcollector.logging

import org.slf4s.Logging

trait GarsalixLogging extends Logging {
  def logInfo(msg: => String): Unit = log.info(msg)

  def logError(msg: => String, err: Throwable): Unit = log.error(msg, err)
}
