/*
 * Runs a small HTTP/1.0 server inside an Android service so that a browser on the network can
 * browse the music library, start playback and follow the current track, and so that players can
 * fetch audio files over HTTP. onCreate binds to XenoAmpService, registers with EventBus and
 * starts an accept loop on a fixed port. Each accepted socket gets its own HTTPSession thread,
 * which parses the request, calls serve and writes the returned Response. decideWhatToServe routes
 * on the decoded path to generated pages or to byte-range file streaming. The generated pages are
 * the frameset index, the control panel, the AJAX status XML, directory and playlist listings and
 * the paged sheet. Now-playing text comes from fields that metadata and playback-state events
 * update, and the sheet pages share one cursor that a start page opens and continuation requests
 * drain.
 */
package pl.dranonia.xenoamp.xenoservice

import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.IBinder
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.text.TextUtils
import com.orhanobut.logger.Logger
import de.greenrobot.event.EventBus
import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.PrintWriter
import java.io.UnsupportedEncodingException
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.net.URISyntaxException
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Hashtable
import java.util.Locale
import java.util.Properties
import java.util.StringTokenizer
import java.util.TimeZone
import java.util.Vector
import pl.dranonia.io.FSXeno
import pl.dranonia.io.XenoFile
import pl.dranonia.io.XenoFileInputStream
import pl.dranonia.mediaplayer.Cling.ClingMediaPlayer
import pl.dranonia.threading.StoppableRunnable
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.XenoAmp
import pl.dranonia.xenoamp.covers.Pokazywacz
import pl.dranonia.xenoamp.database.TagType
import pl.dranonia.xenoamp.database.ZrodelkoDanych
import pl.dranonia.xenoamp.event.EventPodaniaOGraniePlaylisty
import pl.dranonia.xenoamp.fragment.SheetFragment
import pl.dranonia.xenoamp.helper.XenoUtility
import pl.dranonia.xenoamp.model.PlaylistQueriedJson
import pl.dranonia.xenoamp.structures.Entry
import pl.dranonia.xenoamp.structures.InternalContainerEntry
import pl.dranonia.xenoamp.structures.Playable
import pl.dranonia.xenoamp.structures.Playlist
import pl.dranonia.xenoamp.structures.PlaylistFactory
import pl.dranonia.xenoamp.structures.PlaylistFiled
import pl.dranonia.xenoamp.structures.XenoContainer
import pl.dranonia.xenoamp.structures.XenoEntry

/**
 * Runs as a started service and is also the ServiceConnection for its own binding to
 * XenoAmpService, whose player actions the CGI routes call.
 */
class XenoStreaming : Service(), ServiceConnection {
    /**
     * Player service taken from the binder. It is null until onServiceConnected runs and again
     * after a disconnect, so every use goes through ?. and does nothing while unbound.
     */
    internal var serwis: XenoAmpService? = null

    /**
     * Listening socket created in onCreate. Closing it in onDestroy makes the blocked accept
     * throw, and that exception is what ends the accept loop.
     */
    private lateinit var myServerSocket: ServerSocket
    private var myTcpPort: Int = 0
    private lateinit var newHttpServerThread: Thread

    /**
     * Binding completes asynchronously, so this is the first point where the service's current
     * metadata and playback state can be copied into the fields the pages show.
     */
    override fun onServiceConnected(className: ComponentName, service: IBinder) {
        this.serwis    = (service as LocalBinder<*>).service as XenoAmpService
        zmieńWidok(serwis?.metadata)
        zmieńStan(serwis?.playbackState)
    }

    override fun onServiceDisconnected(className: ComponentName) {
        serwis    = null
    }

    /**
     * Accepts connections until cancelled and hands each socket to a new HTTPSession. That
     * constructor starts its own thread, so the loop goes straight back to accept. Any exception
     * ends the loop silently, including the one raised when onDestroy closes the socket.
     */
    private val serverRunnable: StoppableRunnable = object : StoppableRunnable() {
        override fun execute() {
            try{
                while (!this.isCancelled){
                    val sock = myServerSocket.accept()
                    HTTPSession(sock)
                }
                Logger.d("Exiting http demon loop")
            } catch (e: Exception){

            }
        }
    }

    /**
     * Called by HTTPSession after parsing. It logs the request line, headers, decoded parameters
     * and saved upload paths, then lets decideWhatToServe build the answer. The method and
     * parameters are only logged; the response depends on the path and headers alone.
     */
    fun serve(uri: String, method: String?, header: Properties, parms: Properties, files: Properties): Response? {
        Logger.d(method + " '" + uri + "' ")

        var e = header.propertyNames()
        while (e.hasMoreElements()) {
            val value = e.nextElement() as String
            Logger.d("  HDR: '" + value + "' = '" +
                header.getProperty(value) + "'")
        }
        e = parms.propertyNames()
        while (e.hasMoreElements()) {
            val value = e.nextElement() as String
            Logger.d("  PRM: '" + value + "' = '" +
                parms.getProperty(value) + "'")
        }
        e = files.propertyNames()
        while (e.hasMoreElements()) {
            val value = e.nextElement() as String
            Logger.d("  UPLOADED: '" + value + "' = '" +
                files.getProperty(value) + "'")
        }

        return decideWhatToServe(uri, header, true)
    }

    /**
     * Percent-encodes a whole path for use inside a link. URLEncoder also encodes '/' and ':', and
     * its '+' for spaces is turned into %20 so that Uri.decode in decodeHeader restores the
     * original. Example: "xeno:/a b" becomes "xeno%3A%2Fa%20b". If encoding fails, the input comes
     * back unchanged.
     */
    private fun encodeUri(uri: String): String {
        var newUri = uri
        try {
            newUri = URLEncoder.encode(uri, "UTF-8").replace("+", "%20")
        } catch (uee: UnsupportedEncodingException) {
            Logger.d("Problem encoding path to url:", uee)
        }
        return newUri
    }

    /**
     * Tests exact names first, then prefixes, then the smb node, and falls back to the app data
     * directory. A null from any handler becomes a 500 text response, and every response gets
     * Accept-Ranges: bytes so clients know they may seek.
     */
    private fun decideWhatToServe(_uri: String, header: Properties, allowDirectoryListing: Boolean): Response {
        var uri: String = _uri
        var res: Response? = null

        Logger.d("[XNanoHTTPD] Received request:$uri")

        // An empty path and "/" both give the frameset index.
        if (uri == "/" || XenoUtility.isEmpty(uri)) {
            res = serveIndex()
        } else if (uri.equals("/secrets.xml", ignoreCase = true)) {
            res = Response(HTTP_INTERNALERROR, MIME_PLAINTEXT, "INTERNAL ERRROR: hey! How could you try and hack poor XenoAmp?!")
        } else if (uri == "/control.html") {
            res = serveControlPage(header)
        } else if (uri == "/ajax_info.xml") {
            Logger.d("Ajax info request")
            res = serveAjax(header)
        } else if (uri.endsWith("/mainstyles.css")) {
            res = serveCss(header)
        } else if (uri.equals("/music/musiccontd.html", ignoreCase = true)) {
            Logger.d("Serving music view continuation")
            res = serveSheetContinuation()
        } else if (uri.startsWith(cgiNode)) {
            res = doCgi(uri, header)
        } else if (uri.startsWith(filesystemNode)) {
            res = serveDirectoryPage(uri, header)
        } else if (uri.startsWith(sheetNode)) {
            res = serveSheetStart()
        } else if (uri.equals("/upnp.m3u8", ignoreCase = true)) {
            // Serves the UPnP playlist named by ClingMediaPlayer.UPNPLISTNAME through the same
            // range-capable path used for files on disk.
            res = serveFile(InternalContainerEntry(ClingMediaPlayer.UPNPLISTNAME) as XenoFile, header)
        } else if (uri.startsWith(smbStreamsNode)) {
            Logger.d("[XNanoHTTPD] smb streaming request")
            val file: XenoFile = try {
                val url = URI("http", null, "127.0.0.1", port, uri, null, null)
                XenoFile(url.path.substring(1))
            } catch (e: URISyntaxException) {
                XenoFile(uri.substring(1))
            }

            if (file.isAudio()) {
                res = serveFile(file, header)
            }
        } else {
            res = serveFromHome(uri, header)
        }
        if (res == null) {
            res = Response(HTTP_INTERNALERROR, MIME_PLAINTEXT, "INTERNAL ERRROR: hey! How could you try and hack poor XenoAmp?!")
        }
        res.addHeader("Accept-Ranges", "bytes")
        return res
    }

    /**
     * Resolves paths no other route claims against XenoAmp.dataDir(), so the /covers/ image links
     * written by the pages are looked up there. A ".." segment, split on either slash kind, gets a
     * 404 before any file is touched. For example, "/covers/../x.png" is refused while
     * "/covers/a..b.png" passes.
     */
    private fun serveFromHome(uri: String, header: Properties): Response? {
        if (uri.split('/', '\\').any { it == ".." }) {
            return Response(HTTP_NOTFOUND, MIME_PLAINTEXT, "Error 404, file not found.")
        }
        val file = XenoFile(XenoAmp.dataDir(), uri)
        Logger.d("[XNanoHTTPD] home request:" + file.path)
        return serveFile(file, header)
    }

