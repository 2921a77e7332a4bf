/*
 * Opens URLConnections for reading, for ICY streams and for writing. The init block builds an
 * SSLContext socket factory, and zastosujSsl puts it and allHostsValid on each HTTPS connection
 * from any opener. dodajHeaderyGet adds timeouts, headers and optional Basic credentials, but only
 * getUrlConnection and getInputStream call it. Those two also replace fileInfo, so it describes
 * the latest of them. setBasicHttpCreds affects only connections opened after it.
 */
package pl.dranonia.net

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.URL
import java.net.URLConnection
import java.security.KeyManagementException
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.security.cert.X509Certificate

import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSession
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

import jcifs.util.Base64

class XenoHttpClient {

    /**
     * Reading this before getUrlConnection or getInputStream has run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var fileInfo: RemoteFileInfo

    /**
     * Null means no Authorization header is sent.
     */
    private var basicHttpUserPass: String? = null

    /**
     * Turn off server hostName verification. Sometimes a server maybe accessed by a not recommended IP address, in this case no hostName validation may be needed.
     */
    internal var allHostsValid: HostnameVerifier = object : HostnameVerifier {
        override fun verify(hostname: String, session: SSLSession): Boolean {
            return true;
        }
    }

    /**
     * Stays null if the init block fails; zastosujSsl then keeps the default factory but still
     * sets the verifier.
     */
    private var socketFactory: SSLSocketFactory? = null

    // Prepares the permissive trust manager for this client's own HTTPS connections
    init {
        try {
            val sc = SSLContext.getInstance("SSL")
            sc.init(null, trustAllCerts, SecureRandom())
            socketFactory = sc.getSocketFactory()
        }
        catch (e: NoSuchAlgorithmException) {
            // Both failures are only printed, so construction never throws.
            e.printStackTrace()
        }
        catch (e: KeyManagementException) {
            e.printStackTrace()
        }
    }

    /**
     * The encoded "u:p" is sent by dodajHeaderyGet as "Basic " plus this value.
     */
    fun setBasicHttpCreds(u: String, p: String) { basicHttpUserPass = Base64.encode((u + ":" + p).toByteArray()) }


    @Throws(IOException::class)
    fun getUrlConnection(path: String): URLConnection {
        // The connection is not opened here; it connects when the caller first reads or queries
        // it.
        val urlConnection = URL(path).openConnection()
        urlConnection.doInput = true
        //TODO: czy nie powinno byc dodajHeaderyGet(urlConnection) (bez param. keepAlive)
        dodajHeaderyGet(urlConnection, false)
        fileInfo = RemoteFileInfo(urlConnection)       //?? warto to tu robic?
        return urlConnection
    }

    @Throws(IOException::class)
    fun getICYUrlConnection(path: String): URLConnection {
        val urlConnection = URL(path).openConnection()
        zastosujSsl(urlConnection)
        // Icy-MetaData: 1 asks a streaming server to interleave metadata with the audio. No
        // timeouts are set, so the URLConnection defaults apply and a stalled server can block
        // connect().
        urlConnection.setRequestProperty("Icy-MetaData", "1")
        urlConnection.setRequestProperty("Connection", "close")
        urlConnection.setRequestProperty("Accept", null)
        urlConnection.connect()
        return urlConnection
    }

    @Throws(IOException::class)
    fun getInputStream(adres: String): InputStream {
        val urlConnection = URL(adres).openConnection()
        // keep-alive and 3000 ms timeouts apply; reading inputStream then connects, and an HTTP
        // error status surfaces as an IOException.
        dodajHeaderyGet(urlConnection, true)
        urlConnection.doInput = true;
        fileInfo = RemoteFileInfo(urlConnection)
        val inputStream = urlConnection.inputStream
        return inputStream
    }

    @Throws(IOException::class)
    fun getOutputStream(adres: String): OutputStream {
        val urlConnection = URL(adres).openConnection()
        zastosujSsl(urlConnection)
        // doOutput must be set before outputStream is requested; for HttpURLConnection this also
        // turns the default GET into POST.
        urlConnection.doOutput = true;
        return urlConnection.outputStream
    }

    private fun zastosujSsl(urlConnection: URLConnection) {
        // Plain http connections pass through unchanged.
        if (urlConnection is HttpsURLConnection) {
            socketFactory?.let { urlConnection.sslSocketFactory = it }
            urlConnection.hostnameVerifier = allHostsValid
        }
    }

    private fun dodajHeaderyGet(urlConnection: URLConnection, keepAlive: Boolean) {
        zastosujSsl(urlConnection)
        // The same 3000 ms bound applies separately to connecting and to each read.
        urlConnection.connectTimeout = 3000
        urlConnection.readTimeout = 3000
        urlConnection.setRequestProperty("User-Agent", userAgent)
        // identity asks the server to send the body uncompressed.
        urlConnection.setRequestProperty("Accept-Encoding", "identity")
        if (keepAlive) {
            urlConnection.setRequestProperty("Connection", "keep-alive")
        } else {
            urlConnection.setRequestProperty("Connection", "close")
        }
        basicHttpUserPass?.let {
            urlConnection.setRequestProperty("Authorization", "Basic " + basicHttpUserPass)
        }
    }



    companion object {
        /**
         * One value is shared by all instances and is sent only through dodajHeaderyGet.
         */
        private var userAgent = "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:30.0) Gecko/20100101 Firefox/30.0"

        /**
         * Turn off Certificate validation. This will allow self signed certificates. But makes vulnerable for man in the middle attacks!
         */
        var trustAllCerts = arrayOf<TrustManager>(object : X509TrustManager {
            override fun checkClientTrusted(certs: Array<X509Certificate>, authType: String) {
            }
            override fun checkServerTrusted(certs: Array<X509Certificate>, authType: String) {
            }
            override fun getAcceptedIssuers(): Array<X509Certificate>? {
                return null
            }
        })
    }

}
