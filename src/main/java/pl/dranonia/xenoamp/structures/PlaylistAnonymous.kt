/*
 * A playlist with no backing file: saving and aborting do nothing, and it equals only itself by
 * identity.
 */
package pl.dranonia.xenoamp.structures

import pl.dranonia.io.XenoFile

class PlaylistAnonymous : PlaylistFiled(XenoFile()) {

	override fun requestSave() {

	}

	override fun abortCreation() {

	}

	override infix fun equals(p: PlaylistFiled?) = p === this

	override infix fun equals(p: String) = false

	override infix fun equals(p: XenoFile) = false
}
