/*
 * Builds URLs and sends one HTTP request per call through HttpURLConnection, returning status,
 * headers and body as a RestResponse. getResponse folds its alias parameters down to one value
 * each and asks constructUrl for the address, which either encodes the query through buildUrl and
 * toQueryString or joins it raw. It then writes the body, reads the reply and disconnects in every
 * case. The map extensions all share toLine and differ only in separators, wrapping text and how
 * each key and value is transformed; fromXml chains getResponse into Deserialize.xml.
 */
package pl.dranonia.net

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import pl.dranonia.utility.Deserialize

/**
 * The HTTP client of the web clients. Callers name the same thing in several ways, so the later
 * parameters are aliases: scheme = protocol, url or server = host, endpoint = path,
 * parameters or qry = params, bodyString or postData = body.
 */
object Rest {
    /**
     * A code of 400 or more throws IOException unless ignoreResponseCodes; then the error body is
     * returned. delay (ms) is waited before the request, timeout (ms) bounds connecting and reading.
     */
    fun getResponse(method: String = "GET", protocol: String = "https", host: String = "", path: String = "",
                    params: Map<String, String>? = null, headers: Map<String, String>? = null, urlEncode: Boolean = true,
                    body: String? = null, doChache: Boolean = true, port: Int = -1, timeout: Int = 10000,
                    followRedirects: Boolean = true, ignoreResponseCodes: Boolean = false, delay: Long = 0,
                    scheme: String = protocol, server: String = host, url: String = server, endpoint: String = path,
                    parameters: Map<String, String>? = params, qry: Map<String, String>? = parameters,
                    bodyString: String? = body, postData: String? = bodyString): RestResponse {
        if (delay > 0) Thread.sleep(delay)
        // Only the last alias of each chain is read, so an explicit qry beats parameters and
        // params, url beats server and host, and postData beats bodyString and body.
        val adres = constructUrl(method, scheme, url, endpoint, qry, port, urlEncode)
        val conn = adres.openConnection() as HttpURLConnection
        try {
            conn.requestMethod = method
            conn.connectTimeout = timeout
            conn.readTimeout = timeout
            conn.instanceFollowRedirects = followRedirects
            conn.useCaches = doChache
            headers?.forEach { (k, v) -> conn.setRequestProperty(k, v) }
            if (postData != null) {
                conn.doOutput = true
                // Kotlin's toByteArray encodes the body as UTF-8; no Content-Type is added here,
                // so it must come through headers.
                conn.outputStream.use { it.write(postData.toByteArray()) }
            }
            // Reading responseCode sends the request and blocks until the status line arrives or
            // the timeout expires.
            val kod = conn.responseCode
            if (kod >= 400 && !ignoreResponseCodes) throw IOException("HTTP $kod: $method $adres")
            // With ignoreResponseCodes a 4xx or 5xx reply is read from errorStream, which may be
            // null when there is no body; a null stream yields an empty string.
            val treść = (if (kod >= 400) conn.errorStream else conn.inputStream)?.bufferedReader()?.use { it.readText() } ?: ""
            // headerFields lists the status line under a null key, which is dropped; repeated
            // headers are joined, so two Set-Cookie values a=1 and b=2 become "a=1,b=2".
            val nagłówki = conn.headerFields.filterKeys { it != null }.mapValues { it.value.joinToString(",") }
            return RestResponse(kod, nagłówki, treść)
        } finally {
            // The finally block also runs when the status check throws, so the connection is
            // released on error paths too.
            conn.disconnect()
        }
    }

    /**
     * The address getResponse would call; method is not part of it.
     */
    fun constructUrl(method: String, protocol: String, host: String, path: String, params: Map<String, String>?,
                     port: Int = -1, urlEncode: Boolean = true): URL =
            if (urlEncode) buildUrl(protocol, host, path, params ?: emptyMap(), port)
            else URL(protocol, host, port, path + (params ?: emptyMap()).toLine(separator = "&", firstt = "?") { it })

    /**
     * The first five arguments go in positionally with no headers or body. ignoreResponseCodes
     * stays false, so any status of 400 or more throws before Deserialize.xml sees the body.
     */
    fun <T> fromXml(method: String, protocol: String, host: String, path: String, params: Map<String, String>?,
                    timeout: Int = 10000, clazz: Class<T>): T =
            Deserialize.xml(getResponse(method, protocol, host, path, params, timeout = timeout).body, clazz)
}

/**
 * Only the query is percent-encoded; the path is appended as given. Port -1 uses the
 * three-argument constructor, which takes the protocol's default port.
 */
fun buildUrl(protocol: String, host: String, path: String, query: Map<String, String>, port: Int = -1): URL {
    return if (port == -1)
        URL(protocol, host, path + query.toQueryString())
    else
        URL(protocol, host, port, path + query.toQueryString())
}

/**
 * URLEncoder encodes keys and values, so {"a b": "c&d"} gives "?a+b=c%26d"; an empty map gives ""
 * with no "?".
 */
public fun Map<String, String>.toQueryString(): String = toLine(separator = "&", assignator = "=", firstt = "?") {
    URLEncoder.encode(it, "UTF-8")
}

public fun Map<String, String>.toFormUrlencodedString(): String = toLine(separator = "&", assignator = "=") {
    URLEncoder.encode(it, "UTF-8")
}

/**
 * Nothing is encoded, so a ';' or '=' inside a value passes through unchanged, e.g.
 * {"a":"1","b":"2"} gives "a=1;b=2".
 */
public fun Map<String, String>.toPostString(): String = toLine(separator = ";", assignator = "=") { it }
/**
 * Every value becomes a JSON string, so {"n": "1"} gives {"n":"1"}; an empty map yields "" rather
 * than "{}" because toLine returns early.
 */
public fun Map<String, String>.toJsonString(): String = toLine(separator = ",", assignator = ":", firstt = "{", last = "}") { "\"" + jsonEscape(it) + "\"" }

private fun jsonEscape(s: String): String {
    val sb = StringBuilder()
    for (c in s) {
        when {
            c == '"' -> sb.append("\\\"")
            c == '\\' -> sb.append("\\\\")
            c < ' ' -> sb.append(String.format("\\u%04x", c.code))
            else -> sb.append(c)
        }
    }
    return sb.toString()
}

private fun Map<String, String>.toLine(separator: String = ",", assignator: String = "=", firstt: String = "", last: String = "", f: (String) -> String): String {
    // The empty check also skips firstt and last, so no prefix or wrapper is emitted.
    if (isEmpty()) return ""
    val sb = StringBuilder()
    sb.append(firstt)
    var first = true
    // Output order follows the map's iteration order, e.g. insertion order for a LinkedHashMap.
    for ((key, value) in entries) {
        if (first) {
            first = false
        } else {
            sb.append(separator)
        }
        sb.append(f(key))
        sb.append(assignator)
        sb.append(f(value))
    }
    sb.append(last)
    return sb.toString()
}
