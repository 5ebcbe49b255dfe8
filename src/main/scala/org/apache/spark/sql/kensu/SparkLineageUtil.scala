/*
 * Holds the resolver chain the lineage service uses and the built-in resolver for Hadoop file
 * relations. The chain starts as the Hive resolver followed by the file resolver. It is a volatile
 * var, so other code can install a longer chain at run time and later queries see it. getF reads a
 * named field of any object by reflection.
 */
package org.apache.spark.sql.kensu

import io.garsalix.sparkcollector.hive.HiveInputResolver_2_2_1
import io.garsalix.sparkcollector.lineage.plugins.CustomSparkInputResolver
import org.apache.spark.sql.catalyst.expressions.AttributeReference
import org.apache.spark.sql.catalyst.plans.logical.{Aggregate, LeafNode, LogicalPlan, Project, Union}
import org.apache.spark.sql.execution.datasources.{HadoopFsRelation, LogicalRelation}

object SparkLineageUtil {
  def getF[O, T](obj: O, fieldName: String): T = {
    // getDeclaredField looks only at the object's own class, not its superclasses, and throws
    // NoSuchFieldException if the field is absent there. A wrong type argument fails only where
    // the result is used.
    val field = obj.getClass.getDeclaredField(fieldName)
    field.setAccessible(true)
    field.get(obj).asInstanceOf[T]
  }

  private object FileRelation {
    /**
     * Matches only logical relations backed by a HadoopFsRelation and yields both.
     */
    def unapply(p: Any): Option[(LogicalRelation, HadoopFsRelation)] = p match {
      case r: LogicalRelation => r.relation match {
        case fs: HadoopFsRelation => Some((r, fs))
        case _ => None
      }
      case _ => None
    }
  }

  private object FileInputResolver extends CustomSparkInputResolver {
    def findInputRelations = { case FileRelation(r, _) => Seq(r) }

    /**
     * Each root path is a real input, so each is flagged true.
     */
    def resolvePlanItemInputDatasourceNames = { case FileRelation(_, fs) => fs.location.rootPaths.map(_.toString -> true) }

    /**
     * Every root path gets the relation's full output, so a relation over two directories lists
     * the same attributes under both.
     */
    def resolveLeafNodeInputSchemas = { case FileRelation(r, fs) => fs.location.rootPaths.map(_.toString -> r.output).toMap }

    def extractPlanLocalLineage(relationSchemas: Map[LogicalPlan, Seq[Map[String, Seq[AttributeReference]]]]) = {
      case p: Project => p.projectList.asExprToReferencesDataflowMap
      case a: Aggregate => a.aggregateExpressions.asExprToReferencesDataflowMap
      // Output column i of a union comes from column i of every child, which is how a unioned id
      // traces to both inputs.
      case u: Union => u.output.indices.map(i => u.output(i) -> u.children.map(_.output(i))).toMap
      // A leaf maps each attribute to itself; the seen set in the lineage service ends the walk
      // there.
      case l: LeafNode => l.output.map(a => a -> Seq(a)).toMap
    }

    /**
     * The relation's own FileFormat, whose name becomes the input format, such as "CSV".
     */
    def resolveFormatSources = { case (FileRelation(_, fs), _) => Seq(fs.fileFormat) }
  }

  /**
   * The Hive resolver is tried first, and the file resolver answers what the Hive resolver does
   * not.
   */
  val defaultInputsResolver: CustomSparkInputResolver = HiveInputResolver_2_2_1 orElse FileInputResolver

  @volatile var customInputsResolver: CustomSparkInputResolver = defaultInputsResolver
}