    /**
     * Handles /cgi/ paths. The three ac_ actions call the bound player service and answer with a
     * fresh control page, play/ starts a playlist, and played and favourites render playlists
     * through buildDirPage. Unknown names get a 500 text response.
     */
    private fun doCgi(uri: String, header: Properties): Response? {
        Logger.d("[XNanoHTTPD] cgi request:$uri")
        when {
            uri == "/cgi/ac_next" -> {
                serwis?.actionNext()
                return serveControlPage(header)
            }
            uri == "/cgi/ac_prev" -> {
                serwis?.actionPrev()
                return serveControlPage(header)
            }
            // Only PLAYING and PAUSED are toggled. Any other state, or no bound service, leaves
            // playback as it is but still returns the control page.
            uri == "/cgi/ac_playpause" -> {
                val state = serwis?.playbackState

                if(state!=null){
                    if(state.state == PlaybackStateCompat.STATE_PLAYING){
                        serwis?.actionPause()
                    }
                    else if(state.state == PlaybackStateCompat.STATE_PAUSED){
                        serwis?.actionPlay()
                    }
                }

                return serveControlPage(header)
            }
            // "/cgi/played" does not match this prefix, because the character after "play" must be
            // '/'. The rest of the path is a library path from buildDirPage or rządZKursora,
            // already passed through Uri.decode. A path under FSXeno.dirMetaQuery is a sheet query
            // and becomes the playlist itself. Any other path is a track, so its parent directory
            // becomes the playlist and the track is set as futureTrack.
            uri.startsWith("/cgi/play/") -> {
                var xl: PlaylistFiled? = null
                val query = uri.substring("/cgi/play/".length)
                val plq = XenoFile(query)

                if (plq.isIn(FSXeno.dirMetaQuery)) {
                    xl = Playlist(Entry(query))
                } else {
                    xl = Playlist(Entry(plq.parentFile))
                    xl.futureTrack = Entry(XenoFile(query))
                }

                return try {
                    if (xl != null) {
                        // Playback is requested by posting an event on the default EventBus. The
                        // answer is then the now-playing listing produced by the /cgi/played
                        // branch.
                        EventBus.getDefault().post(EventPodaniaOGraniePlaylisty(xl, true, -1))
                    }
                    doCgi("/cgi/played", header)
                } catch (e: Exception) {
                    e.printStackTrace()
                    Response(HTTP_INTERNALERROR, MIME_PLAINTEXT, "INTERNAL ERRROR: problem playing file")
                }
            }
            uri.startsWith("/cgi/played") -> {
                // Shows the playlist held in XenoAmp.enginowa. It is the same page a /cgi/play/
                // request ends on and the target of the control page's now-playing menu link.
                return Response(HTTP_OK, MIME_HTML, buildDirPage(XenoAmp.enginowa as PlaylistFiled))
            }
            uri.startsWith("/cgi/favourites") -> {
                // Lists the playlist returned by PlaylistFactory.getFavList(); a null list gives
                // the short not-found text from buildDirPage.
                return Response(HTTP_OK, MIME_HTML, buildDirPage(PlaylistFactory.getFavList()))
            }
        }
        return Response(HTTP_INTERNALERROR, MIME_PLAINTEXT, "INTERNAL ERRROR: no such cgi")
    }

    /**
     * The bare "/media/" maps to FSXeno.FSDIR_XENOROOT. Otherwise the part after the prefix is the
     * XenoFile path, so "/media/xeno:/" gives XenoFile("xeno:/"). A path that is not a directory,
     * or one that throws while listing, gets a 500 text response.
     */
    private fun serveDirectoryPage(_uri2: String, header: Properties): Response? {
        var uri2: String = _uri2
        if(uri2 == filesystemNode){
            uri2 = filesystemNode+ FSXeno.FSDIR_XENOROOT
        }

        val plq = XenoFile(uri2.substring(filesystemNode.length))
        try {
            return if (plq.isDirectory) {
                Logger.d("[XNanoHTTPD] directory requested:" + plq.path)
                val ff = Playlist(Entry(XenoFile(uri2.substring(filesystemNode.length))))
                Response(HTTP_OK, MIME_HTML, buildDirPage(ff))
            } else {
                Response(HTTP_INTERNALERROR, MIME_PLAINTEXT, "INTERNAL ERRROR: hey! How could you try and hack poor XenoAmp?!")
            }
        } catch (e: Exception) {
            return Response(HTTP_INTERNALERROR, MIME_PLAINTEXT, "INTERNAL ERRROR: hey! How could you try and hack poor XenoAmp?!")
        }

    }

    /**
     * Streams a file with an optional single byte range and an ETag. Only audio files and the
     * html, css, png and m3u8 extensions are served; everything else gets a 404. The stream is not
     * read here: sendResponse copies it later, bounded by the Content-Length header set below. An
     * IOException while opening or skipping becomes a 403.
     */
    private fun serveFile(scie: XenoFile, header: Properties): Response? {
        var res: Response? = null
        Logger.d("[XNanoHTTPD] sending file:$scie")

        try {
            // Check if the file exists
            if (!scie.exists) {
                res = Response(HTTP_NOTFOUND, MIME_PLAINTEXT, "Error 404, file not found.")
            }

            val ext = scie.extension
            // Both checks only set res, and the streaming block runs only while res is still null.
            // A missing file and a disallowed type therefore both end as a 404.
            if (!scie.isAudio() && ext != "html" && ext != "css" && ext != "png" && ext != "m3u8") {
                res = Response(HTTP_NOTFOUND, MIME_PLAINTEXT, "Error 404, file not found.")
            }


            // Support (simple) skipping:
            if (res == null) {
                Logger.d("[XNanoHTTPD] Succesfully opened:" + scie.path)
                var startFrom: Long = 0
                var endAt: Long = -1

                var mime: String? = null
                if(!XenoUtility.isEmpty(scie.extension)){
                    // The extension is lowercased for the lookup, so "MP3" finds the mp3 entry.
                    // Unknown or empty extensions fall back to application/octet-stream.
                    mime = theMimeTypes[scie.extension.lowercase(Locale.getDefault())]
                }

                if (mime == null) {
                    mime = MIME_DEFAULT_BINARY
                }

                // The ETag is built from the path's hash only, so it stays the same when the
                // contents at that path change.
                val etag = Integer.toHexString(scie.path.hashCode())
                // decodeHeader lowercases header names, hence "range". Only one start-end pair is
                // parsed. "bytes=100-199" gives 100 and 199. "bytes=100-" sets startFrom to 100,
                // then the empty end throws and endAt stays -1. In "bytes=-500" the dash is at
                // index 0, so nothing is parsed and the range starts at 0.
                var range: String? = header.getProperty("range")
                if (range != null) {
                    if (range.startsWith("bytes=")) {
                        range = range.substring("bytes=".length)
                        val minus = range.indexOf('-')
                        try {
                            if (minus > 0) {
                                startFrom = java.lang.Long.parseLong(range.substring(0, minus))
                                endAt = java.lang.Long.parseLong(range.substring(minus + 1))
                            }
                        } catch (nfe: NumberFormatException) {
                        }

                    }
                }

                // Change return code and add Content-Range header when skipping is requested
                val fLen = scie.length

                // Any Range header takes this branch, even one without the "bytes=" prefix, which
                // then starts at 0. For a 1000-byte file: "bytes=100-199" gives newLen 100 and
                // "bytes 100-199/1000"; "bytes=900-" gives endAt 999 and newLen 100; "bytes=1000-"
                // gives a 416 with no body.
                if (range != null && startFrom >= 0) {
                    if (startFrom >= fLen) {
                        res = Response(HTTP_RANGE_NOT_SATISFIABLE, MIME_PLAINTEXT, "")
                        res.addHeader("Content-Range", "bytes 0-0/$fLen")
                        res.addHeader("ETag", etag)
                    } else {
                        if (endAt < 0) {
                            endAt = fLen - 1
                        }
                        // When endAt lies before startFrom, newLen is clamped to 0 and
                        // sendResponse writes no body bytes. An endAt past the file end is not
                        // clamped here.
                        var newLen = endAt - startFrom + 1
                        if (newLen < 0) {
                            newLen = 0
                        }

                        val fis = XenoFileInputStream(scie)

                        // Skipping puts the stream at the range start. sendResponse stops after
                        // Content-Length bytes, and that limit is what keeps the body within the
                        // range.
                        fis.skip(startFrom)
                        res = Response(HTTP_PARTIALCONTENT, mime, fis)
                        res.addHeader("Content-Length", "" + newLen)
                        res.addHeader("Content-Range", "bytes " + startFrom + "-" +
                                endAt + "/" + fLen)
                        res.addHeader("ETag", etag)
                    }
                } else {
                    // Without a Range header, a matching If-None-Match gets a 304 with an empty
                    // body. Otherwise the whole file is sent along with its length.
                    if (etag == header.getProperty("if-none-match")) {
                        res = Response(HTTP_NOTMODIFIED, mime, "")
                    } else {
                        Logger.d("[XNanoHTTPD] servingStream from the file!")
                        val fix = XenoFileInputStream(scie)

                        res = Response(HTTP_OK, mime, fix)
                        res.addHeader("Content-Length", "" + fLen)
                        res.addHeader("ETag", etag)
                    }
                }
            }
        } catch (ioe: IOException) {
            res = Response(HTTP_FORBIDDEN, MIME_PLAINTEXT, "FORBIDDEN: Reading file failed.")
        }

        return res
    }

    /**
     * The control page is rebuilt on every request, so its cover src holds the current notIcon;
     * the page's own polling fills in the text fields later.
     */
    private fun serveControlPage(header: Properties): Response {
        return Response(HTTP_OK, MIME_HTML, buildControlScreen())
    }

