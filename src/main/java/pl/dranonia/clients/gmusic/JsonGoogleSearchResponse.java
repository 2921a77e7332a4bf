/*
 * Search results grouped by category (albums, playlists, artists, songs, stations), each held as a
 * list of its own hit type.
 */
package pl.dranonia.clients.gmusic;

import java.util.List;

public class JsonGoogleSearchResponse {

    public List<JsonGoogleSearchAlbumHit> album_hits;
    public List<JsonGoogleSearchPlaylistHit> playlist_hits;
    public List<JsonGoogleSearchArtistHit> artist_hits;
    public List<JsonGoogleSearchSongHit> song_hits;
    public List<JsonGoogleSearchStationHit> station_hits;
}
