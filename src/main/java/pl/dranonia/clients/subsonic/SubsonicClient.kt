/*
 * Wraps the REST API of one Subsonic server, chosen by matching a file address against saved
 * credentials. The constructor turns the best-matching credential URL into scheme, host, port and
 * path, then pings the server. Each request gets the standard query arguments from prepareStdArgs,
 * is sent as a GET through Rest, and has its XML deserialized into Response. checkResponse then
 * records the server version in servVer and turns any error code into an exception. ifSupported
 * and the choice of password or token auth both read servVer, so they rely on at least one earlier
 * checked response, which the constructor's ping supplies.
 */
package pl.dranonia.clients.subsonic

import android.net.Uri
import com.crashlytics.android.Crashlytics
import java.math.BigInteger
import java.security.SecureRandom
import java.util.Random
import pl.dranonia.clients.gmusic.PlayClient
import pl.dranonia.clients.subsonic.rest.ArtistInfo
import pl.dranonia.clients.subsonic.rest.Child
import pl.dranonia.clients.subsonic.rest.Directory
import pl.dranonia.clients.subsonic.rest.Indexes
import pl.dranonia.clients.subsonic.rest.Lyrics
import pl.dranonia.clients.subsonic.rest.MusicFolders
import pl.dranonia.clients.subsonic.rest.PlaylistWithSongs
import pl.dranonia.clients.subsonic.rest.Playlists
import pl.dranonia.clients.subsonic.rest.Response
import pl.dranonia.clients.subsonic.rest.SearchResult2
import pl.dranonia.io.FSsubsonic
import pl.dranonia.io.XenoFile
import pl.dranonia.net.Rest
import pl.dranonia.utility.Deserialize
import pl.dranonia.xenoamp.adapter.AdapterKredenszjali
import pl.dranonia.xenoamp.helper.XenoUtility

public class SubsonicClient(adr: XenoFile) {
    /**
     * Source of the per-request salt built in prepareStdArgs.
     */
    internal var rnd: Random = SecureRandom()

    /**
     * Sent as the "v" argument on every request; this is the protocol version the client speaks.
     */
    private val apiVer = "1.11.0"
    /**
     * Empty until checkResponse sees the first reply; after that it is overwritten on every reply,
     * errors included.
     */
    private var servVer = ""
    
    private var user: String = ""
    private var pass: String = ""
    private var scheme = ""
    private var host = ""
    /**
     * Stays -1 unless credentials are found; Android's Uri.getPort also returns -1 when the URI
     * has no explicit port.
     */
    private var port = -1
    private var path = "/"

    init {
        var str = adr.withoutQuery
        // posl points just past the last slash, so dir keeps the trailing slash and drops the file
        // name; with no slash, lastIndexOf gives -1 and posl becomes 0.
        var posl = str.lastIndexOf("/") + 1
        val dir = str.substring(0, posl)
        val ads = XenoFile(dir)

        val found = AdapterKredenszjali.findLongestMatch(ads)
        if (found != null) {
            // Removes the subsonic filesystem root prefix, leaving the server address that was
            // stored with the credentials.
            val st2dupa = found.url.substring(FSsubsonic.FSDIR_SUBSONIC_ROOT.length)

            // A scheme is added when missing, because without one Uri.parse would not fill in the
            // host.
            val uri = Uri.parse(if (st2dupa.startsWith("http")) st2dupa else "http://" + st2dupa)
            user = found.user
            pass = found.pass
            host = uri.host
            path = uri.path
            scheme = uri.scheme

            // For subsonic.org addresses the default port becomes 4040, and the real server is
            // learned from an unfollowed redirect on port 80. Any failure of that probe is
            // swallowed, leaving the original host and port 4040.
            if (uri.host.contains("subsonic.org")) {
                port = 4040
                try {
                    // subsonic.org addresses redirect to the real server
                    val res = Rest.getResponse(scheme = "http", host = host, path = "$path", followRedirects = false, port = 80)
                    // Only a 302 is used; host, scheme and port are taken from the Location
                    // header.
                    if (res.statusCode == 302) {
                        val uri2 = Uri.parse(res.headers.get("Location"))
                        host = uri2.host
                        scheme = uri2.scheme
                        port = uri2.port
                    }
                } catch (e: Exception) {
                }
            } else {
                port = uri.port
            }
            // The ping checks the connection and fills servVer. A SubsonicException means the
            // server answered with an error, so it is rethrown unchanged. Any other failure gets
            // one retry over HTTPS, and a second failure propagates.
            try {
                ping()
            } catch (e: SubsonicException) {
                throw e
            } catch (e: Exception) {
                // retry over HTTPS
                scheme = "https"
                ping()
            }
        }
    }