    /**
     * Reports the now-playing fields as XML. The control page script polls this every 5000 ms and
     * copies title, artist, album and cover into the page. htmlEncode escapes markup characters in
     * the values, so a title containing '<' or '&' keeps the XML well formed.
     */
    private fun serveAjax(header: Properties): Response {
        Logger.d("[XNanoHTTPD] serving AJAX")
        val xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + "<response><display><artist>" + TextUtils.htmlEncode(notArtist) + "</artist><album>" +
                    TextUtils.htmlEncode(notAlbum) + "</album><title>" + TextUtils.htmlEncode(notTitle) + "</title><cover>" + TextUtils.htmlEncode(notIcon) + "</cover>" + "</display></response>"
        return Response(HTTP_OK, MIME_XML, xml)
    }

    /**
     * Returns a fixed stylesheet for any path ending in /mainstyles.css, whatever directory comes
     * before it.
     */
    private fun serveCss(header: Properties): Response {
        Logger.d("[XNanoHTTPD] serving css")
        val s =
                "body {background-color:#000000;}" +
                            "a {text-decoration:none; color:#ffffff; font-family:Arial,Helvetica,sans-serif;font-size:150%;}" +
                            "a.guziki {text-align:center; text-decoration:none; color:#ffffff; font-family:Arial,Helvetica,sans-serif;font-weight: bolder;font-size:180;text-shadow: black 0em 0em 0.2em;}" +
                            "a.tytul {text-align:center; font-size:300%;text-decoration:none; color:#ffffff; font-family:Arial,Helvetica,sans-serif;font-weight: bolder;text-shadow: black 0em 0em 0.2em;}" +
                            "a.album {text-align:center; font-size:200%;text-decoration:none; color:#ffffff; font-family:Arial,Helvetica,sans-serif;font-weight: bolder;text-shadow: black 0em 0em 0.2em;}" +
                            "a.wykonawca {text-align:center; font-size:180%;text-decoration:none; color:#ffffff; font-family:Arial,Helvetica,sans-serif;font-weight: bolder;text-shadow: black 0em 0em 0.2em;}" +
                            "a.naglowek {text-align:center; font-size:300%;text-decoration:none; color:#ffffff; font-family:Arial,Helvetica,sans-serif;font-weight: bolder;text-shadow: black 0em 0em 0.2em;}" +
                            "hr.niebieska {color:#31b6e7; background-color: #31b6e7; height: 4px;}" +
                            "hr.divider {color:#888888; background-color: #888888; height: 2px;}" +
                            "td.dirsmalline {font-size:130%; color:#ffffff; text-align:left;line-height:100%; font-family:Arial,Helvetica,sans-serif;}" +
                            "td.dirbigline {font-size:130%; color:#ffffff; text-align:left;line-height:100%; font-family:Arial,Helvetica,sans-serif;font-weight: bolder }" +
                            "td.sheeticlabel {color:#ffffff; text-align:center;font-family:Arial,Helvetica,sans-serif;}" +
                            "td.sheetrowlabel {color:#ffffff; text-align:left;font-family:Arial,Helvetica,sans-serif;fon-weight: bolder;}"
        return Response(HTTP_OK, MIME_CSS, s)
    }

    /**
     * Renders a playlist or directory as an XHTML table. Each entry gets a 100x100 cover cell
     * spanning two rows, a linked first line, and a second line with the duration for playable
     * items; a description row is added when there is one. Containers link to /media/ for browsing
     * and anything else to /cgi/play/; both links go through encodeUri.
     */
    private fun buildDirPage(files: PlaylistFiled?): String {
        if (files == null) {
            return "404 file not found"
        }

        // page head, ending inside the href of the current directory link
        val head = "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\r\n" +
                    "<html>\r\n" +
                    "\r\n" +
                    "<head>\r\n" +
                    "<meta content=\"pl\" http-equiv=\"Content-Language\" />\r\n" +
                    "<meta content=\"text/html; charset=utf-8\" http-equiv=\"Content-Type\" />\r\n" +
                    "<style type=\"text/css\">\r\n" +
                    ".cover-style {\r\n" +
                    "\tborder-left-style: solid;\r\n" +
                    "\tborder-right-style: solid;\r\n" +
                    "}\r\n" +
                    ".current-dir-link-style {\r\n" +
                    "\tfont-family: 'Roboto', sans-serif;\r\n" +
                    "\tfont-size: xx-large;\r\n" +
                    "\tmargin-top: 00px;\r\n" +
                    "\tmargin-bottom: 0px;\r\n" +
                    "}\r\n" +
                    ".breadcrumbs-style {\r\n" +
                    "\tfont-family: 'Roboto', sans-serif;\r\n" +
                    "\tmargin-top: 0px;\r\n" +
                    "\tmargin-bottom: 10px;\r\n" +
                    "}\r\n" +
                    ".duration-style {\r\n" +
                    "\ttext-align: right;\r\n" +
                    "\tfont-family: 'Roboto', sans-serif;\r\n" +
                    "\tvertical-align: top;\r\n" +
                    "}\r\n" +
                    ".first-line-style {\r\n" +
                    "\tfont-family: Arial, Helvetica, sans-serif;\r\n" +
                    "\tfont-size: x-large;\r\n" +
                    "\tfont-style: normal;\r\n" +
                    "\tfont-weight: bold;\r\n" +
                    "\tpadding-left: 5px;\r\n" +
                    "\tvertical-align: bottom;\r\n" +
                    "\twhite-space: nowrap;\r\n" +
                    "\toverflow: hidden;\r\n" +
                    "\ttext-overflow: ellipsis;\r\n" +
                    "}\r\n" +
                    ".second-line-style {\r\n" +
                    "\tfont-family: Arial, Helvetica, sans-serif;\r\n" +
                    "\tpadding-left: 5px;\r\n" +
                    "\tvertical-align: top;\r\n" +
                    "\twhite-space: nowrap;\r\n" +
                    "\toverflow: hidden;\r\n" +
                    "\ttext-overflow: ellipsis;\r\n" +
                    "}\r\n" +
                    ".linia-style {\r\n" +
                    "\tcolor: #FFFFFF;\r\n" +
                    "}\r\n" +
                    ".track-link-style {\r\n" +
                    "\ttext-decoration: none;\r\n" +
                    "}\r\n" +
                    "</style>\r\n" +
                    "<link href=\"http://fonts.googleapis.com/css?family=Roboto\" rel=\"stylesheet\" type=\"text/css\" />\r\n" +
                    "</head>\r\n" +
                    "\r\n" +
                    "<body style=\"color: #FFFFFF; background-color: #000000\">\r\n" +
                    "\r\n" +
                    "<p class=\"current-dir-link-style\">\r\n" +
                    "<a class=\"track-link-style\" href=\""

        var html: String

        // fillWithContent must run before size and indexing are used in the loop below. If it
        // throws, the page is just a short error string.
        try {
            files.fillWithContent()
            html = head
        } catch (e: Exception) {
            return "404 couldn't list playlist contents"
        }

        // Completes the href left open at the end of head with a link to the parent directory. The
        // current location's first line becomes the link text and its full path the breadcrumb
        // line.
        try {
            val dir = Entry(files.location.parentFile)
            html = head + "/media/" + encodeUri(dir.path) + "\">\n<span class=\"linia-style\">" + Entry(files.location).firstLine() +
                    "</span></a></p>\n<p class=\"breadcrumbs-style\">"
            html += files.location.path + "</p>"
        }
        catch (e: Exception){

        }

        html += "<table align=\"center\" style=\"width: 600px\">\r\n"

        var plik: String
        var duration: String
        var desc: String
        var link: String
        var cover: String
        var entry : XenoEntry
        for (x in 0 until files.size) {
            entry = files[x]
            // fullInit runs on each entry before its lines, icon, duration and description are
            // read.
            entry.fullInit()
            duration = ""

            // A container uses its own icon when Pokazywacz finds it and its defaultIcon
            // otherwise. Other entries always use icon, and only Playable ones get a formatted
            // duration.
            if (entry is XenoContainer<*>) {
                link = "/media/" + encodeUri(entry.path)
                plik = "<a class=\"track-link-style\" href=\"$link\"><span class=\"linia-style\">" + entry.firstLine() + "</span></a>"
                desc = entry.secondLine()

                val nf = entry.createXGQ()
                if (Pokazywacz.iconExists(nf)) {
                    cover = "/covers/" + nf.icon + ".png"
                } else {
                    cover = "/covers/" + nf.defaultIcon + ".png"
                }
            } else {
                link = "/cgi/play/" + encodeUri(entry.path)
                plik = "<a class=\"track-link-style\" href=\"$link\"><span class=\"linia-style\">" + entry.firstLine() + "</span></a>"
                desc = entry.secondLine()
                val nf = (entry.createXGQ())

                cover = "/covers/" + nf.icon + ".png"

                if (entry is Playable<*>) {
                    duration = XenoUtility.millisecondsToString(entry.duration)
                }
            }


            html += "\t<tr>\n"
            html += "\t\t<td rowspan=\"2\" style=\"width: 100px; height: 100px\">\n"
            html += "\t\t<img alt=\"Cover\" height=\"100\" src=\"" + cover + "\" width=\"100\" /></td>\n"
            html += "\t\t<td class=\"first-line-style\" colspan=\"2\">" + plik + "</td>\n"
            html += "\t</tr>\n"
            html += "\t<tr>\n"
            html += "\t\t<td class=\"second-line-style\">" + desc + "</td>\n"
            html += "\t\t<td class=\"duration-style\" style=\"width: 100px\">" + duration + "</td>\n"
            html += "\t</tr>\n"

            // The description goes in an extra single-cell row below the entry's two rows, and
            // only when it is not empty.
            if (!XenoUtility.isEmpty(entry.description())) {
                html += "<tr><td class=\"sl\">${entry.description()}</td></tr>"
            }
        }
        html += "</table>"
        html += "</body></html>"

        return html
    }

