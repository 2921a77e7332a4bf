package pl.dranonia.net

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler

/**
 * A local stand-in server for the web services whose hosts the code names: requests for the given hosts go to
 * an HttpServer on 127.0.0.1 (http through a proxy setting, https rewritten to http); any other host gets no
 * network at all, so no test reaches a real service.
 */
class WebStandIn(vararg hosts: String, handler: (HttpExchange) -> Unit = { reply(it, "", 404) }) : AutoCloseable {
    val requests = ArrayList<URI>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /** Where the server listens; services the code reaches by a configurable address use it directly. */
    val port: Int get() = server.address.port

    init {
        install()
        server.createContext("/") { ex ->
            synchronized(requests) { requests.add(ex.requestURI) }
            try { handler(ex) } catch (e: Throwable) { ex.sendResponseHeaders(500, -1) } finally { ex.close() }
        }
        server.start()
        hosts.forEach { System.setProperty("webstandin.$it", server.address.port.toString()) }
    }

    override fun close() {
        System.getProperties().stringPropertyNames().filter { it.startsWith("webstandin.") }.forEach { System.clearProperty(it) }
        server.stop(0)
    }

    companion object {
        fun reply(ex: HttpExchange, body: String, code: Int = 200) {
            val b = body.toByteArray()
            ex.sendResponseHeaders(code, if (b.isEmpty()) -1 else b.size.toLong())
            if (b.isNotEmpty()) ex.responseBody.use { it.write(b) }
        }

        private fun port(host: String?) = System.getProperty("webstandin.$host")?.toInt()

        @Synchronized
        private fun install() {
            if (System.getProperty("webstandin") != null) return
            System.setProperty("webstandin", "on")
            ProxySelector.setDefault(object : ProxySelector() {
                override fun select(uri: URI): List<Proxy> =
                    if (uri.host == "127.0.0.1" || uri.host == "localhost") listOf(Proxy.NO_PROXY)
                    else listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", port(uri.host) ?: 9)))
                override fun connectFailed(uri: URI?, sa: SocketAddress?, ioe: IOException?) {}
            })
            URL.setURLStreamHandlerFactory { protocol ->
                if (protocol != "https") null else object : URLStreamHandler() {
                    override fun openConnection(u: URL): URLConnection =
                        URL("http", "127.0.0.1", port(u.host) ?: throw IOException("no network for ${u.host}"), u.file).openConnection(Proxy.NO_PROXY)
                    override fun openConnection(u: URL, p: Proxy?): URLConnection = openConnection(u)
                }
            }
        }
    }
}
