/*
 * Wraps the 8tracks HTTP API. Each public call builds a path and query, and zapytaj sends them
 * with the API key and version, plus the user token once it is set. zapytaj then turns the status
 * into a parsed EightTracksResponse or a typed EightTracksException. login must run before the
 * feed, history and like calls, which use the stored token or id. getFirstMixTrack must run before
 * next, which reuses the play token that it stores.
 */
package pl.dranonia.clients.eighttracks

import java.io.IOException
import pl.dranonia.net.Rest
import pl.dranonia.net.toFormUrlencodedString
import pl.dranonia.utility.Deserialize

/**
 * Klient API 8tracks.com. Kody błędów HTTP zamieniane są na wyjątki EightTracks*.
 * Token użytkownika (po login) i token odtwarzania są wspólne dla wszystkich instancji,
 * bo next i setLikedTrack wołane są na nowych obiektach.
 */
class EightTClient {
    val host = "8tracks.com"
    val apiKey = "YOUR_8TRACKS_API_KEY"

    /** Najpopularniejsze miksy */
    val mixCollection: Iterable<EightTrackMix>
        get() = getMixCollection(50, 1, "", "", "popular")

    fun login(user: String, pass: String) {
        val r = zapytaj("POST", "/sessions.json", body = hashMapOf("login" to user, "password" to pass).toFormUrlencodedString())
        userToken = r.userToken
        // currentUser is preferred over user; when neither is present, userId becomes "".
        userId = (r.currentUser ?: r.user)?.id ?: ""
    }

    fun searchTags(genre: String): EightTracksResponse {
        return zapytaj("GET", "/tags.json", hashMapOf("q" to genre))
    }

    /**
     * @param tags  szukany tekst
     * @param genre tag (gatunek)
     * @param sort  recent, hot albo popular
     */
    fun getMixCollection(perPage: Int, page: Int, tags: String, genre: String, sort: String): Iterable<EightTrackMix> {
        val params = hashMapOf("q" to tags, "tag" to genre, "sort" to sort, "per_page" to "$perPage", "page" to "$page")
        // Empty values are dropped, so mixCollection's blank tags and genre send only sort,
        // per_page and page. A reply without mixes gives an empty list.
        return zapytaj("GET", "/mixes.json", params.filterValues { it.isNotEmpty() }).mixes ?: emptyList()
    }

    /** Zaczyna odtwarzanie miksu w nowym secie */
    fun getFirstMixTrack(mixId: Int): EightTracksSet {
        // Each call opens a new set and replaces the shared playToken, so later next calls
        // continue this set.
        playToken = zapytaj("GET", "/sets/new.json").playToken
        return zapytaj("GET", "/sets/$playToken/play.json", hashMapOf("mix_id" to "$mixId")).set ?: EightTracksSet()
    }

    /** Następny trąk miksu; skip = pominięcie bieżącego */
    fun next(mixId: Int, skip: Boolean): EightTracksSet {
        return zapytaj("GET", "/sets/$playToken/${if (skip) "skip" else "next"}.json", hashMapOf("mix_id" to "$mixId")).set ?: EightTracksSet()
    }

    /** Miksy od obserwowanych, strona page; nextPage == 0 na ostatniej */
    fun getUserFeed(page: Int): EightTracksResponse {
        return zapytaj("GET", "/users/$userId/mixes.json", hashMapOf("view" to "mix_feed", "page" to "$page"))
    }

    /** Miksy słuchane przez usera, strona page */
    fun getHistory(page: Int): EightTracksResponse {
        return zapytaj("GET", "/users/$userId/mixes.json", hashMapOf("view" to "listened", "page" to "$page"))
    }

    fun getMix(id: Int): EightTrackMix? {
        return zapytaj("GET", "/mixes/$id.json").mix
    }

    fun setLikedTrack(trackId: Int, like: Boolean) {
        zapytaj("POST", "/tracks/$trackId/${if (like) "fav" else "unfav"}.json", body = "")
    }

    @Throws(EightTracksException::class)
    private fun zapytaj(method: String, path: String, params: Map<String, String> = emptyMap(), body: String? = null): EightTracksResponse {
        val headers = hashMapOf("X-Api-Key" to apiKey, "X-Api-Version" to "2")
        // The user token header is sent only after login has stored a non-empty token.
        if (userToken.isNotEmpty()) headers["X-User-Token"] = userToken
        val r = try {
            // ignoreResponseCodes lets error statuses come back as a response for the when below
            // to map. Only I/O failures are caught here, and a null message becomes the text
            // "null" through the string concatenation.
            Rest.getResponse(method, host = host, path = path, params = params, headers = headers, body = body,
                    doChache = false, ignoreResponseCodes = true)
        } catch (e: IOException) {
            throw EightTracksException("" + e.message)
        }
        val opis = "${r.statusCode} $method $path"
        // For example, a 302 gives EightTracksMovediException with the message "302 GET
        // /mixes.json". A 400, or any other code not listed, falls to EightTracksBadApiException.
        when (r.statusCode) {
            in 200..299 -> return Deserialize.json(r.body, EightTracksResponse::class.java)
            in 300..399 -> throw EightTracksMovediException(opis)
            401 -> throw EightTracksUnauthorizedException(opis)
            403 -> throw EightTracksForbiddenException(opis)
            404 -> throw EightTracksNotFoundException(opis)
            in 500..599 -> throw EightTracksInternalException(opis)
            else -> throw EightTracksBadApiException(opis)
        }
    }

    companion object {
        private var userToken = ""
        private var userId = ""
        private var playToken = ""
    }
}