    /**
     * The frameset puts the control page in a 250-pixel top frame named menu and the library root
     * in a frame named content. The control page's menu links target that content frame by name.
     */
    private fun serveIndex(): Response {
        var sb = "<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01 Frameset//EN\" \"http://www.w3.org/TR/html4/frameset.dtd\">"
        sb = sb+"<html><head><title>XenoAmp</title></head>"
        sb = sb+"<frameset rows=\"250,*\" frameborder=\"0\" border=\"0\" framespacing=\"0\">"
        sb = sb+"<frame name=\"menu\" src=\"control.html\" marginheight=\"0\" marginwidth=\"0\" scrolling=\"auto\" noresize>" +
                    "<frame name=\"content\" src=\"media/xeno:/\" marginheight=\"0\" marginwidth=\"0\" scrolling=\"auto\" noresize>"
        sb = sb+"<noframes><p>Your browser doesn't support frames!</p></noframes></frameset></html>"
        return Response(HTTP_OK, MIME_HTML, sb)
    }

    /**
     * Closes any cursor left from an earlier sheet, fills a new one with row values for the
     * preferred tag (ARTIST when unset) and emits up to 30 rows. serveSheetContinuation sends the
     * rest 10 at a time, when the page script sees the window scrolled to the bottom. Both methods
     * are synchronized because they share roCursor. There is one cursor per service, so a second
     * start page replaces the cursor a first page is paging through.
     */
    @Synchronized
    private fun serveSheetStart(): Response {
        var sb = "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\r\n" +
                    "<html>\r\n" +
                    "\r\n" +
                    "<head>\r\n" +
                    "<title>index.html</title>\r\n" +
                    "<meta content=\"text/html; charset=utf-8\" http-equiv=\"Content-Type\" />\r\n" +
                    "<script charset=\"utf-8\" src=\"http://ajax.googleapis.com/ajax/libs/jquery/1.7.2/jquery.min.js\" type=\"text/javascript\"></script>\r\n" +
                    "<script type=\"text/javascript\">\r\n" +
                    "function loadMoreContent(){\r\n" +
                    "\t${'$'}.get('musiccontd.html', function(data) {\r\n" +
                    "\t\tif (data != '') {\r\n" +
                    "\t\t\t${'$'}('#music > tbody:last').append(data);\r\n" +
                    "\t\t}\r\n" +
                    "\t});\r\n" +
                    "};\r\n" +
                    "\r\n" +
                    "${'$'}(window).scroll(function() {\r\n" +
                    "\tif (${'$'}(window).scrollTop() == ${'$'}(document).height() - ${'$'}(window).height()) {\r\n" +
                    "\t\tloadMoreContent();\r\n" +
                    "\t}\r\n" +
                    "});\r\n" +
                    "</script>\r\n" +
                    "<style type=\"text/css\">\r\n" +
                    ".row-header-style {\r\n" +
                    "\tfont-size: large;\r\n" +
                    "\tcolor: #FFFFFF;\r\n" +
                    "\tmargin-top: 10px;\r\n" +
                    "\tmargin-bottom: 0;\r\n" +
                    "\tfont-family: 'Roboto', sans-serif;\r\n" +
                    "}\r\n" +
                    ".tile-title-style {\r\n" +
                    "\tfont-size: small;\r\n" +
                    "\ttext-align: center;\r\n" +
                    "\tmargin-top: 0;\r\n" +
                    "\tmargin-bottom: 0;\r\n" +
                    "\tcolor: #FFFFFF;\r\n" +
                    "\twhite-space: nowrap;\r\n" +
                    "\toverflow: hidden;\r\n" +
                    "\ttext-overflow: ellipsis;\r\n" +
                    "\twidth: 100px;\r\n" +
                    "\tfont-family: 'Roboto', sans-serif;\r\n" +
                    "}\r\n" +
                    ".tile-link-style {\r\n" +
                    "\tborder-width: 0px;\r\n" +
                    "}\r\n" +
                    "</style>\r\n" +
                    "<link href=\"http://fonts.googleapis.com/css?family=Roboto\" rel=\"stylesheet\" type=\"text/css\" />\r\n" +
                    "</head>\r\n" +
                    "\r\n" +
                    "<body style=\"color: #FFFFFF; background-color: #000000\">\r\n" +
                    "<div id=\"musiccontd\"><table id=\"music\"><tbody>"
        try{
            if(roCursor!=null && !roCursor!!.isClosed){
                roCursor?.close()
            }
            // The rows are copied into a one-column MatrixCursor so they can be handed out in
            // slices across requests. rządZKursora reads column 0, the only column.
            roCursor = MatrixCursor(arrayOf("name")).apply { ZrodelkoDanych.rowsCursor(TagType.valueOf(XenoAmp.commonPreferences.getString(SheetFragment.ROW_TAG_PREF, TagType.ARTIST.name)), "").forEach { addRow(arrayOf(it)) } }

            roCursor?.moveToFirst()

        for(x in 0..29){
            // The != false test is true both when the cursor is null and when it has moved past
            // its last row.
            if(roCursor?.isAfterLast!=false){
                break
            }
            sb+=rządZKursora(roCursor)
            roCursor?.moveToNext()
        }
        }
        catch(e: Exception){
            Logger.d("Problem generating sheet in httpd",e)
        }
        sb+="</tbody></table></div></body></html>"
        return Response(HTTP_OK, MIME_HTML, sb)
    }

    /**
     * With 45 rows, the start page sends 30, the first continuation sends 10 and the second sends
     * the last 5, then closes and drops the cursor. Later requests get an empty body, which the
     * page script does not append.
     */
    @Synchronized
    private fun serveSheetContinuation(): Response {
        var sb = ""
        if(roCursor!=null){
            for(x in 0..9){
                if(roCursor?.isAfterLast!=false){
                    break
                }
                sb+= rządZKursora(roCursor )
                roCursor?.moveToNext()
            }
        }

        if(roCursor?.isAfterLast==true){
            roCursor?.close()
            roCursor = null
        }
        return Response(HTTP_OK, MIME_HTML, sb)
    }

    /**
     * Builds one sheet row: a header row holding the cursor's current value, then one tile per
     * column value that ZrodelkoDanych returns under the preferred column tag (ALBUM when unset).
     * Each tile links to /cgi/play/ with a path made of FSXeno.dirMetaQuery plus the JSON of a
     * PlaylistQueriedJson. doCgi recognises that prefix and plays it as a playlist sorted by track
     * number. If listing columns fails, the tile row is left empty but still closed.
     */
    private fun rządZKursora(rowCursor: Cursor?): String{
        val sheetPreferences = XenoAmp.commonPreferences
        val colTagNamePref = sheetPreferences.getString(SheetFragment.COL_TAG_PREF, TagType.ALBUM.name)
        val colTag = TagType.valueOf(colTagNamePref)
        val rowTagNamePref = sheetPreferences.getString(SheetFragment.ROW_TAG_PREF, TagType.ARTIST.name)
        val rowTag = TagType.valueOf(rowTagNamePref)

        val label: String = rowCursor?.getString(0) ?: ""
        val value: String = rowCursor?.getString(0) ?: ""

        var sb = "\t\t<tr>\r\n\t\t\t<td colspan=\"1000\">\r\n\t\t\t<p class=\"row-header-style\">" + value +
                "</p>\r\n\t\t\t</td>\r\n\t\t</tr>\r\n<tr>"

        try{
            val columns = ZrodelkoDanych.columnCursorForRow(colTag, rowTag, value, "")
            for(t in columns){
                val json = PlaylistQueriedJson(rowTag, label, colTag, t, "", PlaylistFiled.SortType.TRACKNO)
                val link = XenoFile(FSXeno.dirMetaQuery + json.toJson())

                val href = "/cgi/play/" + encodeUri(link.path)

                sb += "\t\t\t<td style=\"width: 100px; height: 100px\" valign=\"top\">\n\t\t\t<a href=\"" + href +
                        "\">\n\t\t\t<img alt=\"\" height=\"100\" src=\"/covers/\" width=\"100\" class=\"tile-link-style\" /></a>\n\t\t\t<p class=\"tile-title-style\">" +
                        t + "</p>\n\t\t\t</td>\n"
            }
        }
        catch(e: Exception){

        }
        sb += "</tr>"

        return sb
    }

