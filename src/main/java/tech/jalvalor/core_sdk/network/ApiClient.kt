package tech.jalvalor.core_sdk.network

import java.net.HttpURLConnection
import java.net.URL

/**
 * The core's HTTP client: one blocking request to the address it is given (call it off the main
 * thread). A 2xx answer's body comes back in data; any other status gives null data, and a
 * network failure throws.
 */
object ApiClient {

    class Response(val data: Any?)

    fun request(
        url: String,
        method: String,
        headers: Map<String, String>?,
        body: String?,
        contentType: String?
    ): Response {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            headers?.forEach { (key, value) -> connection.setRequestProperty(key, value) }
            if (body != null) {
                connection.doOutput = true
                contentType?.let { connection.setRequestProperty("Content-Type", it) }
                connection.outputStream.use { it.write(body.toByteArray()) }
            }
            if (connection.responseCode !in 200..299) {
                return Response(null)
            }
            return Response(connection.inputStream.bufferedReader().use { it.readText() })
        } finally {
            connection.disconnect()
        }
    }
}