    /**
     * Runs fn only when servVer is at least ver, comparing major, then minor, then patch. For
     * example, requiring 1.8.0 on server 1.7.5 throws at the minor check, while requiring 1.11.0
     * on 1.12.1 runs fn. Both strings need three numeric parts, otherwise toInt or indexing
     * throws.
     */
    fun <T> ifSupported(ver: String, fn: () -> T): T {
        val required = ver.split(".").map { it.toInt() }
        val server = servVer.split(".").map { it.toInt() }

        if (required[0] > server[0]) throw SubsonicProtocolException("server version too low")
        if (required[0] < server[0]) return fn()
        if (required[1] > server[1]) throw SubsonicProtocolException("server version too low")
        if (required[1] < server[1]) return fn()
        if (required[2] > server[2]) throw SubsonicProtocolException("server version too low")

        return fn()
    }

    fun toHex(arg: String): String {
        // Signum 1 reads the UTF-8 bytes as an unsigned number, so "ab" (bytes 0x61 0x62) becomes
        // "6162".
        return String.format("%x", BigInteger(1, arg.toByteArray(Charsets.UTF_8)))
    }

    fun prepareStdArgs(): HashMap<String, String> {
        val map = hashMapOf("u" to user, "v" to apiVer, "f" to "xml", "c" to "XenoAmp")
        // toIntOrNull maps missing or non-numeric parts to 0.
        val serverVersion = servVer.split(".").map { it.toIntOrNull() ?: 0 }
        // token authentication needs API 1.13.0 or newer
        if (serverVersion[0] < 1 || serverVersion[0] == 1 && serverVersion.getOrElse(1) { 0 } < 13) {
            // Before any reply servVer has no numeric parts, so it is treated as 0 and the first
            // ping sends the hex-encoded password. A server at 1.12.0 also lands here, while
            // 1.13.0 or 2.0 get a token instead.
            map.putAll(hashMapOf("p" to "enc:" + toHex(pass)))
        } else {
            // A fresh 12-character salt on each call makes every token different, and the password
            // itself is never sent.
            val salt = PlayClient.randomString(rnd, 12)
            val token = XenoUtility.md5(pass + salt)
            map.putAll(hashMapOf("t" to token, "s" to salt))
        }
        return map
    }

    fun star(id: String, set: Boolean = true) {
        ifSupported("1.8.0") {
            // Star and unstar send the same arguments; only the endpoint changes with set. The
            // whole call needs server 1.8.0 or newer.
            val resp = Rest.getResponse("GET", scheme, host, path + if (set) "rest/star.view" else "rest/unstar.view",
                    prepareStdArgs() + hashMapOf("id" to id), port = port)
            // An ok reply carries no payload here; checkResponse only turns error codes into
            // exceptions.
            checkResponse(Deserialize.xml(resp.body, Response::class.java))
        }
    }

    fun setRating(id: String, value: Int) {
        ifSupported("1.6.0") {
            val resp = Rest.getResponse("GET", scheme, host, path + "rest/setRating.view",
                    prepareStdArgs() + hashMapOf("id" to id, "rating" to "$value"), port = port)
            checkResponse(Deserialize.xml(resp.body, Response::class.java))
        }
    }

    fun ping() {
        val resp = Rest.getResponse("GET", scheme, host, path + "rest/ping.view", prepareStdArgs(), port = port)
        checkResponse(Deserialize.xml(resp.body, Response::class.java))
    }

    @Throws(SubsonicException::class)
    fun getIndexes(id: String): Indexes {
        // A blank id leaves out musicFolderId, so the request is not limited to one folder.
        val resp = Rest.getResponse("GET", scheme, host, path + "rest/getIndexes.view",
                prepareStdArgs() + if (!id.isBlank()) hashMapOf("musicFolderId" to "$id") else HashMap<String, String>(),
                followRedirects = true, port = port)
        val xml = Deserialize.xml(resp.body, Response::class.java)
        checkResponse(xml)
        // The !! throws NullPointerException if an ok reply lacks the expected element; every
        // getter below follows the same pattern.
        return xml.indexes!!
    }

    @Throws(SubsonicException::class)
    fun getMusicFolders(): MusicFolders {
        val resp = Rest.getResponse("GET", scheme, host, path + "rest/getMusicFolders.view", prepareStdArgs(), port = port)
        val xml = Deserialize.xml(resp.body, Response::class.java)
        checkResponse(xml)
        return xml.musicFolders!!
    }

