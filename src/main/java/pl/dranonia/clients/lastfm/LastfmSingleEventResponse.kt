/*
 * Gson model for an events response that carries only one event.
 */
package pl.dranonia.clients.lastfm

class LastfmSingleEventResponse {
    var events: LastfmSingleEvents? = null
}