    /**
     * Builds the control frame: cover, artist, album and title, with the title linking to
     * /cgi/ac_playpause, PREV and NEXT links, and menu links that open in the content frame. On
     * load, wystartuj fetches ajax_info.xml once and then every 5000 ms to refresh the text and
     * the cover. Menu labels come from string resources, so they follow the device's language.
     */
    private fun buildControlScreen(): String {
        return "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\n" +
                "<html>\n" +
                "\n" +
                "<head>\n" +
                "<meta content=\"text/html; charset=utf-8\" http-equiv=\"Content-Type\" />\n" +
                "<script type=\"text/javascript\">\n" +
                "function loadXMLDoc()\n" +
                "{\n" +
                "   var xmlhttp;\n" +
                "   if (window.XMLHttpRequest)\n" +
                "   {\n" +
                "      xmlhttp=new XMLHttpRequest();\n" +
                "   }\n" +
                "   else\n" +
                "   {\n" +
                "      xmlhttp=new ActiveXObject(\"Microsoft.XMLHTTP\");\n" +
                "   }\n" +
                "   xmlhttp.onreadystatechange=function()\n" +
                "   {\n" +
                "      if (xmlhttp.readyState==4 && xmlhttp.status==200)\n" +
                "      {\n" +
                "         var xmlDoc=xmlhttp.responseXML;\n" +
                "         tit=xmlDoc.getElementsByTagName(\"title\")[0].childNodes[0].nodeValue;\n" +
                "         art=xmlDoc.getElementsByTagName(\"artist\")[0].childNodes[0].nodeValue;\n" +
                "         alb=xmlDoc.getElementsByTagName(\"album\")[0].childNodes[0].nodeValue;\n" +
                "         cov=xmlDoc.getElementsByTagName(\"cover\")[0].childNodes[0].nodeValue;\n" +
                "         document.getElementById(\"title\").innerHTML=tit;\n" +
                "         document.getElementById(\"artist\").innerHTML=art;\n" +
                "         document.getElementById(\"album\").innerHTML=alb;\n" +
                "\t\t document.getElementById(\"cover\").src=cov;\n" +
                "\n" +
                "      }\n" +
                "   }\n" +
                "   xmlhttp.open(\"GET\",\"ajax_info.xml\",true);\n" +
                "   xmlhttp.send();\n" +
                "}\n" +
                "function wystartuj()\n" +
                "{\n" +
                "    loadXMLDoc();\n" +
                "    setInterval(\"loadXMLDoc()\",5000);\n" +
                "}\n" +
                "</script>\n" +
                "<title>Control</title>\n" +
                "<style type=\"text/css\">\n" +
                ".artist-style {\n" +
                "\tmargin-bottom: 0;\n" +
                "\ttext-align: left;\n" +
                "\tfont-family: 'Roboto', sans-serif;\n" +
                "\tfont-size: large;\n" +
                "\tcolor: #FFFFFF;\n" +
                "\tmargin-top: 0;\n" +
                "}\n" +
                ".title-style {\n" +
                "\tcolor: #FFFFFF;\n" +
                "\ttext-align: left;\n" +
                "\tfont-size: xx-large;\n" +
                "\tfont-family: 'Roboto', sans-serif;\n" +
                "\tmargin-top: 0;\n" +
                "\tmargin-bottom: 0;\n" +
                "}\n" +
                ".album-style {\n" +
                "\tcolor: #FFFFFF;\n" +
                "\ttext-align: left;\n" +
                "\tfont-size: x-large;\n" +
                "\tfont-family: 'Roboto', sans-serif;\n" +
                "\tmargin-top: 0;\n" +
                "\tmargin-bottom: 0;\n" +
                "}\n" +
                ".next-cell-style {\n" +
                "\tcolor: #FFFFFF;\n" +
                "\tfont-family: 'Roboto', sans-serif;\n" +
                "\tfont-size: xx-large;\n" +
                "\ttext-align: center;\n" +
                "\tborder-left-style: solid;\n" +
                "\tborder-left-width: 1px;\n" +
                "}\n" +
                ".prev-cell-style {\n" +
                "\tcolor: #FFFFFF;\n" +
                "\tfont-family: 'Roboto', sans-serif;\n" +
                "\tfont-size: xxx-large;\n" +
                "\ttext-align: center;\n" +
                "\tborder-left-style: solid;\n" +
                "\tborder-left-width: 1px;\n" +
                "\tborder-right-style: solid;\n" +
                "\tborder-right-width: 1px;\n" +
                "}\n" +
                ".prevnext-font-style {\n" +
                "\tcolor: #FFFFFF;\n" +
                "\tfont-family: 'Roboto', sans-serif;\n" +
                "\tfont-size: xx-large;\n" +
                "\ttext-align: center;\n" +
                "\ttext-decoration: none;\n" +
                "}\n" +
                ".blue-divider-style {\n" +
                "\tcolor: #31B6E7;\n" +
                "}\n" +
                ".menu-first-cell-style {\n" +
                "\tmargin-bottom: 0;\n" +
                "\ttext-align: center;\n" +
                "\tfont-family: 'Roboto', sans-serif;\n" +
                "\tfont-size: large;\n" +
                "\tcolor: #FFFFFF;\n" +
                "\tmargin-top: 0;\n" +
                "\tborder-right-style: solid;\n" +
                "\tborder-right-width: 1px;\n" +
                "}\n" +
                ".menu-middle-cell-style {\n" +
                "\tmargin-bottom: 0;\n" +
                "\ttext-align: center;\n" +
                "\tfont-family: 'Roboto', sans-serif;\n" +
                "\tfont-size: large;\n" +
                "\tcolor: #FFFFFF;\n" +
                "\tmargin-top: 0;\n" +
                "\tborder-left-style: solid;\n" +
                "\tborder-left-width: 1px;\n" +
                "\tborder-right-style: solid;\n" +
                "\tborder-right-width: 1px;\n" +
                "}\n" +
                ".menu-last-cell-style {\n" +
                "\tmargin-bottom: 0;\n" +
                "\ttext-align: center;\n" +
                "\tfont-family: 'Roboto', sans-serif;\n" +
                "\tfont-size: large;\n" +
                "\tcolor: #FFFFFF;\n" +
                "\tmargin-top: 0;\n" +
                "\tborder-left-style: solid;\n" +
                "\tborder-left-width: 1px;\n" +
                "}\n" +
                ".menu-entry-style {\n" +
                "\tcolor: #FFFFFF;\n" +
                "}\n" +
                ".menu-link-style {\n" +
                "\ttext-decoration: none;\n" +
                "}\n" +
                ".header-style {\n" +
                "\tfont-family: 'Roboto', sans-serif;\n" +
                "\ttext-align: center;\n" +
                "\tcolor: #FFFFFF;\n" +
                "\tfont-size: large;\n" +
                "\tmargin-top: 0px;\n" +
                "\tmargin-bottom: 0px;\n" +
                "}\n" +
                "</style>\n" +
                "<link href=\"http://fonts.googleapis.com/css?family=Roboto\" rel=\"stylesheet\" type=\"text/css\" />\n" +
                "</head>\n" +
                "\n" +
                "<body onload=\"wystartuj() ;\" style=\"background-color: #000000;\">\n" +
                "\n" +
                "<p class=\"header-style\">XenoAmp Home Automation</p>\n" +
                "\n" +
                "<table align=\"center\" cellpadding=\"5\" cellspacing=\"0\" style=\"width: 100%; height: 110px\">\n" +
                "\t<tr>\n" +
                "\t\t<td style=\"width: 110px; height: 110px\">\n" +
                "\t\t<div >\n" +
                "\t\t\t<img id=\"cover\" alt=\"Cover\" height=\"100\" longdesc=\"Cover Art\" src=\"" + notIcon + "\" width=\"100\" />\n" +
                "\t\t</div>\n" +
                "\t\t</td>\n" +
                "\t\t<td>\n" +
                "\t\t<div>\n" +
                "\t\t\t<p id=\"artist\" class=\"artist-style\"></p>\n" +
                "\t\t</div>\n" +
                "\t\t<div>\n" +
                "\t\t\t<p id=\"album\" class=\"album-style\"></p>\n" +
                "\t\t</div>\n" +
                "\t\t<div>\n" +
                "\t\t\t<p class=\"title-style\">\n" +
                "\t\t\t<a id=\"title\" class=\"menu-link-style\" href=\"/cgi/ac_playpause\">\n" +
                "\t\t\t<span class=\"menu-entry-style\"></span></a></p>\n" +
                "\t\t</div>\n" +
                "\t\t</td>\n" +
                "\t\t<td class=\"prev-cell-style\" style=\"width: 100px\">\n" +
                "\t\t<a class=\"prevnext-font-style\" href=\"/cgi/ac_prev\">PREV</a></td>\n" +
                "\t\t<td class=\"next-cell-style\" style=\"width: 100px\">\n" +
                "\t\t<a class=\"prevnext-font-style\" href=\"/cgi/ac_next\">NEXT</a></td>\n" +
                "\t</tr>\n" +
                "</table>\n" +
                "<hr class=\"blue-divider-style\" noshade=\"noshade\" style=\"height: 2px\" />\n" +
                "<table align=\"center\" cellpadding=\"5\" cellspacing=\"0\" style=\"width: 500px\">\n" +
                "\t<tr>\n" +
                "\t\t<td class=\"menu-first-cell-style\" style=\"width: 100px\">\n" +
                "\t\t<a class=\"menu-link-style\" href=\"/media/xeno:/\" target=\"content\">\n" +
                "\t\t<span class=\"menu-entry-style\">" + getString(R.string.mainMenuFiles) + "</span></a></td>\n" +
                "\t\t<td class=\"menu-middle-cell-style\" style=\"width: 100px\">\n" +
                "\t\t<a class=\"menu-link-style\" href=\"/music/\"  target=\"content\">\n" +
                "\t\t<span class=\"menu-entry-style\">" + getString(R.string.mainMenuDB) + "</span></a></td>\n" +
                "\t\t<td class=\"menu-middle-cell-style\" style=\"width: 100px\">\n" +
                "\t\t<a class=\"menu-link-style\" href=\"/media/xeno:/meta/playlists/\"  target=\"content\">\n" +
                "\t\t<span class=\"menu-entry-style\">" + getString(R.string.playlists) + "</span></a></td>\n" +
                "\t\t<td class=\"menu-middle-cell-style\" style=\"width: 100px\">\n" +
                "\t\t<a class=\"menu-link-style\" href=\"/cgi/played\"  target=\"content\">\n" +
                "\t\t<span class=\"menu-entry-style\">" + getString(R.string.nowplaying) + "</span></a></td>\n" +
                "\t\t<td class=\"menu-last-cell-style\" style=\"width: 100px\">\n" +
                "\t\t<a class=\"menu-link-style\" href=\"/cgi/favourites\"  target=\"content\">\n" +
                "\t\t<span class=\"menu-entry-style\">" + getString(R.string.plFavDesc) + "</span></a></td>\n" +
                "\t</tr>\n" +
                "</table>\n" +
                "\n" +
                "</body>\n" +
                "\n" +
                "</html>"
    }


