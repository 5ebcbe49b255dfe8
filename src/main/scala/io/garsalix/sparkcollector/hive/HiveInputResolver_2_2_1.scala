/*
 * Recognizes Hive catalog table relations in Spark logical plans by their runtime class name and
 * exposes their columns, catalog metadata and storage location through a common wrapper. The
 * extractor's unapply wraps a matching leaf node in the 2.2.x wrapper, and every partial function
 * of the resolver matches through that extractor. From a matched relation the resolver produces
 * its own input node, its location paths, a path-to-schema map and a column lineage map.
 * HiveHelpers derives the paths and dotted names from the relation's CatalogTable.
 */
package io.garsalix.sparkcollector.hive

import io.garsalix.sparkcollector.lineage.plugins.CustomSparkInputResolver
import io.garsalix.sparkcollector.lineage.utils.SparkLineageExtractorHelpers
import org.apache.spark.sql.catalyst.catalog.CatalogTable
import org.apache.spark.sql.catalyst.expressions.AttributeReference
import org.apache.spark.sql.catalyst.plans.logical.{LeafNode, LogicalPlan}
import org.apache.spark.sql.kensu.{SparkLineageUtil => SLU}
import org.slf4s.Logging

/**
  * Unify [[org.apache.spark.sql.catalyst.catalog.HiveTableRelation]]
  * and [[org.apache.spark.sql.catalyst.catalog.CatalogRelation]] interfaces
  */
abstract class GarsalixHiveTableRelationProxy {
  def rel: LeafNode // avoing matching of other Catalog plans

  def output: Seq[AttributeReference]
  def tableMeta: CatalogTable

  // support similar interface of metadata
  def locationUris: Seq[String] =
    // Empty when the catalog storage has no location URI, otherwise exactly one element.
    HiveHelpers.locationUri(tableMeta).toSeq
  def getTableName(includeDb: Boolean) = {
    HiveHelpers.getTableName(tableMeta, includeDb)
  }
}

// for Spark 2.2.x
final case class GarsalixHiveTableRelationProxy2_2_x(override val rel: LeafNode) extends GarsalixHiveTableRelationProxy {

  /**
   * Casting a Seq is unchecked at runtime, so this relies on every output attribute already being
   * an AttributeReference.
   */
  def output: Seq[AttributeReference] = rel.output.asInstanceOf[Seq[AttributeReference]] // can we reuse logic from interface?

  // the relation keeps it as tableMeta: CatalogTable
  def tableMeta: CatalogTable =
    // Reads the relation's field named tableMeta through the SLU helper, since rel is only typed
    // as a LeafNode and offers no typed accessor for it.
    SLU.getF[LeafNode, CatalogTable](rel, fieldName = "tableMeta")

}

object GarsalixHiveTableRelationProxy {
  def unapply(arg: LogicalPlan): Option[GarsalixHiveTableRelationProxy] = {
    val className = arg.getClass.getName
    arg match {
      case x: LeafNode
        // Compares the exact class name, so subclasses of these relations are not matched, and the
        // match needs no compile-time reference to either class.
        if className == "org.apache.spark.sql.catalyst.catalog.HiveTableRelation" ||
          className == "org.apache.spark.sql.catalyst.catalog.CatalogRelation" =>
        // both relation kinds are handled by the 2.2.x proxy
        import io.garsalix.sparkcollector.hive.{GarsalixHiveTableRelationProxy2_2_x => Proxy}
        Some(Proxy(x))
      case _ => None
    }
  }
}

object HiveInputResolver_2_2_1 extends CustomSparkInputResolver with SparkLineageExtractorHelpers {

  def findInputRelations: PartialFunction[LogicalPlan, Seq[LogicalPlan]] = {
    case GarsalixHiveTableRelationProxy(hiveTableRel) =>
      // Returns the underlying plan node rather than the wrapper.
      List(hiveTableRel.rel)
  }

  def resolvePlanItemInputDatasourceNames: PartialFunction[Any, Seq[(String, Boolean)]] = {
    case GarsalixHiveTableRelationProxy(p) =>
      HiveHelpers.getPaths(p)
  }

  def resolveLeafNodeInputSchemas: PartialFunction[Any, Map[String, _root_.scala.Seq[AttributeReference]]] = {
    case GarsalixHiveTableRelationProxy(hiveTableRel) =>
      val schema = hiveTableRel.output
      // Every location path maps to the same output schema; a table without a location yields an
      // empty map.
      HiveHelpers.getResolvedPaths(hiveTableRel).map(path => path -> schema).toMap
  }

  def extractPlanLocalLineage(relationSchemas: Map[LogicalPlan, Seq[Map[String, Seq[AttributeReference]]]]):
  PartialFunction[LogicalPlan, ColumnLineageT] = {
    case GarsalixHiveTableRelationProxy(hiveTableRel) =>
      hiveTableRel.output.asExprToReferencesDataflowMap
  }

  def resolveFormatSources: PartialFunction[(LogicalPlan, String), Seq[Any]] = {
    case (GarsalixHiveTableRelationProxy(p), _) => List(p.rel)
  }

  override def findCustomChildren: PartialFunction[LogicalPlan, Seq[LogicalPlan]] =
    // Hive relations are leaves here, so no extra children are reported.
    PartialFunction.empty

}

object HiveHelpers extends Logging {

  def getPaths(p: GarsalixHiveTableRelationProxy): Seq[(String, Boolean)] = {
    // NOTE: `locationURI`-s are currently written as `String` directly
    val res = p.locationUris.map(_ -> true)
    log.warn(s"Experimental `HiveHelpers.getPaths` case: $p (got sources: $res)")
    res
  }

  def getResolvedPaths(p: GarsalixHiveTableRelationProxy): Seq[String] =
    // Keeps only entries flagged true and drops the flag, leaving the bare path strings.
    getPaths(p).filter(_._2).map(_._1)

  // joins the optional database and the table name with dots, e.g. "default.some_table"
  def getTableName(tableMeta: CatalogTable, includeDb: Boolean): String = {
    ((if (includeDb) { tableMeta.identifier.database.toSeq } else { Nil }) ++
      Seq(tableMeta.identifier.table)).mkString(".")
  }

  def locationUri(tableMeta: CatalogTable): Option[String] = {
    tableMeta.storage.locationUri.map(_.toString)
  }

}
