/*
 * One release with its identity, status, date, country, codes and nested credits, labels, media,
 * events, group and cover-art flags. Every scalar defaults to an empty string, and each nested
 * part stays null unless its key is present.
 */
package pl.dranonia.clients.musicbrainz

import com.google.gson.annotations.SerializedName

class XMBRelease {

    @SerializedName("@id")
    var id = ""
    @SerializedName("@ns2:score")
    var score = ""

    var title = ""
    var status = ""
    var quality = ""
    var date = ""
    var country = ""
    var barcode = ""
    var asin = ""

    @SerializedName("artist-credit")
    var artistCreditList: XMBNameCreditList? = null

    @SerializedName("cover-art-archive")
    var coverArtArchive: XMBCoverArtArchive? = null

    @SerializedName("label-info-list")
    var labelInfoList: XMBLabelInfoList? = null

    @SerializedName("medium-list")
    var mediumList: XMBMediumList? = null

    @SerializedName("release-event-list")
    var releaseEventList: XMBReleaseEventList? = null

    @SerializedName("release-group")
    var releaseGroup: XMBReleaseGroup? = null


    override fun toString(): String {
        return "$title $status $artistCreditList $releaseGroup $coverArtArchive"
    }

}
