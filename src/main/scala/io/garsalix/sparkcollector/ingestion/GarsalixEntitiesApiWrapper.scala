/*
 * Posts entities as JSON to the ingestion API, one HTTP POST per call, on the global execution
 * context. The URL is the configured ingestion.url followed by "/" and the entity kind, for
 * example ".../lineage" or ".../model".
 */
package io.garsalix.sparkcollector.ingestion

import java.io.IOException
import java.net.{HttpURLConnection, URL}
import java.nio.charset.StandardCharsets.UTF_8

import org.json4s.DefaultFormats
import org.json4s.jackson.Serialization
import shadeio.garsalix.org.apache.commons.configuration.Configuration

import scala.concurrent.{ExecutionContext, Future}

class GarsalixEntitiesApiWrapper(configuration: Configuration) {
  /**
   * Callers also use this context for their own callbacks on the returned futures.
   */
  val executionContext: ExecutionContext = ExecutionContext.global

  /**
   * The entity is serialised with json4s default formats, so case classes become JSON objects
   * keyed by field name.
   */
  def reportEntity(kind: String, entity: AnyRef): Future[Unit] = Future {
    val body = Serialization.write(entity)(DefaultFormats).getBytes(UTF_8)
    val conn = new URL(s"${configuration.getString("ingestion.url")}/$kind").openConnection().asInstanceOf[HttpURLConnection]
    conn.setRequestMethod("POST")
    conn.setRequestProperty("Content-Type", "application/json")
    conn.setDoOutput(true)
    conn.getOutputStream.write(body)
    val status = conn.getResponseCode
    conn.disconnect()
    // Integer division keeps only the status class; for example 404 / 100 = 4. Any non-2xx answer
    // fails the Future with an IOException, and exceptions from the connection itself fail it too.
    if (status / 100 != 2) throw new IOException(s"Ingestion API answered $status to the $kind entity")
  }(executionContext)
}
