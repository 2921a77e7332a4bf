/*
 * Gson model for a Last.fm location: a geographic point read from the "geo:point" key, plus
 * street, city, country and postal code.
 */
package pl.dranonia.clients.lastfm

import com.google.gson.annotations.SerializedName

class LastfmLocation {
    @SerializedName("geo:point")
    var geopoint: LastfmCoords? = null
    var city = ""
    var country = ""
    var street = ""
    var postalcode = ""
}
