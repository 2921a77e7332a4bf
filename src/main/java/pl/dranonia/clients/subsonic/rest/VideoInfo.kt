/*
 * Groups a video's audio tracks, captions and conversions; each list stays null when absent.
 */
package pl.dranonia.clients.subsonic.rest

class VideoInfo {
    var audioTrack:List<AudioTrack>?=null
    var captions:List<Captions>?=null
    var conversion:List<VideoConversion>?=null

}
