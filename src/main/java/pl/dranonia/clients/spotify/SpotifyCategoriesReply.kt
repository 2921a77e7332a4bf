/*
 * Holds the categories page under categories; public, writable and null by default.
 */
package pl.dranonia.clients.spotify

class SpotifyCategoriesReply {
    var categories : SpotifyCategories? = null
}
