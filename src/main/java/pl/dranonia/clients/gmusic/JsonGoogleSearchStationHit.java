/*
 * One station search hit; its item is held in the field named artist.
 */
package pl.dranonia.clients.gmusic;

public class JsonGoogleSearchStationHit {
    int type;
    float score;
    public JsonGoogleItem artist;
}
