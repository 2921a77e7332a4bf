/*
 * Wraps a SoundCloud track as a Playable whose path is the SoundCloud track directory, "?" and the
 * track id. The track model either comes in through a constructor or is fetched with justQuery in
 * obtainModel. convertForeignToRealm, description, mediaPath and the artwork query all read from
 * that model. Rating changes are also sent to SoundCloud as a like or unlike in a background task
 * before the base update runs.
 */
package pl.dranonia.xenoamp.structures

import android.view.Menu

import nl.komponents.kovenant.task

import pl.dranonia.clients.soundcloud.SCTrack
import pl.dranonia.clients.soundcloud.SoundCloud
import pl.dranonia.io.FSsoundCloud
import pl.dranonia.io.XenoFile
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.adapter.AdapterKredenszjali
import pl.dranonia.xenoamp.covers.KwerendaGraficzna

class PlayableSoundCloud(p:XenoFile):Playable<SCTrack>(p) {

    override var model: SCTrack? = null

    /**
     * The model is already known here, so it is set directly and does not have to go through
     * obtainModel.
     */
    constructor(model:SCTrack):this(XenoFile("${FSsoundCloud.FSDIR_SOUNDCLOUD_TENTRY}?${model.id}")){
        this.model=model
    }

    // takes the track id out of an API track url, empty when the url doesn't match
    constructor(scUrl:String):this(XenoFile("${FSsoundCloud.FSDIR_SOUNDCLOUD_TENTRY}?${Regex("https://api.soundcloud.com/tracks/([^#&]+)\\?.*").matchEntire(scUrl)?.groups?.get(1)?.value ?: ""}"))

    val streamUrl:String by LateinitPlayableModel(this) { track: SCTrack? -> track?.stream_url ?: "" }

    val artwork:XenoFile by LateinitPlayableModel(this) { track: SCTrack? -> XenoFile(track?.artwork_url ?:"") }

    override fun convertForeignToRealm(){
        createEmptyRealm(this)

        // This block runs only when a model exists; otherwise the record stays as createEmptyRealm
        // left it. A favourited track maps to 5 stars and any other track to 0.
        model?.apply {
            artist=user?.username ?:""
            albumArtist=user?.username ?:""
            starRating=if (user_favorite) { 5.0f } else { 0.0f }
            genres=genresToArray(genre)
            this@PlayableSoundCloud.title=this@apply.title ?:""
            this@PlayableSoundCloud.duration= this@apply.duration
            sTitle= this@apply.title ?:""
        }
    }

    override fun description(): String = StringBuilder().apply {
        model?.apply {
            append("\n")
            append(description ?:"")

            if (!video_url.isNullOrBlank()){
                append("\n")
                append(video_url)
            }

        }
    }.toString()


    override fun updateStarRating(f: Float) {

        task {
            // Any nonzero rating likes the track and zero unlikes it, and the base update does not
            // wait for this request.
            SoundCloud().setTrackLike(justQuery,(f!=0.0f))
        }

        return super.updateStarRating(f)
    }

    override fun obtainModel() {
        model= SoundCloud().getTrack(justQuery)
    }

    override fun dajTypBazy(): XenoEntry.StorageType{
        AdapterKredenszjali.findLongestMatch(this)?.let {
            if (it.sync) return XenoEntry.StorageType.MAIN
        }
        return XenoEntry.StorageType.NONE
    }

    override fun createXGQ(): KwerendaGraficzna = KwerendaGraficzna.forStream(this,artwork)

    override val mediaPath: String get() {
        // Only an explicit false blocks playback. A null model falls through and yields "" because
        // its stream_url is null. A url "u" becomes "u?oauth_token=" followed by the current
        // token.
        if (model?.streamable == false) return ""
        model?.stream_url.let {url ->
            if (url.isNullOrBlank()) return ""
            return url+"?oauth_token="+ SoundCloud().getToken()
        }
    }

    override fun menuCorrector(menu: Menu) {
        super.menuCorrector(menu)

        menu.removeItem(R.id.showInFolder)
        menu.removeItem(R.id.trackTagEdit)
        menu.removeItem(R.id.menu_find_album)
        menu.removeItem(R.id.menu_find_genre)
    }
}
