/*
 * Gson model of one listing entry, which is either a directory or a media file according to isDir.
 * Every field is read from an "@"-prefixed key. Instances appear in Directory.child, Indexes.child
 * and JukeboxPlaylist.entry. When a key is absent, the field keeps its initial value: an empty
 * string, 0, 0f or false. As a result, a missing value cannot be told apart from a real zero,
 * false or empty one, so callers should not treat, for example, track 0 as a real track number.
 */
package pl.dranonia.clients.subsonic.rest

import com.google.gson.annotations.SerializedName

open class Child {
    @SerializedName("@id")
    var id: String = ""

    @SerializedName("@parent")
    var parent: String = ""

    @SerializedName("@isDir")
    var isDir: Boolean = false

    @SerializedName("@title")
    var title: String = ""

    @SerializedName("@album")
    var album: String = ""

    @SerializedName("@artist")
    var artist: String = ""

    @SerializedName("@track")
    var track: Int = 0

    @SerializedName("@year")
    var year: Int = 0

    @SerializedName("@genre")
    var genre: String = ""

    @SerializedName("@coverArt")
    var coverArt: String = ""

    /**
     * Size is a Long, so values above Int.MAX_VALUE (about 2.1 billion) still fit.
     */
    @SerializedName("@size")
    var size: Long = 0

    @SerializedName("@contentType")
    var contentType: String = ""

    @SerializedName("@suffix")
    var suffix: String = ""

    @SerializedName("@transcodedContentType")
    var transcodedContentType: String = ""

    @SerializedName("@transcodedSuffix")
    var transcodedSuffix: String = ""

    @SerializedName("@duration")
    var duration: Int = 0

    @SerializedName("@bitRate")
    var bitRate: Int = 0

    @SerializedName("@path")
    var path: String = ""

    @SerializedName("@isVideo")
    var isVideo: Boolean = false

    @SerializedName("@userRating")
    var userRating: Int = 0

    @SerializedName("@averageRating")
    var averageRating: Float = 0f

    @SerializedName("@playCount")
    var playCount: Long = 0

    @SerializedName("@discNumber")
    var discNumber: Int = 0

    /**
     * Kept as raw text; nothing in this class parses it.
     */
    @SerializedName("@created")
    var created: String = ""

    /**
     * Also raw text, so checking whether an entry is starred means testing this string rather than
     * reading a Boolean.
     */
    @SerializedName("@starred")
    var starred: String = ""

    @SerializedName("@albumId")
    var albumId: String = ""

    @SerializedName("@artistId")
    var artistId: String = ""

    @SerializedName("@type")
    var type: String = ""

    @SerializedName("@bookmarkPosition")
    var bookmarkPosition: Long = 0

    @SerializedName("@originalWidth")
    var originalWidth: Int = 0

    @SerializedName("@originalHeight")
    var originalHeight: Int = 0
}
