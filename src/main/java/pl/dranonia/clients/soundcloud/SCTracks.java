/*
 * Holds the list of SCTrack objects in one public field, tracks.
 */
package pl.dranonia.clients.soundcloud;

import java.util.List;

public class SCTracks {
    public List<SCTrack> tracks;
}
