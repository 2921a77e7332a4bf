/*
 * Wraps the station list, which stays null when the key is absent.
 */
package pl.dranonia.clients.subsonic.rest

class InternetRadioStations {
    var internetRadioStation: List<InternetRadioStation>? = null
}
