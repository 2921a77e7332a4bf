/*
 * Builds Gracenote XML queries and posts them over HTTPS to gracenoteHost. search sends an album
 * query built by constructAlbumRequestForIcon, which calls getUserID while building the string to
 * fill the USER element. getUserID reads the id from preferences and, when none is stored, posts a
 * REGISTER query and deserializes the reply into GracenoteResponseList. It then stores the
 * returned user under gracenoteUserPref. So one search call can make two requests, registration
 * first, then the search.
 */
package pl.dranonia.clients.gracenote

import android.text.TextUtils
import pl.dranonia.net.Rest
import pl.dranonia.utility.Deserialize
import pl.dranonia.utility.preference.preferences
import pl.dranonia.utility.preference.preferencesEditor
import pl.dranonia.xenoamp.XenoAmp

class GracenoteParser {
    private var userID = ""

    // Reads the stored Gracenote user id, registering a new one when none is stored yet
    private fun getUserID(): String {
        var userID = ""

        XenoAmp.context.preferences {
            userID = getString(gracenoteUserPref, "")
        }

        // An empty stored value counts as missing, so registration is retried on every call until
        // one succeeds.
        if(userID.isNullOrEmpty()) {
            val query = constructUserIDquery()

            val response =
                    Rest.getResponse("POST", "https", gracenoteHost, "/webapi/xml/1.0/", null, hashMapOf("Content-Type" to "text/plain", "Charset" to "utf-8"), false, query, false)

            val responses = Deserialize.xml(response.body, GracenoteResponseList::class.java)

            // Only the first RESPONSE is checked; any status other than OK leaves userID empty,
            // and the search query then gets an empty USER element.
            if (responses.responses?.get(0)?.status == "OK") {
                userID = responses.responses?.get(0)?.user ?: ""

                // Saved so later calls skip the registration request.
                XenoAmp.context.preferencesEditor(gracenoteUserPref to userID)
            }
        }

        return userID
    }

    fun constructUserIDquery(): String {
        return  "<QUERIES>" +
                "<QUERY CMD=\"REGISTER\">" +
                "<CLIENT>$clientID</CLIENT>" +
                "</QUERY>" +
                "</QUERIES>"
    }

    fun search(album: String, artist: String) {
        val reponse =
                Rest.getResponse("POST", "https", gracenoteHost, "/webapi/xml/1.0/", null, hashMapOf("Content-Type" to "text/plain", "Charset" to "utf-8"), false, constructAlbumRequestForIcon(album, artist), false)

        // The raw body is printed; nothing is parsed or returned.
        println(reponse.body)
    }

    protected fun constructAlbumRequestForIcon(album: String, artist: String): String {
        // htmlEncode escapes characters such as & and < so names cannot break the XML; an empty
        // artist or album drops its TEXT element entirely.
        val artistText = if (artist.isNotEmpty()) "<TEXT TYPE=\"ARTIST\">${TextUtils.htmlEncode(artist)}</TEXT>" else ""
        val albumText = if (album.isNotEmpty()) "<TEXT TYPE=\"ALBUM_TITLE\">${TextUtils.htmlEncode(album)}</TEXT>" else ""

        return  "<QUERIES>\n" +
                "  <AUTH>\n" +
                "    <CLIENT>$clientID</CLIENT>\n" +
                "    <USER>${getUserID()}</USER>\n" +
                "  </AUTH>\n" +
                "  <QUERY CMD=\"ALBUM_SEARCH\">\n" +
                "    <MODE>SINGLE_BEST_COVER</MODE>$artistText$albumText" +
                "<OPTION>\n" +
                "      <PARAMETER>SELECT_EXTENDED</PARAMETER>\n" +
                "      <VALUE>COVER,ARTIST_IMAGE,ARTIST_OET</VALUE>\n" +
                "    </OPTION>\n" +
                "  </QUERY>\n" +
                "</QUERIES>"
    }

    companion object {
        /**
         * Sent in the CLIENT element of both the REGISTER and the AUTH block.
         */
        private var clientID = "YOUR_CLIENT_ID"

        private var gracenoteHost = "cYOUR_CLIENT_NUMBER.web.cddbp.net"
        internal var gracenoteUserPref = "gracenoteUserID"
    }
}
