/*
 * Top-level service response: kind names the list type, data holds the items, and nextPageToken
 * points to the following page.
 */
package pl.dranonia.clients.gmusic;

import java.util.List;

public class JsonGoogleResponse {

    private String kind;
    private JsonGoogleData data;

    /**
     * kind must be set, or these checks throw NullPointerException.
     */
    public boolean isPlaylistList() {
        return kind.equals("sj#playlistList");
    }

    public boolean isTrackList() {
        return kind.equals("sj#trackList");
    }

    public boolean isPlaylistEntryList() {
        return kind.equals("sj#playlistEntryList");
    }

    /**
     * Returns null, not an empty list, when data or its items are absent.
     */
    public List<JsonGoogleItem> getItems() {
        if (data != null && data.items !=null) {
            return data.items;
        }
        else {
            return null;
        }
    }
    private String nextPageToken;

    @Override
    public String toString() {
        // Dereferences data, so it fails on a response without data.
        return kind+"\n"+data.items;
    }

    public String getNextPageToken() {
        return nextPageToken;
    }
}
