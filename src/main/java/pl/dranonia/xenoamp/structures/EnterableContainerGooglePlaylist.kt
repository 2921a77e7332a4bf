/*
 * Represents a Google Music playlist or one of the fixed Google directories as a container.
 * Default lines come from exact path matches. When the client is authorized, obtainModel finds the
 * playlist whose id equals justQuery among all playlists. setLinesFromModel then takes fl from
 * that playlist.
 */
package pl.dranonia.xenoamp.structures

import pl.dranonia.clients.gmusic.JsonGoogleItem
import pl.dranonia.clients.gmusic.PlayClient
import pl.dranonia.io.FSGoogle
import pl.dranonia.io.XenoFile
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.XenoAmp
import pl.dranonia.xenoamp.covers.KwerendaGraficzna

class EnterableContainerGooglePlaylist : XenoContainer<JsonGoogleItem> {
    override var fl: String = ustawDomyślnąFirst()
    override var sl: String = ustawDomyślnąSecond()
    override var tl = "GMusic"
	override var desc = ""
	override var model: JsonGoogleItem? = null

	constructor(s: XenoFile) : super(s)
	/**
	 * This body runs after the property initialisers, so the given name replaces the path-based
	 * default.
	 */
	constructor(ście: XenoFile, name: String) : this(ście){
		fl = name
		created = true
	}

    override fun createXGQ(): KwerendaGraficzna {
        return KwerendaGraficzna.forContainer(this, null, "icon!playlist", false)
    }

    override fun setLinesFromModel() {
        // With no model, for example when unauthorized, fl falls back to name and replaces any
        // name given to the constructor.
        fl = model?.name ?: name
    }

	override fun obtainModel(){
		if (PlayClient.isAuthorized()) {
			// The first lambda ignores its argument and fetches every playlist. The model stays
			// unchanged when not authorized.
			model = PlayClient.findInResponse({ _: String? -> PlayClient.getAllPlaylists(null) },
					{ it.id == justQuery })
		}
	}

	fun ustawDomyślnąFirst(): String{
		return when (path){
			FSGoogle.dirServiceGoogleRoot -> "Google Music"
			FSGoogle.dirServiceGoogleTracks -> XenoAmp.context.getString(R.string.plAll)
			FSGoogle.dirServiceGooglePlists -> XenoAmp.context.getString(R.string.plIndexDesc)
			else -> name
		}
	}

	fun ustawDomyślnąSecond(): String{
		return when (path){
			FSGoogle.dirServiceGoogleRoot -> XenoAmp.context.getString(R.string.plGoogleDesc)
			else -> XenoAmp.s(R.string.playlist)
		}
	}
}
