/*
 * Gson reads the bookmark attributes from @-prefixed keys, while the unannotated entry field uses
 * its own name.
 */
package pl.dranonia.clients.subsonic.rest

import com.google.gson.annotations.SerializedName

/**
 * Represents a bookmark.
 */
class Bookmark {
    @SerializedName("@position")
    var position: Long = 0

    @SerializedName("@username")
    var username = ""

    @SerializedName("@comment")
    var comment = ""

    @SerializedName("@created")
    var created = ""

    @SerializedName("@changed")
    var changed = ""
    /**
     * Stays null when the data carries no entry.
     */
    var entry: Child? = null
}
