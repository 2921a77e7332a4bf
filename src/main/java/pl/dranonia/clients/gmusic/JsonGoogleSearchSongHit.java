/*
 * One search hit: hit type, relevance score and the matched track.
 */
package pl.dranonia.clients.gmusic;

public class JsonGoogleSearchSongHit {
    int type;
    float score;
    public JsonGoogleItem track;
}
