/*
 * One Discogs image: height, width, type and its uri and uri150 addresses.
 */
package pl.dranonia.clients.discogs

class DiscogsImage {
    var height = 0
    var width = 0
    var uri = ""
    var resource_url = ""
    var type = ""
    var uri150 = ""
}
