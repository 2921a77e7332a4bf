/*
 * Mutable track record: nullable text fields start empty, duration zero, flags false, user null.
 */
package pl.dranonia.clients.soundcloud

class SCTrack {
    var id: String = ""
    var title: String? = ""
    var genre: String? = ""
    var stream_url: String? = ""
    var description: String? = ""
    var tag_list: String? = ""
    var duration: Int = 0
    var video_url: String? = ""
    var streamable: Boolean = false
    var download_url: String? = ""
    var downloadable: Boolean = false
    var label_name: String? = ""
    var artwork_url: String? = ""
    var user_favorite: Boolean = false
    var user: SCUser? = null

    /**
     * A null title or description appears as the word null in the result.
     */
    override fun toString(): String {
        return "$title - $description";
    }
}
