/*
 * Latitude and longitude read from the geo:lat and geo:long keys as floats.
 */
package pl.dranonia.clients.lastfm

import com.google.gson.annotations.SerializedName

class LastfmCoords {
    @SerializedName("geo:lat")
    internal var geolat = 0.0f
    @SerializedName("geo:long")
    internal var geolong = 0.0f
}
