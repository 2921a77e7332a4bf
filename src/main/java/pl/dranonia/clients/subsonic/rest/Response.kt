/*
 * Holds one parsed server reply as Gson fills it: the "@status" and "@version" keys become
 * strings, and each other top-level key lands in the nullable field of the same name. Keys missing
 * from the JSON leave a field at its initializer, so status and version read as empty strings and
 * every payload field reads as null.
 */
package pl.dranonia.clients.subsonic.rest

import com.google.gson.annotations.SerializedName

class Response {
  @SerializedName("@status")
  var status: String = ""
  @SerializedName("@version")
  var version: String = ""
  /**
   * Null unless the reply carries an error object.
   */
  var error: Error? = null
  var license: License? = null
  var musicFolders: MusicFolders? = null
  var indexes: Indexes? = null
  var directory: Directory? = null
  var genres: Genres? = null
  var artists: ArtistsID3? = null
  var artist: ArtistWithAlbumsID3? = null
  var album: AlbumWithSongsID3? = null
  var song: Child? = null
  var videos: Videos? = null
  var videoInfo: VideoInfo? = null
  var nowPlaying: NowPlaying? = null
  var searchResult: SearchResult? = null
  var searchResult2: SearchResult2? = null
  var searchResult3: SearchResult3? = null
  var playlists: Playlists? = null
  var playlist: PlaylistWithSongs? = null
  var jukeboxStatus: JukeboxStatus? = null
  var jukeboxPlaylist: JukeboxPlaylist? = null
  var internetRadioStations: InternetRadioStations? = null
  var user: User? = null
  var users: Users? = null
  var chatMessages: ChatMessages? = null
  var albumList: AlbumList? = null
  var albumList2: AlbumList2? = null
  /**
   * randomSongs and songsByGenre share the Songs type and differ only in their JSON key.
   */
  var randomSongs: Songs? = null
  var songsByGenre: Songs? = null
  var shares: Shares? = null
  var bookmarks: Bookmarks? = null
  var playQueue: PlayQueue? = null
  var topSongs: TopSongs? = null
  var starred: Starred? = null
  var starred2: Starred2? = null
  var lyrics: Lyrics? = null
  var podcasts: Podcasts? = null
  var newestPodcasts: NewestPodcasts? = null
  var similarSongs: SimilarSongs? = null
  var similarSongs2: SimilarSongs2? = null
  var artistInfo: ArtistInfo? = null
  var artistInfo2: ArtistInfo2? = null
  var albumInfo: AlbumInfo? = null
}
