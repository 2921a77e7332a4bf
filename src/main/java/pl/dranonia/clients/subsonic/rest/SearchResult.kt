/*
 * Gson target for a search reply with "@offset" and "@totalHits" counts plus the matched entries.
 */
package pl.dranonia.clients.subsonic.rest

import com.google.gson.annotations.SerializedName

class SearchResult {
  @SerializedName("@offset")
  var offset: Int = 0
  @SerializedName("@totalHits")
  var totalHits: Int = 0
  var match: List<Child>? = null
}
