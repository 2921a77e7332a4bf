/*
 * Outer wrapper holding the LastfmEvents list in events, null by default.
 */
package pl.dranonia.clients.lastfm

class LastfmEventResponse {
    var events: LastfmEvents? = null
}
