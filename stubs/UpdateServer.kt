// Stand-in untuk server update app, hanya untuk tes: di 127.0.0.1 (port bebas) melayani JSON versi
// dari rilis yang diberikan dan APK-nya; path lain 404.
package com.wellatia.tota.lockdown

import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetSocketAddress

class UpdateServer(
    versionCode: Int,
    versionName: String,
    changelog: String,
    forceUpdate: Boolean,
    apk: ByteArray
) : AutoCloseable {

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val baseUrl = "http://127.0.0.1:${server.address.port}"
    val versionUrl = "$baseUrl/api/lockdown-version"
    val downloadUrl = "$baseUrl/lockdown-$versionName.apk"

    init {
        val version = JSONObject()
            .put("versionCode", versionCode)
            .put("versionName", versionName)
            .put("downloadUrl", downloadUrl)
            .put("changelog", changelog)
            .put("forceUpdate", forceUpdate)
            .toString().toByteArray()
        server.createContext("/") { ex ->
            val body = when (baseUrl + ex.requestURI.path) {
                versionUrl -> version
                downloadUrl -> apk
                else -> null
            }
            ex.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { ex.responseBody.write(it) }
            ex.close()
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
