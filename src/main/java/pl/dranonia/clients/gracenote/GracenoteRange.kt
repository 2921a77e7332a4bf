/*
 * Maps a RANGE element's COUNT, START and END values, all kept as strings.
 */
package pl.dranonia.clients.gracenote

import com.google.gson.annotations.SerializedName

class GracenoteRange {
    @SerializedName("COUNT")
    var count = ""
    @SerializedName("START")
    var start = ""
    @SerializedName("END")
    var end = ""
}
