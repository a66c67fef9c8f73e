/*
 * STAND-IN for the tracking server that TrackingUploader posts to. Not part of the app.
 * A small HTTP server on loopback, at the address that BuildConfig.TRACKING_URL names: it takes
 * each POST of {"car", "lat", "lng"} and prints what it received, one line each.
 */
package nl.bradetec.voltronjk.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URL
import java.util.Collections
import nl.bradetec.voltronjk.BuildConfig
import org.json.JSONObject

class TrackingServerStandIn : AutoCloseable {

    /** One line per received position: "car lat,lng". */
    val received: MutableList<String> = Collections.synchronizedList(mutableListOf())

    private val url = URL(BuildConfig.TRACKING_URL)
    private val server = HttpServer.create(InetSocketAddress(url.host, url.port), 0).apply {
        createContext(url.path) { ex ->
            val code = try {
                if (ex.requestMethod != "POST") 405 else {
                    val json = JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8))
                    val line = "${json.getString("car")} ${json.getDouble("lat")},${json.getDouble("lng")}"
                    received += line
                    println("tracking server: received $line")
                    204
                }
            } catch (e: Exception) {
                println("tracking server: bad request: ${e.message}")
                400
            }
            ex.sendResponseHeaders(code, -1)
            ex.close()
        }
        start()
    }

    override fun close() = server.stop(0)
}
