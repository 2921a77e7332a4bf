/*
 * One playlist search hit; its item is held in the field named artist.
 */
package pl.dranonia.clients.gmusic;

public class JsonGoogleSearchPlaylistHit {
    int type;
    float score;
    public JsonGoogleItem artist;
}
