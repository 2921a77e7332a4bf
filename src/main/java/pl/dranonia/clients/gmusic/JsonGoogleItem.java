/*
 * One record from the music service JSON. The same shape serves for playlists, tracks, playlist
 * entries, albums and artists in search hits, and kind tells which. Fields a given kind does not
 * carry stay at their defaults. Art references are lists of URL wrappers, and toString joins kind,
 * id, title and name for logging.
 */
package pl.dranonia.clients.gmusic;

import java.util.List;

import pl.dranonia.xenoamp.helper.XenoUtility;

public class JsonGoogleItem {

    public String kind;

    public String type;

    /**
     * Private; read through getId or getNidOrId.
     */
    private String id;
    public String name;

    public String ownerName;
    public String ownerProfilePhotoUrl;

    public String clientId;
    public boolean deleted;

    public String shareToken;

    public long creationTimestamp;
    public long lastModifiedTimestamp;
    public long recentTimestamp;

    public int source;

    public String absolutePosition;

    public String trackId;
    public String playlistId;

    public String storeId;

    public String albumId;
    public String title;
    public String album;

    public String artist;

    public List<String> artistId;
    public String albumArtist;
    public long durationMillis;
    public String genre;
    public int year;
    public int rating;
    public int trackNumber;
    public int totalTrackCount;
    public int discNumber;
    public int totalDiscCount;
    public List<JsonGoogleRef> albumArtRef;
    public int trackType;
    public int playCount;
    public long estimatedSize;
    /**
     * Private and reachable only as the second fallback of getNidOrId.
     */
    private String nid;
    public boolean accessControlled;

    public List<JsonGoogleRef> artistArtRef;

    @Override
    public String toString() {
        return kind+":"+getId()+" "+title+" "+name;
    }

    public String getId() {
        return id;
    }

    // pierwszy niepusty identyfikator: id, potem nid, potem storeId
    public String getNidOrId() {
        if (!XenoUtility.isEmpty(id)) {
            return id;
        }
        else if (!XenoUtility.isEmpty(nid)) {
            return nid;
        }
        else if (!XenoUtility.isEmpty(storeId)) {
            return storeId;
        }
        else {
            // Callers must handle null when all three identifiers are empty.
            return null;
        }
    }

}