    /**
     * bindService returns before onServiceConnected runs, so serwis is normally still null and the
     * two calls below only act if it was already set; onServiceConnected repeats them. Registering
     * with EventBus delivers later metadata and state posts to the onEventMainThread methods. If
     * the port cannot be opened, the service keeps running without a server.
     */
    override fun onCreate() {
        super.onCreate()
        Logger.d("[XNanoHTTPD] Trying to start HTTP daemon")

        if (serwis == null) {
            val i = Intent(this, XenoAmpService::class.java)
            bindService(i, this, Context.BIND_AUTO_CREATE)
        }

        zmieńWidok(serwis?.metadata)
        zmieńStan(serwis?.playbackState)

        EventBus.getDefault().register(this)

        try {
            // The port is fixed; decideWhatToServe also uses it when rebuilding smb paths.
            myTcpPort = port
            myServerSocket = ServerSocket(myTcpPort)
            newHttpServerThread = Thread(serverRunnable)
            newHttpServerThread.start()
            Logger.d("Xeno http daemon conjured!")
        } catch (e: IOException) {
            Logger.d("Couldn't start samba streaming server", e)
        }
    }

    /**
     * Closing the socket first makes the blocked accept throw, which ends the accept thread;
     * cancel also stops the loop if it is between accepts. The catch around close also covers
     * myServerSocket never being assigned when onCreate could not open the port. unbindService's
     * IllegalArgumentException, thrown when no binding exists, is ignored.
     */
    override fun onDestroy() {
        super.onDestroy()
        try{
            myServerSocket.close()
        }
        catch(e:Exception){}

        serverRunnable.cancel()
        EventBus.getDefault().unregister(this)
        try {
            unbindService(this)
        } catch (e: IllegalArgumentException) {

        }

        Logger.d("XenoAmp http deamon exorcised!")
    }

