/*
 * Wraps Spotify Web API calls in one object that holds the client credentials and a shared
 * Oauth2Client. Every request method follows the same path: it builds an Authorization header from
 * authHeader, adds any query parameters, and calls Rest.getResponse against host with a fixed /v1
 * path. The read methods then pass the response body to Deserialize.json with the reply class to
 * fill and return the result. The save and follow methods only send PUT or DELETE and discard the
 * reply. The oauth instance is the only state shared between calls, and it supplies the token for
 * each request.
 */
package pl.dranonia.clients.spotify

import android.graphics.Color
import com.orhanobut.logger.Logger
import java.net.URI
import pl.dranonia.clients.oauth.Oauth2Client
import pl.dranonia.io.FSSpotify
import pl.dranonia.net.Rest
import pl.dranonia.utility.Deserialize

object SpotifyClient
{
  // Passed to the OAuth client as its colour; none of the request methods reads it.
  val color = Color.argb(255,46,189,89)
  const val clientId = "YOUR_SPOTIFY_CLIENT_ID"
  const val clientSecret = "YOUR_SPOTIFY_CLIENT_SECRET"
  const val callback = "xeno://spotify"
  const val host = "api.spotify.com"
  // Page size for getUserPlaylists and getSavedTracks only; the search and browse calls send their
  // own literal "50" and "40", so changing this does not affect them.
  const val limit = 50

  // Built once when the object initialises. The space-separated string lists the scopes requested,
  // passed along with the authorize and token endpoints and the FSSpotify root directory.
  val oauth: Oauth2Client = Oauth2Client("Spotify", SpotifyClient.callback, SpotifyClient.clientId, SpotifyClient.clientSecret, "user-read-private user-follow-modify user-follow-read user-library-read user-library-modify user-top-read playlist-read-private playlist-read-collaborative streaming", URI("https://accounts.spotify.com/authorize"), URI("https://accounts.spotify.com/api/token"), 114, FSSpotify.FSDIR_SPOTIFY_ROOT, SpotifyClient.color)

  // A getter rather than a stored value, so each request calls oauth.obtainAuthCode() afresh
  // instead of reusing a string captured at startup.
  private val authHeader get() = "Bearer ${oauth.obtainAuthCode()}"

  //SEARCH
  fun findTrack(name: String): SpotifyTracksWrapper
  {
    val headers = hashMapOf(Pair("Authorization", authHeader))
    // All four search methods send the same query to /v1/search and differ only in the type
    // parameter and the reply class, so those two must be changed together.
    val params = hashMapOf(Pair("q",name), Pair("type","track"), Pair("limit","50"),Pair("market","from_token"))
    val response = Rest.getResponse("GET", url = host, path = "/v1/search", parameters = params, headers = headers)
    return Deserialize.json(response.body, SpotifyTracksWrapper::class.java)
  }

  fun findAlbum(name: String): SpotifyFindAlbumReply
  {
    val headers = hashMapOf(Pair("Authorization", authHeader))
    val params = hashMapOf(Pair("q",name), Pair("type","album"), Pair("limit","50"),Pair("market","from_token"))
    val response = Rest.getResponse("GET", url = SpotifyClient.host, path = "/v1/search", parameters = params, headers = headers)
    return Deserialize.json(response.body, SpotifyFindAlbumReply::class.java)
  }

  fun findArtist(name: String): SpotifyArtistsWrapper
  {
    val headers = hashMapOf(Pair("Authorization", authHeader))
    val params = hashMapOf(Pair("q",name), Pair("type","artist"), Pair("limit","50"),Pair("market","from_token"))
    val response = Rest.getResponse("GET", url = SpotifyClient.host, path = "/v1/search", parameters = params, headers = headers)
    return Deserialize.json(response.body, SpotifyArtistsWrapper::class.java)
  }

  fun findPlaylist(name: String): SpotifyPlaylistSearchResult
  {
    val headers = hashMapOf(Pair("Authorization", authHeader))
    val params = hashMapOf(Pair("q",name), Pair("type","playlist"), Pair("limit","50"),Pair("market","from_token"))
    val response = Rest.getResponse("GET", url = host, path = "/v1/search", parameters = params, headers = headers)
    return Deserialize.json(response.body, SpotifyPlaylistSearchResult::class.java)
  }
  //END SEARCH


  //ARTIST
  fun getArtistsAlbums(id: String): SpotifyReplyWrapper<SpotifyAlbum>
  {
    val headers = hashMapOf(Pair("Authorization", authHeader))
    val response = Rest.getResponse("GET", url = host, path = "/v1/artists/$id/albums", headers = headers)
    // The declared return type is SpotifyReplyWrapper<SpotifyAlbum>, but the JSON is parsed as
    // SpotifyAlbumWrapper, which must therefore stay a subtype of it for this to compile.
    return Deserialize.json(response.body, SpotifyAlbumWrapper::class.java)
  }

