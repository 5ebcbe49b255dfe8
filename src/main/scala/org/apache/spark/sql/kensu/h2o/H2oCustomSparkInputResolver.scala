/*
 * Resolves lineage through H2O frames that are read back into Spark. A frame relation is
 * recognised by the class name H2OFrameRelation and looked up by its frameId field in
 * frameMapping. A matching rule gives the plans the frame came from, the model files used and the
 * frame's prediction columns. Those plans are walked as custom children and the model files become
 * input relations. Each frame column traces to the same-named plan columns, or, for predictions,
 * to all plan columns plus the model fields.
 */
package org.apache.spark.sql.kensu.h2o

import io.garsalix.sparkcollector.lineage.plugins.CustomSparkInputResolver
import org.apache.spark.sql.catalyst.expressions.{Attribute, AttributeReference}
import org.apache.spark.sql.catalyst.plans.logical.{LeafNode, LogicalPlan}
import org.apache.spark.sql.execution.datasources.LogicalRelation
import org.apache.spark.sql.kensu.SparkLineageUtil
import org.apache.spark.sql.sources.BaseRelation

/**
 * missingInputFieldsResolver supplies the lineage of a frame column that no rule plan has a column
 * of the same name for.
 */
final case class H2oFrameResolverRule(frameId: String,
                                      plans: Seq[LogicalPlan],
                                      modelFilePathToFields: Map[String, Seq[AttributeReference]],
                                      missingInputFieldsResolver: String => Map[Attribute, Seq[Attribute]],
                                      predictionOutputFields: Seq[String])

// stands for a model file in a plan
final case class H2oModelRelation(path: String, output: Seq[AttributeReference]) extends LeafNode

object H2oCustomSparkInputResolver extends CustomSparkInputResolver {
  /**
   * Only model paths in this set are flagged true and reported as inputs; other models are found
   * but then dropped.
   */
  @volatile var modelFilePaths: Set[String] = Set.empty
  @volatile var frameMapping: Map[String, H2oFrameResolverRule] = Map.empty

  private object MappedFrame {
    def unapply(plan: LogicalPlan): Option[H2oFrameResolverRule] = plan match {
      case r: LogicalRelation if r.relation.getClass.getSimpleName == "H2OFrameRelation" =>
        // frameId is read by reflection because only BaseRelation is known here. A frame id with
        // no rule matches nothing.
        frameMapping.get(SparkLineageUtil.getF[BaseRelation, String](r.relation, "frameId"))
      case _ => None
    }
  }

  override def findCustomChildren = { case MappedFrame(rule) => rule.plans }

  def findInputRelations = {
    // Each model file becomes a relation whose output is the model's fields.
    case MappedFrame(rule) => rule.modelFilePathToFields.map { case (path, fields) => H2oModelRelation(path, fields) }.toSeq
  }

  def resolvePlanItemInputDatasourceNames = { case m: H2oModelRelation => Seq(m.path -> modelFilePaths(m.path)) }

  def resolveLeafNodeInputSchemas = { case m: H2oModelRelation => Map(m.path -> m.output) }

  def extractPlanLocalLineage(relationSchemas: Map[LogicalPlan, Seq[Map[String, Seq[AttributeReference]]]]) = {
    case frame @ MappedFrame(rule) =>
      val planFields = rule.plans.flatMap(_.output)
      // For example, with predict as the prediction column, predict maps to every model field plus
      // all plan columns, y maps to the plan's y, and a column with no same-named plan column goes
      // to missingInputFieldsResolver. The per-column maps are merged left to right, so a later
      // key replaces an earlier one.
      frame.output.map { field =>
        if (rule.predictionOutputFields.contains(field.name)) {
          Map(field -> (rule.modelFilePathToFields.values.flatten.toSeq ++ planFields))
        } else planFields.filter(_.name == field.name) match {
          case Nil => rule.missingInputFieldsResolver(field.name)
          case sameName => Map(field -> sameName)
        }
      }.foldLeft(Map.empty[Attribute, Seq[Attribute]])(_ ++ _)
  }

  /**
   * The relation is not a FileFormat, so the service names its format by the class name
   * H2oModelRelation unless an override exists for the path.
   */
  def resolveFormatSources = { case (m: H2oModelRelation, _) => Seq(m) }
}
