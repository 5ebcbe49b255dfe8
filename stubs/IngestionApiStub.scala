// Stand-in for the ingestion API, which can't be had here: POST /<kind> keeps the body,
// GET /<kind> answers the kept bodies as a JSON array.
package stubs

import java.net.InetSocketAddress
import java.nio.charset.StandardCharsets.UTF_8

import com.sun.net.httpserver.{HttpExchange, HttpServer}

class IngestionApiStub(port: Int) {
  private var kept = Map.empty[String, Vector[String]]
  val server: HttpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0)
  server.createContext("/", (ex: HttpExchange) => {
    val kind = ex.getRequestURI.getPath.stripPrefix("/")
    if (ex.getRequestMethod == "POST") {
      val body = new String(ex.getRequestBody.readAllBytes(), UTF_8)
      synchronized { kept += kind -> (bodies(kind) :+ body) }
    }
    val answer = bodies(kind).mkString("[", ",", "]").getBytes(UTF_8)
    ex.sendResponseHeaders(200, answer.length)
    ex.getResponseBody.write(answer)
    ex.close()
  })
  server.start()

  def url: String = s"http://127.0.0.1:${server.getAddress.getPort}"
  def bodies(kind: String): Vector[String] = synchronized { kept.getOrElse(kind, Vector.empty) }
}

object IngestionApiStub {
  def main(args: Array[String]): Unit =
    println(s"Ingestion API stand-in listening on ${new IngestionApiStub(args.headOption.fold(0)(_.toInt)).url}")
}