    /**
     * Copies title, artist and album, and keeps the album art URI only from "/covers/" onwards so
     * the browser fetches the image from this server. For example, "x/covers/abc.png" becomes
     * "/covers/abc.png". A null argument leaves the previous values in place.
     */
    fun zmieńWidok(meta: MediaMetadataCompat?) {
        if (meta != null) {
            notTitle = meta.getString(MediaMetadataCompat.METADATA_KEY_TITLE)
            notArtist = meta.getString(MediaMetadataCompat.METADATA_KEY_ARTIST)
            notAlbum = meta.getString(MediaMetadataCompat.METADATA_KEY_ALBUM)
            val notIconWhole = meta.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI)
            val i = notIconWhole.indexOf("/covers/")
            notIcon = notIconWhole.substring(i)
        }
    }

    /**
     * Keeps the state code from a non-null playback state; a null argument leaves the previous
     * value in place.
     */
    fun zmieńStan(state: PlaybackStateCompat?) {
        if (state != null) {
            notState = state.state
        }
    }

    /**
     * EventBus calls this on the main thread for each posted PlaybackStateCompat; it finds the
     * method by its onEventMainThread name and parameter type.
     */
    fun onEventMainThread(e: PlaybackStateCompat) {
        zmieńStan(e)
    }

    /**
     * EventBus calls this on the main thread for each posted MediaMetadataCompat, so the AJAX XML
     * reflects track changes without polling the player service.
     */
    fun onEventMainThread(e: MediaMetadataCompat) {
        zmieńWidok(e)
    }

    /**
     * Returns null, so clients cannot bind to this service; it works only as a started service.
     */
    override fun onBind(arg0: Intent): IBinder? {
        return null
    }

    companion object {
        /**
         * Status texts go after "HTTP/1.0 " in the status line that sendResponse writes.
         */
        val HTTP_OK = "200 OK"
        val HTTP_PARTIALCONTENT = "206 Partial Content"
        val HTTP_RANGE_NOT_SATISFIABLE = "416 Requested Range Not Satisfiable"
        val HTTP_REDIRECT = "301 Moved Permanently"
        val HTTP_NOTMODIFIED = "304 Not Modified"
        val HTTP_FORBIDDEN = "403 Forbidden"
        val HTTP_NOTFOUND = "404 Not Found"
        val HTTP_BADREQUEST = "400 Bad Request"
        val HTTP_INTERNALERROR = "500 Internal Server Error"
        val HTTP_NOTIMPLEMENTED = "501 Not Implemented"

        val MIME_PLAINTEXT = "text/plain"
        val MIME_HTML = "text/html"
        val MIME_DEFAULT_BINARY = "application/octet-stream"
        val MIME_XML = "text/xml"
        val MIME_CSS = "text/css"

        /**
         * Filled once by the init block below, keyed by lowercase file extension.
         */
        private val theMimeTypes = Hashtable<String, String>()

        /**
         * Size of the chunk sendResponse reads and writes per step.
         */
        private var theBufferSize = 16384


        /**
         * Formats the Date header in GMT with US day and month names, as HTTP dates require.
         */
        private var gmtFrmt: SimpleDateFormat

        init {
            // The table is read as a whitespace-separated list of extension and type pairs, so
            // each entry must have exactly two tokens or every later pair shifts. m3u appears
            // twice; the later entry, audio/x-mpegurl, wins because Hashtable put replaces the
            // earlier value.
            val st = StringTokenizer(
                "css		text/css "+
                    "htm		text/html " +
                    "html		text/html " +
                    "xml		text/xml " +
                    "txt		text/plain " +
                    "asc		text/plain " +
                    "gif		image/gif " +
                    "jpg		image/jpeg " +
                    "jpeg		image/jpeg " +
                    "png		image/png " +
                    "mp3		audio/mpeg " +
                    "m3u		audio/mpeg-url " +
                    "mp4		video/mp4 "+
                    "ogv		video/ogg "+
                    "flv		video/x-flv "+
                    "mov		video/quicktime "+
                    "swf		application/x-shockwave-flash "+
                    "js			application/javascript "+
                    "pdf		application/pdf "+
                    "doc		application/msword "+
                    "ogg		application/x-ogg "+
                    "zip		application/octet-stream "+
                    "exe		application/octet-stream " +
                    "m3u8		audio/x-mpegurl " +
                    "m3u		audio/x-mpegurl " +
                    "class		application/octet-stream "
            )
            while (st.hasMoreTokens())
                theMimeTypes[st.nextToken()] = st.nextToken()

            gmtFrmt = SimpleDateFormat("E, d MMM yyyy HH:mm:ss 'GMT'", Locale.US)
            gmtFrmt.timeZone = TimeZone.getTimeZone("GMT")
        }
    }

    /**
     * HTTP response.
     * Return one of these from serve().
     */
    inner class Response
    {
        // Status line text such as HTTP_OK; it defaults to 200 OK through init.
        var status: String
        /**
         * MIME type of content, e.g. "text/html"
         */
        var mimeType: String
        /**
         * Data of the response, may be null.
         */
        var data: InputStream? = null
        /**
         * Headers for the HTTP response. Use addHeader() to add lines.
         */
        var header = Properties()

        // This block runs before any secondary constructor body, so the constructors below
        // overwrite these defaults; only the empty constructor keeps them.
        init {

            mimeType = ""
            status = HTTP_OK
        }

        // Keeps the defaults: 200 OK, an empty MIME type and no body.
        constructor()

        /**
         * Basic constructor.
         */
        constructor(status: String, mimeType: String, data: InputStream) {
            this.status = status
            this.mimeType = mimeType
            this.data = data
        }

        /**
         * Convenience method that makes an InputStream out of
         * given text.
         */
        constructor(status: String, mimeType: String, txt: String) {
            this.status = status
            this.mimeType = mimeType
            // toByteArray encodes the text as UTF-8, the charset the generated pages declare in
            // their meta tags.
            this.data = ByteArrayInputStream(txt.toByteArray())
        }

        /**
         * Adds given line to the header.
         */
        fun addHeader(name: String, value: String) {
            // Headers are kept in a Properties table, so adding a name again replaces its value
            // instead of sending two lines.
            header.put(name, value)
        }
    }


    /**
     * Handles one connection on its own thread. It reads the header block into a fixed buffer,
     * decodes the request line, headers and query parameters, and reads any body. It then decodes
     * POST form data or multipart uploads, saves PUT bodies, calls serve and writes the result.
     * Errors found while parsing go out through sendError, which throws InterruptedException to
     * abandon the request.
     */
    private inner class HTTPSession : StoppableRunnable {

        private val mySocket: Socket

        /**
         * Starting the thread here lets the accept loop create a session with a bare constructor
         * call and go straight back to accept.
         */
        constructor(sock: Socket) {
            mySocket = sock
            val t = Thread(this)
            t.start()
        }

        override fun execute() {
            try {
                val ins = mySocket.getInputStream() ?: return

                // The whole header block must fit in this buffer; header parsing never sees more
                // than the first 8192 bytes.
                val bufsize = 8192
                val buf = ByteArray(bufsize)
                var splitbyte = 0
                var rlen = 0

                // Read the first 8192 bytes.
                // The full header should fit in here.
                // Do NOT assume that a single read will get the entire header
                // at once!
                var read = ins.read(buf, 0, bufsize)
                // Reads until the blank line ending the headers appears or the stream ends. Once
                // 8192 bytes have arrived without it, the next read asks for zero bytes and
                // returns 0, ending the loop with splitbyte still 0.
                while (read > 0) {
                    rlen += read
                    splitbyte = findHeaderEnd(buf, rlen)
                    if (splitbyte > 0)
                        break
                    read = ins.read(buf, rlen, bufsize - rlen)
                }

                // Only the bytes actually read go to the header parser. Body bytes read along with
                // them are in this stream too, but decodeHeader stops at the blank line.
                val hbis = ByteArrayInputStream(buf, 0, rlen)
                val hin = BufferedReader(InputStreamReader(hbis))
                val pre = Properties()
                val parms = Properties()
                val header = Properties()
                val files = Properties()

                // Decode the request line and the headers.
                decodeHeader(hin, pre, parms, header)

                val method: String? = pre.getProperty("method")
                // No method means there was no request line, for example when the client closed
                // without sending anything.
                if (method == null) {
                    Logger.d("Tu problem!")
                    ins.close()
                    return
                }

                val uri = pre.getProperty("uri")

                // Long.MAX_VALUE marks an unknown body length until a usable Content-Length
                // replaces it.
                var size: Long = java.lang.Long.MAX_VALUE
                val contentLength = header.getProperty("content-length")
                if (contentLength != null) {
                    try {
                        size = Integer.parseInt(contentLength).toLong()
                    } catch (nfe: NumberFormatException) {
                    }

                }

                val os = ByteArrayOutputStream()

                // Body bytes that arrived in the same reads as the headers are written first, so
                // the body is assembled in order.
                if (splitbyte < rlen) {
                    os.write(buf, splitbyte, rlen - splitbyte)
                }

                // When nothing follows the headers and the length is unknown, or no header end was
                // found, size becomes 0 and no further body is read.
                if (splitbyte < rlen) {
                    size -= (rlen - splitbyte + 1).toLong()
                } else if (splitbyte == 0 || size == java.lang.Long.MAX_VALUE) {
                    size = 0
                }

                // Read the rest of the body
                val xbuf = ByteArray(512)
                // The loop ends when the expected size is used up or read returns -1, which makes
                // rlen negative.
                while (rlen >= 0 && size > 0) {
                    rlen = ins.read(xbuf, 0, 512)
                    size -= rlen.toLong()
                    if (rlen > 0) {
                        os.write(xbuf, 0, rlen)
                    }
                }

                val fbuf = os.toByteArray()
                val f = ByteArrayInputStream(fbuf)

                val fr = BufferedReader(InputStreamReader(f))
                // If the method is POST, there may be parameters
                // in data section, too, read it:
                if (method.equals("POST", ignoreCase = true)) {
                    var contentType = ""
                    val contentTypeHeader = header.getProperty("content-type")
                    var st = StringTokenizer(contentTypeHeader, "; ")
                    if (st.hasMoreTokens()) {
                        contentType = st.nextToken()
                    }

                    if (contentType.equals("multipart/form-data", ignoreCase = true)) {
                        if (!st.hasMoreTokens()) {
                            sendError(HTTP_BADREQUEST, "BAD REQUEST: Content type is multipart/form-data but boundary missing. Usage: GET /example/file.html")
                        }
                        var boundaryExp = st.nextToken()
                        st = StringTokenizer(boundaryExp, "=")
                        if (st.countTokens() != 2) {
                            sendError(HTTP_BADREQUEST, "BAD REQUEST: Content type is multipart/form-data but boundary syntax error. Usage: GET /example/file.html")
                        }
                        st.nextToken()
                        boundaryExp = st.nextToken()

                        decodeMultipartData(boundaryExp, fbuf, fr, parms, files)
                    } else {
                        // A plain form body is read in 512-char chunks until the text ends with
                        // CRLF or the stream ends. It is then trimmed and decoded like a query
                        // string.
                        var postLine = ""
                        val pbuf = CharArray(512)
                        var read1 = fr.read(pbuf)
                        while (read1 >= 0 && !postLine.endsWith("\r\n")) {
                            postLine += String(pbuf, 0, read1)+""
                            read1 = fr.read(pbuf)
                        }
                        postLine = postLine.trim { it <= ' ' }
                        decodeParms(postLine, parms)
                    }
                }

                // A PUT body is saved whole to a temporary file, and its path reaches serve under
                // the key content.
                if (method.equals("PUT", ignoreCase = true)) {
                    files["content"] = saveTmpFile(fbuf, 0, os.size())
                }

                // Ok, now do the serve()
                val r = serve(uri, method, header, parms, files)
                if (r == null) {
                    sendError(HTTP_INTERNALERROR, "SERVER INTERNAL ERROR: Serve() returned a null response.")
                } else {
                    sendResponse(r.status, r.mimeType, r.header, r.data)
                }

                fr.close()
                ins.close()
            } catch (ioe: IOException) {
                try {
                    sendError(HTTP_INTERNALERROR, "SERVER INTERNAL ERROR: IOException: " + ioe.message)
                } catch (t: Throwable) {
                }

            } catch (ie: InterruptedException) {
                // Thrown by sendError, ignore and exit the thread.
            }

        }

        /**
         * Decodes the sent headers and loads the data into
         * Key/value pairs
         */
        private fun decodeHeader(`in`: BufferedReader, pre: Properties, parms: Properties, header: Properties) {
            // Fills pre with method and uri, and header with lowercased names. The query string is
            // split off before decoding, so an encoded '?' inside the path stays part of the path.
            // Headers are read only when the request line has a third token, the protocol version,
            // so a bare "GET /path" gets none.
            try {
                // Read the request line
                val inLine = `in`.readLine()
                // A missing request line leaves pre empty, which execute treats as a request with
                // no method.
                if (inLine == null) {
                    return
                }

                val st = StringTokenizer(inLine)
                if (!st.hasMoreTokens()) {
                    sendError(HTTP_BADREQUEST, "BAD REQUEST: Syntax error. Usage: GET /example/file.html")
                }

                pre["method"] = st.nextToken()

                if (!st.hasMoreTokens()) {
                    sendError(HTTP_BADREQUEST, "BAD REQUEST: Missing URI. Usage: GET /example/file.html")
                }

                var uri = st.nextToken()

                // Decode parameters from the URI
                val qmi = uri.indexOf('?')
                if (qmi >= 0) {
                    decodeParms(uri.substring(qmi + 1), parms)
                    // Uri.decode reverses encodeUri, so a link such as "/media/xeno%3A%2Fa"
                    // reaches routing as "/media/xeno:/a".
                    uri = Uri.decode(uri.substring(0, qmi))
                } else {
                    uri = Uri.decode(uri)
                }

                // If there's another token, it's protocol version,
                // followed by HTTP headers. Ignore version but parse headers.
                // NOTE: this forces header names lowercase since they are
                // case insensitive and vary by client.
                if (st.hasMoreTokens()) {
                    var line = `in`.readLine()
                    while (line!=null && !line.trim { it <= ' ' }.isEmpty()) {
                        val p = line.indexOf(':')
                        if (p >= 0)
                            // Only the first ':' splits name from value, so values that contain
                            // colons keep them; a repeated header name keeps its last value.
                            header[line.substring(0, p).trim { it <= ' ' }.lowercase(Locale.getDefault())] = line.substring(p + 1).trim { it <= ' ' }
                        line = `in`.readLine()
                    }
                }

                pre["uri"] = uri
            } catch (ioe: IOException) {
                sendError(HTTP_INTERNALERROR, "SERVER INTERNAL ERROR: IOException: " + ioe.message)
            }

        }

        /**
         * Decodes the Multipart Body data and put it
         * Key/Value pairs.
         */
        private fun decodeMultipartData(boundary: String, fbuf: ByteArray, `in`: BufferedReader, parms: Properties, files: Properties) {
            // Walks the body in two ways at once. Text lines through in give each part's headers
            // and its plain field values. Raw byte positions of the boundary cut uploaded file
            // content exactly. boundarycount tracks the current part: part k starts after
            // bpositions[k-1], and its bytes end 4 bytes before bpositions[k], dropping the CRLF
            // and the two dashes before each boundary.
            try {
                val bpositions = getBoundaryPositions(fbuf, boundary.toByteArray())
                var boundarycount = 1
                var mpline = `in`.readLine()
                while (mpline != null) {
                    if (!mpline.contains(boundary)) {
                        sendError(HTTP_BADREQUEST, "BAD REQUEST: Content type is multipart/form-data but next chunk does not start with boundary. Usage: GET /example/file.html")
                    }
                    boundarycount++
                    val item = Properties()
                    mpline = `in`.readLine()
                    while (mpline != null && mpline.trim { it <= ' ' }.length > 0) {
                        val p = mpline.indexOf(':')
                        if (p != -1) {
                            item[mpline.substring(0, p).trim { it <= ' ' }.lowercase(Locale.getDefault())] = mpline.substring(p + 1).trim { it <= ' ' }
                        }
                        mpline = `in`.readLine()
                    }
                    if (mpline == null) {
                        return
                    }
                    val contentDisposition = item.getProperty("content-disposition")
                    if (contentDisposition == null) {
                        sendError(HTTP_BADREQUEST, "BAD REQUEST: Content type is multipart/form-data but no content-disposition info found. Usage: GET /example/file.html")
                    }
                    val st = StringTokenizer(contentDisposition, "; ")
                    val disposition = Properties()
                    while (st.hasMoreTokens()) {
                        val token = st.nextToken()
                        val p = token.indexOf('=')
                        if (p != -1) {
                            disposition[token.substring(0, p).trim { it <= ' ' }.lowercase(Locale.getDefault())] = token.substring(p + 1).trim { it <= ' ' }
                        }
                    }
                    var pname: String = disposition.getProperty("name")
                    // The name is quoted in the header, so the first and last characters are
                    // dropped: name="file" gives file.
                    pname = pname.substring(1, pname.length - 1)

                    var value = ""
                    // A part without its own Content-Type is a plain field, read as text up to the
                    // boundary line. On that line, the two characters just before the boundary are
                    // cut off.
                    if (item.getProperty("content-type") == null) {
                        while (mpline != null && !mpline.contains(boundary)) {
                            mpline = `in`.readLine()
                            if (mpline != null) {
                                val d = mpline.indexOf(boundary)
                                if (d == -1) {
                                    value += mpline
                                } else {
                                    value += mpline.substring(0, d - 2)
                                }
                            }
                        }
                    } else {
                        if (boundarycount > bpositions.size) {
                            sendError(HTTP_INTERNALERROR, "Error processing request")
                        }
                        // stripMultipartHeaders skips the part's header block to its first content
                        // byte. The saved file's path goes into files, and the unquoted filename
                        // into parms, both under the field name.
                        val offset = stripMultipartHeaders(fbuf, bpositions[boundarycount - 2])
                        val path = saveTmpFile(fbuf, offset, bpositions[boundarycount - 1] - offset - 4)
                        files[pname] = path
                        value = disposition.getProperty("filename")
                        value = value.substring(1, value.length - 1)

                        // Skips the rest of the file part in the text view so the next pass of the
                        // outer loop starts on the next boundary line.
                        do {
                            mpline = `in`.readLine()
                        } while (mpline != null && !mpline.contains(boundary))
                    }
                    parms[pname] = value
                }
            } catch (ioe: IOException) {
                sendError(HTTP_INTERNALERROR, "SERVER INTERNAL ERROR: IOException: " + ioe.message)
            }

        }

        /**
         * Find byte index separating header from body: the index right after the first two sequential new lines.
         */
        private fun findHeaderEnd(buf: ByteArray, rlen: Int): Int {
            // Example: "GET / HTTP/1.0\r\n\r\n" has CR LF CR LF at indices 14 to 17 and returns
            // 18. It returns 0 when no such run lies within the first rlen bytes, and callers read
            // 0 as not found.
            var splitbyte = 0
            while (splitbyte + 3 < rlen) {
                if (buf[splitbyte] == '\r'.code.toByte() && buf[splitbyte + 1] == '\n'.code.toByte() && buf[splitbyte + 2] == '\r'.code.toByte() && buf[splitbyte + 3] == '\n'.code.toByte()) {
                    return splitbyte + 4
                }
                splitbyte++
            }
            return 0
        }

        /**
         * Find the byte positions where multipart boundaries start.
         */
        fun getBoundaryPositions(b: ByteArray, boundary: ByteArray): IntArray {
            // Records the start of each non-overlapping match in a byte-by-byte search. On a
            // mismatch it steps back by the number of bytes matched so far, so the search resumes
            // one byte after the failed start. Example with boundary "ab" in "aab": the match
            // begun at 0 fails at 1, i goes back to 0 and is incremented to 1, and the match
            // starting at 1 is recorded.
            var matchcount = 0
            var matchbyte = -1
            val matchbytes = Vector<Int>()
            var i = 0
            while (i < b.size) {
                if (b[i] == boundary[matchcount]) {
                    if (matchcount == 0)
                        matchbyte = i
                    matchcount++
                    if (matchcount == boundary.size) {
                        // Match found, add it to results
                        matchbytes.addElement(matchbyte)
                        matchcount = 0
                        matchbyte = -1
                    }
                } else {
                    i -= matchcount
                    matchcount = 0
                    matchbyte = -1
                }
                i++
            }

            val ret = IntArray(matchbytes.size)
            for (j in ret.indices) {
                ret[j] = matchbytes.elementAt(j)
            }
            return ret
        }

        /**
         * Retrieves the content of a sent file and saves it to a temporary file.
         * The full path to the saved file is returned.
         */
        private fun saveTmpFile(b: ByteArray, offset: Int, len: Int): String {
            // Writes len bytes starting at offset into a new file in java.io.tmpdir. When len is 0
            // or less, or when writing throws, nothing is saved and the returned path is empty.
            var path = ""
            if (len > 0) {
                val tmpdir = System.getProperty("java.io.tmpdir")
                try {
                    val temp = File.createTempFile("NanoHTTPD", "", File(tmpdir))
                    val fstream = FileOutputStream(temp)
                    fstream.write(b, offset, len)
                    fstream.close()
                    path = temp.absolutePath
                } catch (e: Exception) { // Catch exception if any
                    Logger.d("Error: " + e.message)
                }

            }
            return path
        }

        /**
         * It returns the offset separating multipart file headers
         * from the file's data.
         */
        private fun stripMultipartHeaders(b: ByteArray, offset: Int): Int {
            // Each ++i in the condition runs only while the bytes keep matching. After the break,
            // i points at the final LF, and the last ++i returns the index just past the blank
            // line.
            var i = offset
            while (i < b.size) {
                if (b[i] == '\r'.code.toByte() && b[++i] == '\n'.code.toByte() && b[++i] == '\r'.code.toByte() && b[++i] == '\n'.code.toByte()) {
                    break
                }
                i++
            }
            return ++i
        }

        /**
         * Decodes parameters in percent-encoded URI-format
         * ( e.g. "name=Jack%20Daniels&pass=Single%20Malt" ) and
         * adds them to given Properties. NOTE: this doesn't support multiple
         * identical keys due to the simplicity of Properties -- if you need multiples,
         * you might want to replace the Properties with a Hastable of Vectors or such.
         */
        private fun decodeParms(parms: String?, p: Properties) {
            // Keys are decoded and trimmed, values only decoded. A token without '=' is skipped,
            // and a repeated key keeps its last value. Example: "a=1&b=x%20y&c" gives a=1 and b="x
            // y".
            if (parms == null) {
                return
            }

            val st = StringTokenizer(parms, "&")
            while (st.hasMoreTokens()) {
                val e = st.nextToken()
                val sep = e.indexOf('=')
                if (sep >= 0)
                    p[Uri.decode(e.substring(0, sep)).trim { it <= ' ' }] = Uri.decode(e.substring(sep + 1))
            }
        }

        /**
         * Returns an error message as a HTTP response and
         * throws InterruptedException to stop furhter request processing.
         */
        private fun sendError(status: String, msg: String) {
            // The InterruptedException carries no data. It unwinds through the parsing methods to
            // execute's catch, so no second response is written for the same request.
            sendResponse(status, MIME_PLAINTEXT, null, ByteArrayInputStream(generateErrorPage(status, msg).toByteArray()))
            throw InterruptedException()
        }

        /**
         * Sends given response to the socket.
         */
        private fun sendResponse(status : String?, mime: String?, header: Properties?, data: InputStream?) {
            // Writes an HTTP/1.0 status line, Content-Type, a Date header unless one was supplied,
            // the other headers and a blank line, then copies the body in chunks. The copy stops
            // at EOF, or after Content-Length bytes when that header holds a non-negative number.
            // On a write failure, the socket and the body are closed instead.
            try {
                if (status == null) {
                    throw IllegalArgumentException("XenoStreaming: sendResponse(): Status can't be null.")
                }

                val out = mySocket.getOutputStream()

                val pw = PrintWriter(out)
                pw.print("HTTP/1.0 " + status + " \r\n")

                if (mime != null) {
                    pw.print("Content-Type: " + mime + "\r\n")
                }

                if (header == null || header.getProperty("Date") == null) {
                    pw.print("Date: " + gmtFrmt.format(Date()) + "\r\n")
                }

                if (header != null) {
                    val e = header.keys()
                    while (e.hasMoreElements()) {
                        val key = e.nextElement() as String
                        val value = header.getProperty(key)
                        pw.print(key + ": " + value + "\r\n")
                    }
                }

                pw.print("\r\n")
                pw.flush()

                if (data != null) {
                    val buff = ByteArray(theBufferSize)
                    // Example: Content-Length 100 with a 16384-byte buffer gives a single read of
                    // at most 100 bytes. Without the header, the loop runs until the body reaches
                    // EOF.
                    var pending = header?.getProperty("Content-Length")?.toLongOrNull()?.takeIf { it >= 0 } ?: Long.MAX_VALUE
                    while (pending > 0) {
                        val read = data.read(buff, 0, Math.min(pending, buff.size.toLong()).toInt())
                        if (read == -1) {
                            // -1 returned when EOF was reached
                            break
                        }
                        out.write(buff, 0, read)
                        pending -= read
                    }
                }
                out.flush()
                // Closing the socket's output stream also closes the socket, so each connection
                // carries exactly one response.
                out.close()
                data?.close()
            } catch (ioe: IOException) {
                // Couldn't write? No can do.
                try {
                    mySocket.close()
                } catch (t: Throwable) {
                }
                try {
                    data?.close()
                } catch (t: Throwable) {
                }

            }

        }

        /**
         * The error body is the message text alone, sent as plain text.
         */
        private fun generateErrorPage(status: String, msg: String): String {
            return msg
        }
    }


    /**
     * Fixed TCP port for the server socket; the smb branch of decideWhatToServe uses it as the URI
     * port.
     */
    private val port = 41075

    /**
     * Last playback state code stored by zmieńStan.
     */
    private var notState: Int = 0
    /**
     * Now-playing fields are written by zmieńWidok from main-thread events. They are read on
     * session threads when the control page and the AJAX XML are built.
     */
    private var notTitle = ""
    private var notArtist = ""
    private var notAlbum = ""
    /**
     * Server path starting with /covers/, used as the cover image src on the control page.
     */
    private var notIcon = ""

    /**
     * Route prefixes that decideWhatToServe tests. filesystemNode and cgiNode also start the links
     * that buildDirPage writes.
     */
    private val cgiNode = "/cgi/"
    private val filesystemNode = "/media/"
    private val sheetNode = "/music/"
    private val smbStreamsNode = "/smb://"// only audio files are served from this node

    /**
     * Holds the sheet rows not yet sent. serveSheetStart replaces it, and serveSheetContinuation
     * closes it and sets it to null once every row has gone out.
     */
    private var roCursor: Cursor? = null

}
