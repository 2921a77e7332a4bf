package pl.dranonia.xenoamp.covers

import java.util.Vector

/**
 * Base of all cover plugins
 */
abstract class PluginOkladekBazowy {
	/**
	 * Each plugin declares its own companion name, which shadows this one.
	 */
	companion object {
		var name = "NO PLUGIN"
	}

	/**
	 * Main query function, for handling requests for any Media Type
	 */
	abstract fun runQuery(q: KwerendaGraficzna): Vector<InternetowaOkladka>
}
