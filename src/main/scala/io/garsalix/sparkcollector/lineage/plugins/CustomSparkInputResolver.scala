/*
 * Plug-in contract the lineage service uses to read Spark plans: find input relations, name their
 * datasources, give their schemas and formats, and give each plan node's output-to-source column
 * mapping. Every member is a partial function, so a resolver answers only the nodes it knows.
 * orElse chains resolvers so that, member by member, the first one defined at a node wins.
 */
package io.garsalix.sparkcollector.lineage.plugins

import io.garsalix.sparkcollector.lineage.utils.SparkLineageExtractorHelpers
import org.apache.spark.sql.catalyst.expressions.AttributeReference
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan

trait CustomSparkInputResolver extends SparkLineageExtractorHelpers { self =>
  def findInputRelations: PartialFunction[LogicalPlan, Seq[LogicalPlan]]

  /**
   * The Boolean flag decides inclusion: only names paired with true become report inputs.
   */
  def resolvePlanItemInputDatasourceNames: PartialFunction[Any, Seq[(String, Boolean)]]

  /**
   * Maps each datasource path of a relation to the attributes the plan reads from it.
   */
  def resolveLeafNodeInputSchemas: PartialFunction[Any, Map[String, Seq[AttributeReference]]]

  /**
   * Receives the schemas of every input relation and returns, for one node, each output attribute
   * with the attributes it is computed from.
   */
  def extractPlanLocalLineage(relationSchemas: Map[LogicalPlan, Seq[Map[String, Seq[AttributeReference]]]]):
  PartialFunction[LogicalPlan, ColumnLineageT]

  /**
   * Called with the relation and one of its datasource paths. The lineage service uses only the
   * head of the result.
   */
  def resolveFormatSources: PartialFunction[(LogicalPlan, String), Seq[Any]]

  /**
   * Empty by default. A resolver overrides it to make the lineage walk descend into plans that are
   * not children in Spark's own tree.
   */
  def findCustomChildren: PartialFunction[LogicalPlan, Seq[LogicalPlan]] = PartialFunction.empty

  // each member tries this resolver first, then `other`
  def orElse(other: CustomSparkInputResolver): CustomSparkInputResolver = new CustomSparkInputResolver {
    def findInputRelations = self.findInputRelations orElse other.findInputRelations

    def resolvePlanItemInputDatasourceNames =
      self.resolvePlanItemInputDatasourceNames orElse other.resolvePlanItemInputDatasourceNames

    def resolveLeafNodeInputSchemas = self.resolveLeafNodeInputSchemas orElse other.resolveLeafNodeInputSchemas

    // Both resolvers get the same schema map, and the combined function is rebuilt on each call.
    def extractPlanLocalLineage(relationSchemas: Map[LogicalPlan, Seq[Map[String, Seq[AttributeReference]]]]) =
      self.extractPlanLocalLineage(relationSchemas) orElse other.extractPlanLocalLineage(relationSchemas)

    def resolveFormatSources = self.resolveFormatSources orElse other.resolveFormatSources

    override def findCustomChildren = self.findCustomChildren orElse other.findCustomChildren
  }
}
