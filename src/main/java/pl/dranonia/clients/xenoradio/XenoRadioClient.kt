/*
 * Queries a station directory over plain HTTP at stations-api.example and decodes each JSON reply
 * into a typed wrapper. Every method builds a fresh query map with transform set to "1" and, where
 * it narrows results, a filter of the form column,operator,value. It then sends a GET through
 * Rest.getResponse and passes the response body to Deserialize.json. The object keeps no state
 * between calls, so calls can come in any order. The class given to decoding must match the path:
 * /full replies go to XenoStations, /station replies go to XenoStationsId, and each of the four
 * list paths has its own reply class.
 */
package pl.dranonia.clients.xenoradio

import pl.dranonia.net.Rest
import pl.dranonia.net.RestResponse
import pl.dranonia.utility.Deserialize

object XenoRadioClient {

    /**
     * The four list lookups send only transform=1 with no filter, so nothing narrows what comes
     * back.
     */
    fun getCities (): XenoCityReply {
        val q=HashMap<String,String>()
        q["transform"]="1"
        val response: RestResponse =Rest.getResponse ("GET","http","stations-api.example","/api.php/city",q)
        return Deserialize.json(response.body, XenoCityReply::class.java)
    }

    fun getCountries (): XenoCountryReply {
        val q=HashMap<String,String>()
        q["transform"]="1"
        val response: RestResponse =Rest.getResponse ("GET","http","stations-api.example","/api.php/country",q)
        return Deserialize.json(response.body, XenoCountryReply::class.java)
    }

    fun getLanguages (): XenoLanguageReply {
        val q=HashMap<String,String>()
        q["transform"]="1"
        val response: RestResponse =Rest.getResponse ("GET","http","stations-api.example","/api.php/language",q)
        return Deserialize.json(response.body, XenoLanguageReply::class.java)
    }

    fun getTags (): XenoTagReply {
        val q=HashMap<String,String>()
        q["transform"]="1"
        val response: RestResponse =Rest.getResponse ("GET","http","stations-api.example","/api.php/tag",q)
        return Deserialize.json(response.body, XenoTagReply::class.java)
    }

    /**
     * Matches id with eq, yet the reply is still a list in XenoStations.full, so the caller must
     * pick the entry out of it.
     */
    fun getStationById (id: String): XenoStations {
        val q=HashMap<String,String>()
        q["filter"]="id,eq,$id"
        q["transform"]="1"

        val response: RestResponse =Rest.getResponse ("GET","http","stations-api.example","/api.php/full",q)
        return Deserialize.json(response.body, XenoStations::class.java)
    }

    fun findStationByName (name: String): XenoStations {
        val q=HashMap<String,String>()
        // Name and tag searches use the cs operator where the other filters use eq; the value goes
        // into the filter text exactly as given.
        q["filter"]="name,cs,$name"
        q["transform"]="1"

        val response: RestResponse =Rest.getResponse ("GET","http","stations-api.example","/api.php/full",q)
        return Deserialize.json(response.body, XenoStations::class.java)
    }

    /**
     * Uses the same filter as findStationByLanguage but sends it to /station, so the result is
     * read from XenoStationsId.station instead of XenoStations.full.
     */
    fun findStationByLanguageId (language: String): XenoStationsId {
        val q=HashMap<String,String>()
        q["filter"]="language,eq,$language"
        q["transform"]="1"

        val response: RestResponse =Rest.getResponse ("GET","http","stations-api.example","/api.php/station",q)
        return Deserialize.json(response.body, XenoStationsId::class.java)
    }

    fun findStationByCountryId (country: String): XenoStationsId {
        val q=HashMap<String,String>()
        q["filter"]="country,eq,$country"
        q["transform"]="1"

        val response: RestResponse =Rest.getResponse ("GET","http","stations-api.example","/api.php/station",q)
        return Deserialize.json(response.body, XenoStationsId::class.java)
    }

    fun findStationByCityId (city: String): XenoStationsId {
        val q=HashMap<String,String>()
        q["filter"]="city,eq,$city"
        q["transform"]="1"

        val response: RestResponse =Rest.getResponse ("GET","http","stations-api.example","/api.php/station",q)
        return Deserialize.json(response.body, XenoStationsId::class.java)
    }

    fun findStationByLanguage (language: String): XenoStations {
        val q=HashMap<String,String>()
        q["filter"]="language,eq,$language"
        q["transform"]="1"

        val response: RestResponse =Rest.getResponse ("GET","http","stations-api.example","/api.php/full",q)
        return Deserialize.json(response.body, XenoStations::class.java)
    }

    fun findStationByCountry (country: String): XenoStations {
        val q=HashMap<String,String>()
        q["filter"]="country,eq,$country"
        q["transform"]="1"

        val response: RestResponse =Rest.getResponse ("GET","http","stations-api.example","/api.php/full",q)
        return Deserialize.json(response.body, XenoStations::class.java)
    }

    fun findStationByCity (city: String): XenoStations {
        val q=HashMap<String,String>()
        // For city "12" the query is filter=city,eq,12 plus transform=1, sent to /api.php/full.
        q["filter"]="city,eq,$city"
        q["transform"]="1"

        val response: RestResponse =Rest.getResponse ("GET","http","stations-api.example","/api.php/full",q)
        return Deserialize.json(response.body, XenoStations::class.java)
    }

    fun findStationByTag (tag: String): XenoStations {
        val q=HashMap<String,String>()
        // Filters on the tags column, which XenoStation holds as one String.
        q["filter"]="tags,cs,$tag"
        q["transform"]="1"

        val response: RestResponse =Rest.getResponse ("GET","http","stations-api.example","/api.php/full",q)
        return Deserialize.json(response.body, XenoStations::class.java)
    }


}
