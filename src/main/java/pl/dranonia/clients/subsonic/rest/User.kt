/*
 * Holds one user account as read from JSON. Every key except folder comes from a name that starts
 * with "@". The role and scrobbling flags default to false, maxBitRate and folder to null, and
 * text fields to an empty string, so a key missing from the reply leaves that default in place.
 */
package pl.dranonia.clients.subsonic.rest

import com.google.gson.annotations.SerializedName

class User {
    @SerializedName("@adminRole")
    var adminRole:Boolean=false

    @SerializedName("@commentRole")
    var commentRole:Boolean=false

    @SerializedName("@coverArtRole")
    var coverArtRole:Boolean=false

    @SerializedName("@downloadRole")
    var downloadRole:Boolean=false

    /**
     * This is the only field without a SerializedName, so it is read from the plain key folder,
     * with no "@".
     */
    var folder:List<Int>?=null

    @SerializedName("@jukeboxRole")
    var jukeboxRole:Boolean=false

    @SerializedName("@maxBitRate")
    var maxBitRate:Int?=null

    @SerializedName("@playlistRole")
    var playlistRole:Boolean=false

    @SerializedName("@podcastRole")
    var podcastRole:Boolean=false

    @SerializedName("@scrobblingEnabled")
    var scrobblingEnabled:Boolean=false

    @SerializedName("@settingsRole")
    var settingsRole:Boolean=false

    @SerializedName("@shareRole")
    var shareRole:Boolean=false

    @SerializedName("@streamRole")
    var streamRole:Boolean=false

    @SerializedName("@uploadRole")
    var uploadRole:Boolean=false

    @SerializedName("@videoConversionRole")
    var videoConversionRole:Boolean=false

    @SerializedName("@username")
    var username:String=""

    @SerializedName("@email")
    var email:String=""

    @SerializedName("@avatarLastChanged")
    var avatarLastChanged:String=""

}
