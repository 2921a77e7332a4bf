/*
 * Gson-mapped mix set response: identity and path strings, plus an optional list of mixes and its
 * paging data.
 */
package pl.dranonia.clients.eighttracks

import com.google.gson.annotations.SerializedName

/**
 * Mix set response
 */
class EightTrackMixSet {
     @SerializedName("smart_id") internal var smartId: String = ""
     @SerializedName("smart_type") internal var smartType: String = ""
     internal var path: String = ""
     internal var name: String = ""
     @SerializedName("web_path") internal var webPath: String = ""
     /**
      * Stays null unless the JSON carries a mixes field.
      */
     internal var mixes: List<EightTrackMix>? = null
     internal var pagination: EightTracksPagination? = null
}