    @Throws(SubsonicException::class)
    fun getDirectoryById(id: String): Directory {
        val resp = Rest.getResponse("GET", scheme, host, path + "rest/getMusicDirectory.view",
                prepareStdArgs() + hashMapOf("id" to "$id"), port = port)
        val xml = Deserialize.xml(resp.body, Response::class.java)
        checkResponse(xml)
        return xml.directory!!
    }

    @Throws(SubsonicException::class)
    fun getSongById(id: String): Child {
        val resp = Rest.getResponse("GET", scheme, host, path + "rest/getSong.view",
                prepareStdArgs() + hashMapOf("id" to "$id"), followRedirects = true, port = port)
        val xml = Deserialize.xml(resp.body, Response::class.java)
        checkResponse(xml)
        return xml.song!!
    }

    @Throws(SubsonicException::class)
    fun playlists(): Playlists {
        val resp = Rest.getResponse("GET", scheme, host, path + "rest/getPlaylists.view", prepareStdArgs(), port = port)
        val xml = Deserialize.xml(resp.body, Response::class.java)
        checkResponse(xml)
        return xml.playlists!!
    }

    @Throws(SubsonicException::class)
    fun getPlaylistById(id: String): PlaylistWithSongs {
        val resp = Rest.getResponse("GET", scheme, host, path + "rest/getPlaylist.view",
                prepareStdArgs() + hashMapOf("id" to "$id"), followRedirects = true, port = port)
        val xml = Deserialize.xml(resp.body, Response::class.java)
        checkResponse(xml)
        return xml.playlist!!
    }

    @Throws(SubsonicException::class)
    fun getLyrics(artist: String, title: String): Lyrics {
        val resp = Rest.getResponse("GET", scheme, host, path + "rest/getLyrics.view",
                prepareStdArgs() + hashMapOf("artist" to "$artist", "title" to "$title"),
                followRedirects = true, port = port)
        val xml = Deserialize.xml(resp.body, Response::class.java)
        checkResponse(xml)
        return xml.lyrics!!
    }

    fun getStreamUrlByid(id: String): String {
        // Only builds the URL, with no network call. It carries the auth arguments, and each call
        // yields a new salt and therefore a different URL.
        return Rest.constructUrl("GET", scheme, host, path + "rest/stream.view",
                prepareStdArgs() + hashMapOf("id" to "$id"), port = port).toString()
    }

    fun getIconUrlByid(id: String): String {
        return Rest.constructUrl("GET", scheme, host, path + "rest/getCoverArt.view",
                prepareStdArgs() + hashMapOf("id" to "$id"), port = port).toString()
    }

    fun search2(query: String): SearchResult2 {
        // The lambda's last expression becomes the return value through ifSupported.
        return ifSupported("1.4.0") {
            val resp = Rest.getResponse("GET", scheme, host, path + "rest/search2.view",
                    prepareStdArgs() + hashMapOf("query" to "$query"), port = port)
            val xml = Deserialize.xml(resp.body, Response::class.java)
            checkResponse(xml)
            xml.searchResult2!!
        }
    }

    fun getArtistInfo(id: String): ArtistInfo {
        return ifSupported("1.11.0") {
            val resp = Rest.getResponse("GET", scheme, host, path + "rest/getArtistInfo.view",
                    prepareStdArgs() + hashMapOf("id" to "$id"), followRedirects = true, port = port)
            val xml = Deserialize.xml(resp.body, Response::class.java)
            checkResponse(xml)
            xml.artistInfo!!
        }
    }

    @Throws(SubsonicException::class)
    private fun checkResponse(r: Response): Boolean {
        val code = r.error?.code
        // servVer is stored before the status check, so even an error reply updates the version
        // that ifSupported compares against.
        servVer = r.version

        if (r.status == "ok") return true

        // code is null when the reply has no error element; that case falls to else, with a
        // message of "null".
        when (code) {
            0 -> throw SubsonicException()
            10 -> throw SubsonicParameterException()
            20 -> {
                // Code 20 is also reported to Crashlytics before the exception is thrown.
                Crashlytics.logException(SubsonicProtocolException("XenoAmp Subsonic client outdated!"))
                throw SubsonicProtocolException("")
            }
            30 -> throw SubsonicProtocolException("")
            40 -> throw SubsonicCredentialsException("")
            50 -> throw SubsonicAuthException("")
            60 -> throw SubsonicLicenceException("")
            70 -> throw SubsonicNotFoundException("")
            else -> throw SubsonicException("" + code)
        }
    }
}
