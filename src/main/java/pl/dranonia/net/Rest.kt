package pl.dranonia.net

import java.net.URL
import java.net.URLEncoder

fun buildUrl(protocol: String, host: String, path: String, query: Map<String, String>, port: Int = -1): URL {
    return if (port == -1)
        URL(protocol, host, path + query.toQueryString())
    else
        URL(protocol, host, port, path + query.toQueryString())
}

public fun Map<String, String>.toQueryString(): String = toLine(separator = "&", assignator = "=", firstt = "?") {
    URLEncoder.encode(it, "UTF-8")
}

public fun Map<String, String>.toFormUrlencodedString(): String = toLine(separator = "&", assignator = "=") {
    URLEncoder.encode(it, "UTF-8")
}

public fun Map<String, String>.toPostString(): String = toLine(separator = ";", assignator = "=") { it }
public fun Map<String, String>.toJsonString(): String = toLine(separator = ",", assignator = ":", firstt = "{", last = "}") { "\"" + it + "\"" }

private fun Map<String, String>.toLine(separator: String = ",", assignator: String = "=", firstt: String = "", last: String = "", f: (String) -> String): String {
    if (isEmpty()) return ""
    val sb = StringBuilder()
    sb.append(firstt)
    var first = true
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
