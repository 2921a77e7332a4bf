/*
 * Generic paging envelope; items may be null, while next and previous default to empty strings.
 */
package pl.dranonia.clients.spotify

open class SpotifyReplyWrapper<T> {
    val href: String = ""
    val items: List<T>? = null
    val limit: Int = 0
    val next: String = ""
    val offset: Int = 0
    val previous: String = ""
    val total: Int = 0
}
