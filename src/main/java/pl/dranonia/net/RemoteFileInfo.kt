/*
 * Reads size, MIME type, file name and extension from an open URLConnection's headers at
 * construction. The name is the Content-Disposition text after '=', with quotes trimmed; the
 * extension comes from the name's last dot, else from a MIME-type table, else 'unknown'.
 */
package pl.dranonia.net

import java.net.URLConnection

class RemoteFileInfo(response: URLConnection) {
    /**
     * getContentLength returns -1 when the length is unknown, so size is then -1.
     */
    val size: Long = response.contentLength.toLong()
    var mimeType: String = response.contentType ?: ""

    // File name is taken from the part after "=" in the Content-Disposition header
    val name: String = (response.headerFields["Con"])
        .toString()
        .let { _ : String -> response.getHeaderField("Content-Disposition") ?: "" }
        .let { disposition : String ->  if (disposition.indexOf("=") != -1) {disposition.split("=")[1].trim('"')} else "" }

    /**
     * Uses mimeType, which is declared above and so is already set; e.g. 'a.b.mp3' gives 'mp3',
     * and a dotless name with audio/x-wav gives 'wav'.
     */
    var ext = name.let{fileName->
        when  {
            fileName.indexOf(".") != -1 -> fileName.lastIndexOf(".").let{dot -> fileName.substring(dot+1)}
            (mimeType=="audio/mpeg") -> "mp3"
            (mimeType=="audio/x-aiff") -> "aif"
            (mimeType=="audio/x-pn-realaudio") -> "ra"
            (mimeType=="audio/wav" || mimeType=="audio/x-wav") -> "wav"
            (mimeType=="audio/aac") -> "aac"
            (mimeType=="audio/mp4") -> "mp4"
            (mimeType=="audio/ogg") -> "ogg"
            (mimeType=="audio/x-scpls" || mimeType=="audio/scpls" || mimeType =="application/x-winamp-playlist") -> "pls"
            (mimeType=="audio/x-mpegurl" || mimeType=="audio/mpeg-url" || mimeType=="audio/m3u") -> "m3u"
            mimeType =="text/html" -> "html"
            else -> "unknown"
        }
    }

}
