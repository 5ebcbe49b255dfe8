// Stand-in for an H2O frame as Spark sees it (the H2O engine is not here): rows and schema held in memory.
package stubs

import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{Row, SQLContext}
import org.apache.spark.sql.sources.{BaseRelation, TableScan}
import org.apache.spark.sql.types.StructType

case class H2OFrameRelation(frameId: String, rows: Seq[Row], schema: StructType)(@transient val sqlContext: SQLContext)
  extends BaseRelation with TableScan {
  override def buildScan(): RDD[Row] = sqlContext.sparkContext.parallelize(rows)
}