  fun getArtistsTopTracks(id: String): SpotifyArtistTopWrapper
  {
    val headers = hashMapOf(Pair("Authorization", authHeader))
    // Top tracks are always requested for the fixed country "us"; no argument changes this.
    val parameters = hashMapOf(Pair("country","us"))
    val response = Rest.getResponse("GET", url = host, path = "/v1/artists/$id/top-tracks", parameters = parameters, headers = headers)
    return Deserialize.json(response.body, SpotifyArtistTopWrapper::class.java)
  }

  fun getAlbum(id: String?): SpotifyAlbum
  {
    val headers = hashMapOf(Pair("Authorization", authHeader))
    val response = Rest.getResponse("GET", url = host, path = "/v1/albums/$id", headers = headers)
    val album = Deserialize.json(response.body, SpotifyAlbum::class.java)
    // After this loop each track's album field refers to the same object being returned. When
    // tracks or items is absent, the safe calls skip the loop and the album is returned as parsed.
    album.tracks?.items?.forEach{it.album = album} //link each track back to the full album
    return album
  }

  fun getArtist(id: String?): SpotifyArtist
  {
    val headers = hashMapOf(Pair("Authorization", authHeader))
    val response = Rest.getResponse("GET", url = host, path = "/v1/artists/$id", headers = headers)
    return Deserialize.json(response.body, SpotifyArtist::class.java)
  }

  fun getRelatedArtists(id: String?): SpotifyArtistsRelatedWrapper
  {
    val headers = hashMapOf(Pair("Authorization", authHeader))
    val response = Rest.getResponse("GET", url = host, path = "/v1/artists/$id/related-artists", headers = headers)
    return Deserialize.json(response.body, SpotifyArtistsRelatedWrapper::class.java)
  }
  //END ARTIST


  //ALBUM
  fun getAlbumsTracks(id: String): SpotifyTracksWrapper
  {
    val headers = hashMapOf(Pair("Authorization", authHeader))
    val response = Rest.getResponse("GET", url = host, path = "/v1/albums/$id/tracks", headers = headers)
    return Deserialize.json(response.body, SpotifyTracksWrapper::class.java)
  }
  //END ALBUM


  //TRACKS
  fun getTrack(id: String): SpotifyTrack
  {
    val headers = hashMapOf(Pair("Authorization", authHeader))
    val response = Rest.getResponse("GET", url = host, path = "/v1/tracks/$id", headers = headers)
    return Deserialize.json(response.body, SpotifyTrack::class.java)
  }
  //END TRACKS


  fun getFeaturedPlaylist(): SpotifyPlaylistSearchResult
  {
    val headers = hashMapOf(Pair("Authorization", authHeader))
    val response = Rest.getResponse("GET", url = host, path = "/v1/browse/featured-playlists", headers = headers)
    return Deserialize.json(response.body, SpotifyPlaylistSearchResult::class.java)
  }

  fun getNewReleases(): SpotifyAlbumsWrapper
  {
    val headers = hashMapOf(Pair("Authorization", authHeader))
    val response = Rest.getResponse("GET", url = host, path = "/v1/browse/new-releases", headers = headers)
    return Deserialize.json(response.body, SpotifyAlbumsWrapper::class.java)
  }

  fun listCategories(): SpotifyCategoriesReply
  {
    // Categories and category playlists ask for 40 items per call with a literal value that is
    // independent of limit.
    val parameters = hashMapOf(Pair("limit","40"))
    val response = Rest.getResponse("GET", url = SpotifyClient.host, path = "/v1/browse/categories", parameters = parameters, headers = hashMapOf(Pair("Authorization", authHeader)))
    return Deserialize.json(response.body, SpotifyCategoriesReply::class.java)
  }

  fun getCategoryPlaylists(id: String): SpotifyPlaylistsReply
  {
    val response = Rest.getResponse("GET", url = host, path = "/v1/browse/categories/${id}/playlists", parameters = hashMapOf(Pair("limit","40")), headers = hashMapOf(Pair("Authorization", authHeader)))
    return Deserialize.json(response.body, SpotifyPlaylistsReply::class.java)
  }

  //PLAYLISTS
  fun getPlaylist(ownerplaylistid: String): SpotifyPlaylist //owner_id/play_list_id
  {
    // ownerplaylistid is expected as "owner_id/playlist_id". For example, "u1/p1" splits into
    // ["u1","p1"] and gives /v1/users/u1/playlists/p1. An input with no slash yields a single
    // element, so idArray[1] throws.
    val idArray = ownerplaylistid.split("/")
    val headers = hashMapOf(Pair("Authorization", authHeader))
    val response = Rest.getResponse("GET", url = host, path = "/v1/users/${idArray[0]}/playlists/${idArray[1]}", headers = headers)
    return Deserialize.json(response.body, SpotifyPlaylist::class.java)
  }

