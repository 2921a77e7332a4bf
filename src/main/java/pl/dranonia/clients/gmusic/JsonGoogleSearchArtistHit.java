/*
 * One search hit: hit type, relevance score and the matched artist.
 */
package pl.dranonia.clients.gmusic;

public class JsonGoogleSearchArtistHit {
    int type;
    float score;
    public JsonGoogleItem artist;
}
