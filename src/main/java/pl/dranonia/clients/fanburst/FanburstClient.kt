/*
 * Reads fanburst.com users and tracks. get adds client_id to every query and issues a GET, and
 * each method parses the body with gson. List endpoints pass through tracks, which wraps the bare
 * JSON array as the collection field.
 */
package pl.dranonia.clients.fanburst

import pl.dranonia.net.Rest
import pl.dranonia.net.RestResponse
import pl.dranonia.utility.Deserialize

/**
 * Klient API fanburst.com; dostęp tylko do odczytu przez client_id.
 */
object FanburstClient {
    val host = "api.fanburst.com"
    val clientId = "YOUR_FANBURST_CLIENT_ID"

    val trending: FanburstTracks
        get() = tracks(get("/tracks/trending"))

    /** Pierwszy user znaleziony po nazwie; NoSuchElementException gdy nie ma żadnego */
    fun findUser(name: String): FanburstUser {
        return Deserialize.json(get("/users/search", "query" to name).body, Array<FanburstUser>::class.java).first()
    }

    fun findTrack(title: String): FanburstTracks {
        return tracks(get("/tracks/search", "query" to title))
    }

    fun getUserTracks(userId: String): FanburstTracks {
        return tracks(get("/users/$userId/tracks"))
    }

    fun getUser(id: String): FanburstUser {
        return Deserialize.json(get("/users/$id").body, FanburstUser::class.java)
    }

    fun getTrack(id: String): FanburstTrack {
        return Deserialize.json(get("/tracks/$id").body, FanburstTrack::class.java)
    }

    private fun get(path: String, vararg params: Pair<String, String>): RestResponse {
        // The spread puts the caller's pairs after client_id, so a pair with the key client_id
        // would replace it.
        return Rest.getResponse("GET", host = host, path = path, params = hashMapOf("client_id" to clientId, *params))
    }

    private fun tracks(r: RestResponse): FanburstTracks {
        // For example, a body [{…},{…}] becomes {"collection": [{…},{…}]}.
        return Deserialize.json("{\"collection\": ${r.body}}", FanburstTracks::class.java)
    }
}
