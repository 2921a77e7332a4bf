/*
 * Registers a cover plugin under the name Gracenote. Its runQuery returns an empty Vector for
 * every query, so it adds no covers to any search.
 */
package pl.dranonia.xenoamp.covers

import java.util.Vector
import pl.dranonia.clients.fanart.FanartImage
import pl.dranonia.clients.gracenote.GracenoteParser
import pl.dranonia.io.XenoFile

/**
 * Gracenote plugin
 */
class PluginOkladekGracenote : PluginOkladekBazowy() {
	private lateinit var parser: GracenoteParser

	companion object {
		var name = "Gracenote"
	}

	override fun runQuery(q: KwerendaGraficzna): Vector<InternetowaOkladka> {
		return Vector()
	}

	private fun getArtistImages(q: KwerendaGraficzna): Vector<InternetowaOkladka> {
		return Vector()
	}

	private fun getCoverImages(q: KwerendaGraficzna): Vector<InternetowaOkladka> {
		return Vector()
	}

	private fun obrazkiNaIC(gdzie: Vector<InternetowaOkladka>, obr: Array<FanartImage>) {
		for (o in obr) {
			val i = InternetowaOkladka()
			i.source = name
			i.url = XenoFile(o.url)
			i.rating = if (o.likes == 0) 50 else 90 // gracenote images start rated "medium"
			gdzie.add(i)
		}
	}
}
