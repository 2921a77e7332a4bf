/*
 * One Discogs identifier: its type, value and description text.
 */
package pl.dranonia.clients.discogs

class DiscogsIdentifier {
    var type = ""
    var value = ""
    var description = ""
}
