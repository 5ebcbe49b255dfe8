/*
 * Bundles a model lineage report with a Spark session.
 */
package io.garsalix.sparkcollector.h2o

import io.garsalix.sparkcollector.lineage.model.DataLineageReportForModel
import org.apache.spark.sql.SparkSession

/**
 * The session is skipped by Java serialization, so it is null after deserializing.
 */
final case class HarvestReportForH2o(result: DataLineageReportForModel, @transient sparkSession: SparkSession)
