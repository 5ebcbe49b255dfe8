/*
 * Plain data classes for lineage reports. They are serialised to JSON for the ingestion API and
 * read back by the tests, and their field lists hold column names, not Spark attributes.
 */
package io.garsalix.sparkcollector.lineage.model

final case class LineageDatasource(path: String, format: String, fields: Seq[String])

// columnLineage: output field -> input path -> input fields
final case class DataLineageReportForModel(operation: String,
                                           timestamp: Long,
                                           inputs: Seq[LineageDatasource],
                                           output: LineageDatasource,
                                           columnLineage: Map[String, Map[String, Seq[String]]])
