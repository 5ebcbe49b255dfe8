/*
 * Builds a column-level lineage report for a finished Spark write from its analysed plan. The
 * write command gives the output path, the format and the query. The current resolver chain in
 * SparkLineageUtil then finds the input relations, their datasource paths, schemas and formats,
 * and the local lineage of each plan node. Column lineage comes from following expression ids from
 * each output column back through that local lineage to input fields. A plan that is not one of
 * the matched write commands yields None.
 */
package io.garsalix.sparkcollector.lineage

import io.garsalix.sparkcollector.datasources.FakeInMemSaveCommand
import io.garsalix.sparkcollector.datasources.naming.DatasourceFormatOverrides
import io.garsalix.sparkcollector.hive.HiveTableWriteCommand
import io.garsalix.sparkcollector.lineage.model.{DataLineageReportForModel, LineageDatasource}
import io.garsalix.sparkcollector.logging.GarsalixLogging
import org.apache.spark.sql.catalyst.expressions.ExprId
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.execution.QueryExecution
import org.apache.spark.sql.execution.datasources.{FileFormat, InsertIntoHadoopFsRelationCommand}
import org.apache.spark.sql.kensu.SparkLineageUtil

object DataFrameLineageService extends GarsalixLogging {
  /**
   * Fallback for partial resolver functions that are not defined at a node: contribute no plans.
   */
  private val noPlans = (_: LogicalPlan) => Seq.empty[LogicalPlan]

  def resolveLineage(qe: QueryExecution,
                     operation: String = "query",
                     timestamp: Long = System.currentTimeMillis()): Option[DataLineageReportForModel] = {
    // Only file writes, Hive table writes and fake in-memory saves produce an output triple; every
    // other plan, including plain actions such as count, gives None.
    val output: Option[(String, String, LogicalPlan)] = qe.analyzed match {
      case c: InsertIntoHadoopFsRelationCommand => Some((c.outputPath.toString, c.fileFormat.toString, c.query))
      case HiveTableWriteCommand(c) =>
        // A Hive table with no explicit location falls back to the catalog's default path for its
        // identifier.
        val location = c.tableDesc.storage.locationUri
          .getOrElse(qe.sparkSession.sessionState.catalog.defaultTablePath(c.tableDesc.identifier))
        Some((location.toString, "hive", c.query))
      case c: FakeInMemSaveCommand => Some((c.path, c.format, c.query))
      case _ => None
    }
    output.map { case (outPath, outFormat, query) =>
      val r = SparkLineageUtil.customInputsResolver
      def nodes(plan: LogicalPlan): Seq[LogicalPlan] =
        // Every node of the plan is visited, and after each node, the custom children a resolver
        // attaches to it (such as the plans behind an H2O frame) are walked recursively in the
        // same way.
        plan.collect { case n => n }.flatMap(n => n +: r.findCustomChildren.applyOrElse(n, noPlans).flatMap(nodes))
      val planNodes = nodes(query)
      // A relation can be found from several nodes, so duplicates are dropped before schemas and
      // inputs are built.
      val relations = planNodes.flatMap(r.findInputRelations.applyOrElse(_, noPlans)).distinct
      val schemas = relations.map(rel => rel -> r.resolveLeafNodeInputSchemas(rel)).toMap

      val inputs = for {
        // The (path, true) pattern filters the generator, so datasource names flagged false are
        // silently skipped and never become inputs.
        rel <- relations
        (path, true) <- r.resolvePlanItemInputDatasourceNames(rel)
      } yield {
        // A registered override wins. Otherwise the first format source is used: a FileFormat
        // gives its own name, such as "CSV" or "Parquet", and anything else gives its class's
        // simple name.
        val format = DatasourceFormatOverrides.getFormat(path).getOrElse(r.resolveFormatSources((rel, path)).head match {
          case f: FileFormat => f.toString
          case other => other.getClass.getSimpleName
        })
        // Input fields are the attributes the resolver gave for this path; a path missing from the
        // schema gets an empty field list.
        LineageDatasource(path, format, schemas(rel).getOrElse(path, Nil).map(_.name))
      }

      // Only paths that became inputs feed schemaFields, so attributes of excluded datasources
      // never appear in column lineage.
      val inputPaths = inputs.map(_.path).toSet
      val schemaFields: Map[ExprId, Seq[(String, String)]] = (for {
        (_, schema) <- schemas.toSeq
        (path, attrs) <- schema.toSeq if inputPaths(path)
        // Each input attribute is keyed by exprId. One id can map to several (path, field) pairs
        // when the same attribute is listed under more than one path.
        a <- attrs
      } yield a.exprId -> (path, a.name)).groupBy(_._1).map { case (id, fields) => id -> fields.map(_._2) }
      // Each relation's schema map is wrapped in a one-element Seq to match the resolver
      // signature.
      val localLineage = r.extractPlanLocalLineage(schemas.map { case (rel, s) => rel -> Seq(s) })
      // merged by exprId: one can be defined twice, e.g. in a self-union
      val dataflow = planNodes.flatMap(n => localLineage.applyOrElse(n, (_: LogicalPlan) => Map.empty).toSeq)
        .groupBy(_._1.exprId).map { case (id, flows) => id -> flows.flatMap(_._2).map(_.exprId).distinct }
      def sources(id: ExprId, seen: Set[ExprId]): Seq[(String, String)] =
        // The seen set stops cycles, including the leaf rule that maps an attribute to itself. An
        // id collects its own input fields plus everything reachable through local lineage.
        if (seen(id)) Nil
        else schemaFields.getOrElse(id, Nil) ++ dataflow.getOrElse(id, Nil).flatMap(sources(_, seen + id))
      // Example: who = upper(name). The id of who maps through the Project to the id of name,
      // which schemaFields lists as (people path, "name"), giving who -> Map(people path ->
      // Seq("name")).
      val columnLineage = query.output.map { o =>
        o.name -> sources(o.exprId, Set.empty).distinct.groupBy(_._1).map { case (path, fs) => path -> fs.map(_._2) }
      }.toMap

      val outFields = query.output.map(_.name)
      val report = DataLineageReportForModel(operation, timestamp, inputs,
        LineageDatasource(outPath, DatasourceFormatOverrides.getFormat(outPath).getOrElse(outFormat), outFields), columnLineage)
      logInfo(s"Lineage of $operation: $report")
      report
    }
  }
}
