/*
 * Gson target for one share: its "@"-prefixed keys fill the scalar fields, and entry lists the
 * shared items.
 */
package pl.dranonia.clients.subsonic.rest

import com.google.gson.annotations.SerializedName

class Share {
  @SerializedName("@id")
  var id: String = ""
  @SerializedName("@url")
  var url: String = ""
  @SerializedName("@description")
  var description: String = ""
  @SerializedName("@username")
  var username: String = ""
  /**
   * Dates stay as the raw strings from the JSON; nothing here parses them.
   */
  @SerializedName("@created")
  var created: String = ""
  @SerializedName("@expires")
  var expires: String = ""
  @SerializedName("@lastVisited")
  var lastVisited: String = ""
  @SerializedName("@visitCount")
  var visitCount: Int = 0
  var entry: List<Child>? = null
}
