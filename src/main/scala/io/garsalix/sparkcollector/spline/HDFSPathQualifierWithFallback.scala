/*
 * Turns a path into a fully qualified URI using the Hadoop filesystem for its scheme, and returns
 * the input unchanged if that fails.
 */
package io.garsalix.sparkcollector.spline

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path

import scala.util.Try

class HDFSPathQualifierWithFallback(hadoopConf: Configuration) {
  def qualify(path: String): String =
    Try { val p = new Path(path); p.getFileSystem(hadoopConf).makeQualified(p).toString }.getOrElse(path)
}
