/*
 * Gson model of the top-level index: two attributes plus three nested lists.
 */
package pl.dranonia.clients.subsonic.rest

import com.google.gson.annotations.SerializedName

class Indexes {

    @SerializedName("@lastModified")
    var lastModified: Long = 0

    @SerializedName("@ignoredArticles")
    var ignoredArticles: String = ""

    /**
     * Each list stays null when its key is absent, so callers must check each one separately.
     */
    var shortcut: List<Artist>? = null
    var index: List<Index>? = null
    var child: List<Child>? = null
}
