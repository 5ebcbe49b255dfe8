/*
 * Holds one Guava EventBus shared across the process, created on first access.
 */
package io.garsalix.sparkcollector

import shadeio.garsalix.com.google.common.eventbus.EventBus
import shadeio.garsalix.com.typesafe.scalalogging.LazyLogging

object Notifier extends LazyLogging {

  val eventBus = new EventBus()

}
