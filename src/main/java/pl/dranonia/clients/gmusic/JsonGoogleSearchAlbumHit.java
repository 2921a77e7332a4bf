/*
 * One search hit: hit type, relevance score and the matched album.
 */
package pl.dranonia.clients.gmusic;

public class JsonGoogleSearchAlbumHit {
    int type;
    float score;
    public JsonGoogleItem album;
}
