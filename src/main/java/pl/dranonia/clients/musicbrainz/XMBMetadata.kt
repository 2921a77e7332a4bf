/*
 * Root of a parsed response: each list or release field stays null unless its key is present, so
 * callers must check whichever one they expect.
 */
package pl.dranonia.clients.musicbrainz

import com.google.gson.annotations.SerializedName

class XMBMetadata {

    @SerializedName("@created")
    internal var created : String = ""

    @SerializedName("artist-list")
    var artistList : XMBArtistList? = null

    @SerializedName("recording-list")
    var recordingList : XMBRecordingList? = null

    var release: XMBRelease? = null

    @SerializedName("release-list")
    var releaseList : XMBReleaseList? = null

}
