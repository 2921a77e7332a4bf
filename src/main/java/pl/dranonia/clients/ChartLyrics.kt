/*
 * Looks up song lyrics on the ChartLyrics API by artist and title, using the host in
 * gracenoteHost. searchHttp sends the GET form of SearchLyricDirect and returns the lyric text
 * parsed from the XML reply. searchSoap posts the same query as a SOAP 1.2 envelope built by
 * constructAlbumRequestForIcon and only logs the reply. Neither keeps any state between calls.
 */
package pl.dranonia.clients

import com.orhanobut.logger.Logger
import pl.dranonia.net.Rest
import pl.dranonia.net.RestResponse
import pl.dranonia.utility.Deserialize

object ChartLyrics {
    private var gracenoteHost = "api.chartlyrics.com"

    fun searchHttp(title: String, artist: String): String {

        var params: Map<String, String> = hashMapOf("artist" to artist,
                "song" to title)

        // This call is outside the try, so errors raised by Rest reach the caller; only parse
        // errors become an empty result.
        val responseBody: RestResponse = Rest.getResponse(method = "GET", protocol = "http", server = gracenoteHost, endpoint = "/apiv1.asmx/SearchLyricDirect", params = params)
        var lyricsResp: ChartLyricsResponse
        var lyrics = ""
        // Any failure while parsing or reading Lyric leaves lyrics as "", so a caller cannot tell
        // a bad reply from an empty lyric.
        try {
            lyricsResp = Deserialize.xml(responseBody.body, ChartLyricsResponse::class.java)
            lyrics = lyricsResp.Lyric
        } catch (e: Exception) { }
        return lyrics
    }

    fun searchSoap(title: String, artist: String){
        val body = constructAlbumRequestForIcon(title,artist)
        // Content-Length counts UTF-8 bytes, not characters: "é" is one character but adds 2.
        val headers = hashMapOf("Content-Type" to "application/soap+xml; charset=utf-8","Content-Length" to body.toByteArray(Charsets.UTF_8).size.toString())
        val response = Rest.getResponse(body = body,method = "POST",server = gracenoteHost,headers = headers,protocol = "http",endpoint = "/apiv1.asmx",ignoreResponseCodes = true)
        Logger.d("Wynik:" + response.body)
    }

    /**
     * A null song or artist is written into the envelope as the text "null".
     * Values are XML-escaped before being placed in the envelope.
     */
    private fun constructAlbumRequestForIcon(song: String?, artist: String?): String {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                "<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">\n" +
                "  <soap12:Body>\n" +
                "    <SearchLyricDirect xmlns=\"http://api.chartlyrics.com/\">\n" +
                "      <artist>${escapeXml(artist)}</artist>\n" +
                "      <song>${escapeXml(song)}</song>\n" +
                "    </SearchLyricDirect>\n" +
                "  </soap12:Body>\n" +
                "</soap12:Envelope>"
    }

    /**
     * & is replaced first so the & inside entities added later is not escaped twice: "a<b&c"
     * becomes "a&lt;b&amp;c".
     */
    private fun escapeXml(value: String?): String =
            value.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    class ChartLyricsResponse {
        val TrackId: String = ""
        val LyricArtist: String = ""
        val LyricSong: String = ""
        val Lyric: String = ""
    }
}
