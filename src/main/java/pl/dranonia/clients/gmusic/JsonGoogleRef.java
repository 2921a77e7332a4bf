/*
 * Wraps a single image URL used for album and artist art.
 */
package pl.dranonia.clients.gmusic;

public class JsonGoogleRef {
    public String url;
}
