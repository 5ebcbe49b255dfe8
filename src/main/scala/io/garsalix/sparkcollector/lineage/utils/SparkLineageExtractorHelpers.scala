/*
 * Gives resolvers the local-lineage map type and a helper that turns projected expressions into
 * that map.
 */
package io.garsalix.sparkcollector.lineage.utils

import org.apache.spark.sql.catalyst.expressions.{Attribute, NamedExpression}

trait SparkLineageExtractorHelpers {
  type ColumnLineageT = Map[Attribute, Seq[Attribute]]

  implicit class ExprsDataflow(exprs: Seq[NamedExpression]) {
    /**
     * For example, `a + b AS c` maps c to [a, b]. If two expressions share an output attribute,
     * toMap keeps the last one.
     */
    def asExprToReferencesDataflowMap: ColumnLineageT = exprs.map(e => e.toAttribute -> e.references.toSeq).toMap
  }
}