  fun getPlaylistTracks(ownerplaylistid: String): SpotifyTracksWrapper2 //owner_id/play_list_id
  {
    val idArray = ownerplaylistid.split("/")
    val headers = hashMapOf(Pair("Authorization", authHeader))
    // Splits the id the same way as getPlaylist, but the reply is parsed into
    // SpotifyTracksWrapper2 rather than SpotifyTracksWrapper.
    val response = Rest.getResponse("GET", url = host, path = "/v1/users/${idArray[0]}/playlists/${idArray[1]}/tracks", headers = headers)
    return Deserialize.json(response.body, SpotifyTracksWrapper2::class.java)
  }

  fun getFollowedArtists(): SpotifyArtistsWrapper
  {
    val headers = hashMapOf(Pair("Authorization", authHeader))
    // type=artist selects followed artists; no limit or offset is sent, so only the reply to this
    // single request is parsed.
    val parameters = hashMapOf(Pair("type","artist"))
    val response = Rest.getResponse("GET", url = host, path = "/v1/me/following", parameters = parameters, headers = headers)
    return Deserialize.json(response.body, SpotifyArtistsWrapper::class.java)
  }

  fun getUserPlaylists(offset: Int = 0): SpotifyMyPlaylistsWrapper
  {
    val headers = hashMapOf(Pair("Authorization", authHeader))
    // offset sets where the page starts. For example, getUserPlaylists(100) sends offset=100 and
    // limit=50, asking for items 100 to 149; callers page forward by adding limit to the previous
    // offset.
    val parameters = hashMapOf(Pair("offset",offset.toString()),Pair("limit",limit.toString()))
    val response = Rest.getResponse("GET", url = host, path = "/v1/me/playlists", parameters = parameters, headers = headers)
    // Logs the raw body and status code before parsing, so a request that returns an error body
    // can be seen in the log.
    Logger.d("Spotify my playlists response: ${response.body} status: ${response.statusCode}")
    return Deserialize.json(response.body, SpotifyMyPlaylistsWrapper::class.java)
  }

  fun getSavedTracks(offset: Int = 0): SpotifyMyTracksWrapper
  {
    val headers = hashMapOf(Pair("Authorization", authHeader))
    val parameters = hashMapOf(Pair("offset",offset.toString()),Pair("limit",limit.toString()))
    // Pages like getUserPlaylists: offset 0 asks for the first 50 saved tracks and offset 50 for
    // the next 50.
    val response = Rest.getResponse("GET", url = host, path = "/v1/me/tracks", parameters = parameters, headers = headers)
    return Deserialize.json(response.body, SpotifyMyTracksWrapper::class.java)
  }

  fun getSavedAlbums(): SpotifyMyAlbumWrapper
  {
    val headers = hashMapOf(Pair("Authorization", authHeader))
    // Unlike the saved tracks call, no offset or limit is sent here.
    val response = Rest.getResponse("GET", url = host, path = "/v1/me/albums", headers = headers)
    return Deserialize.json(response.body, SpotifyMyAlbumWrapper::class.java)
  }

  fun saveTrack(id: String, save: Boolean)
  {
    val headers = hashMapOf(Pair("Authorization", authHeader))
    // save picks the verb: true sends PUT and false sends DELETE. The id is written into the path
    // string itself rather than into parameters, and the response is discarded.
    Rest.getResponse(method = if(save) "PUT" else "DELETE", url = host, path = "/v1/me/tracks?ids=$id", headers = headers)
  }

  fun followAlbum(id: String, save: Boolean)
  {
    val headers = hashMapOf(Pair("Authorization", authHeader))
    // Uses the same PUT/DELETE switch as saveTrack, applied to saved albums. The response is
    // ignored, so the caller is never told whether the call succeeded.
    Rest.getResponse(method = if(save) "PUT" else "DELETE", url = host, path = "/v1/me/albums?ids=$id", headers = headers)
  }

  fun followArtist(id: String, save: Boolean)
  {
    val headers = hashMapOf(Pair("Authorization", authHeader))
    // Unlike saveTrack and followAlbum, the ids and type are sent as parameters rather than inside
    // the path string.
    val params = hashMapOf(Pair("type","artist"),Pair("ids",id))
    val response = Rest.getResponse(method = if(save) "PUT" else "DELETE", url = host, path = "/v1/me/following", headers = headers, parameters = params)
    // Only the body and status code are logged; nothing is returned, so the outcome is visible
    // only in the log.
    Logger.d("Wynik:" + response.body + "," + response.statusCode)
  }

  fun followPlaylist(ownerplaylistid: String, save: Boolean) //owner_id/play_list_id
  {
    // Expects "owner_id/playlist_id" like getPlaylist. PUT follows the playlist, DELETE unfollows
    // it, and the reply is discarded.
    val idArray = ownerplaylistid.split("/")
    val headers = hashMapOf(Pair("Authorization", authHeader))
    Rest.getResponse(method = if(save) "PUT" else "DELETE", url = host, path = "/v1/users/${idArray[0]}/playlists/${idArray[1]}/followers", headers = headers)
  }

  //END PLAYLISTS
}
