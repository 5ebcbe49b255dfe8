/*
 * Holds a process-wide, thread-safe map from datasource path to format name, which the lineage
 * service checks before its own format guess.
 */
package io.garsalix.sparkcollector.datasources.naming

import java.util.concurrent.ConcurrentHashMap

object DatasourceFormatOverrides {
  private val formats = new ConcurrentHashMap[String, String]()

  def addOverride(path: String, format: String): Unit = formats.put(path, format)

  /**
   * A path with no override gives null from the map, which Option turns into None.
   */
  def getFormat(path: String): Option[String] = Option(formats.get(path))
}
