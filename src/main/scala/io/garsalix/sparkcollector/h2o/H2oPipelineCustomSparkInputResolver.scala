/*
 * Lets the lineage service see H2O pipeline models inside Spark plans. Once a stage uid is
 * registered, any projection that applies a UDF of that name gains the model as an input relation
 * and as an extra source for that column. Only input relations and local lineage are answered
 * here; the other members are empty, so later resolvers in an orElse chain handle them.
 */
package io.garsalix.sparkcollector.h2o

import io.garsalix.sparkcollector.lineage.plugins.CustomSparkInputResolver
import org.apache.spark.sql.catalyst.expressions.{AttributeReference, Expression, ScalaUDF}
import org.apache.spark.sql.catalyst.plans.logical.{LogicalPlan, Project}
import org.apache.spark.sql.kensu.h2o.H2oModelRelation

// a pipeline stage shows in a plan as a UDF named after the stage's uid
object H2oPipelineCustomSparkInputResolver extends CustomSparkInputResolver {
  /**
   * This is an immutable map that is replaced on each write. Writes are serialised by
   * synchronized, and reads see the latest snapshot without locking.
   */
  @volatile private var models = Map.empty[String, H2oModelRelation]

  def registerPipelineModel(uid: String, modelPath: String, fields: Seq[AttributeReference]): Unit =
    // Registering the same uid again replaces the earlier model.
    synchronized { models += uid -> H2oModelRelation(modelPath, fields) }

  private def modelsOf(e: Expression): Seq[H2oModelRelation] =
    // collect searches the whole expression tree, so a stage UDF nested inside another expression
    // is still found. A UDF with no name, or with an unregistered name, contributes nothing.
    e.collect { case u: ScalaUDF => u.udfName.flatMap(models.get) }.flatten

  private object ProjectWithModels {
    def unapply(plan: LogicalPlan): Option[Project] = plan match {
      case p: Project if p.projectList.exists(modelsOf(_).nonEmpty) => Some(p)
      case _ => None
    }
  }

  /**
   * distinct keeps one relation per model when several columns of the projection use the same
   * stage.
   */
  def findInputRelations = { case ProjectWithModels(p) => p.projectList.flatMap(modelsOf).distinct }

  def resolvePlanItemInputDatasourceNames = PartialFunction.empty

  def resolveLeafNodeInputSchemas = PartialFunction.empty

  def extractPlanLocalLineage(relationSchemas: Map[LogicalPlan, Seq[Map[String, Seq[AttributeReference]]]]) = {
    case ProjectWithModels(p) =>
      // Each projected column maps to the columns it references plus the model's fields. For
      // example, prediction = pipe_glm_1(x) maps to [x, model_output], while a column using no
      // registered UDF keeps only its own references.
      p.projectList.map(e => e.toAttribute -> (e.references.toSeq ++ modelsOf(e).flatMap(_.output))).toMap
  }

  def resolveFormatSources = PartialFunction.empty
}
