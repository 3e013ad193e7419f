// Stand-in for the two outside servers that StaticObject asks, for the tests only: the device/geo API
// (/api/auth/device, answered per request) and the backend, whose stored files lie in stubs/backend.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

// The stand-in's own settings for the device answer.
const val riskWarning = 74.5
const val mTTZOffset = 120

val euCountries = "AT BE BG CY CZ DE DK EE ES FI FR GR HR HU IE IT LT LU LV MT NL PL PT RO SE SI SK".split(" ")

/** Starts the stand-in on a free loopback port; countries maps a caller's address to its country code. */
fun startStandIn(countries: Map<String, String>): HttpServer {
    val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    server.createContext("/api/auth/device") { exchange ->
        val ip = exchange.remoteAddress.address.hostAddress
        val country = countries[ip] ?: ""
        exchange.reply(200, ("""{"device":{"isEUClient":${country in euCountries},"geo":{"ip":"$ip","countryCode":"$country"},""" +
            """"eu":{"riskWarning":$riskWarning}},"mTTZOffset":$mTTZOffset}""").toByteArray())
    }
    server.createContext("/") { exchange ->
        val file = File("stubs/backend" + exchange.requestURI.path)
        if (file.isFile) exchange.reply(200, file.readBytes()) else exchange.reply(404, ByteArray(0))
    }
    server.start()
    return server
}

private fun HttpExchange.reply(code: Int, body: ByteArray) {
    sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
    responseBody.use { it.write(body) }
}
