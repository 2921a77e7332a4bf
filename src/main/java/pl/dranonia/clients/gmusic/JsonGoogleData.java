/*
 * Wrapper for the item list nested under a response's data field.
 */
package pl.dranonia.clients.gmusic;

import java.util.List;

public class JsonGoogleData {
    List<JsonGoogleItem> items;
}
