/*
 * Gson model of a directory: its own attributes come from "@"-prefixed keys, and its entries come
 * from the nested list.
 */
package pl.dranonia.clients.subsonic.rest

import com.google.gson.annotations.SerializedName

class Directory {
    @SerializedName("@id")
    var id: String = ""

    @SerializedName("@parent")
    var parent: String = ""

    @SerializedName("@name")
    var name: String = ""

    @SerializedName("@starred")
    var starred: String = ""

    @SerializedName("@userRating")
    var userRating: Int = 0

    @SerializedName("@averageRating")
    var averageRating: Float = 0f

    @SerializedName("@playCount")
    var playCount: Long = 0

    /**
     * There is no "@" here because this is a nested array, not an attribute. It is null, not
     * empty, when the key is missing.
     */
    var child: List<Child>? = null
}
