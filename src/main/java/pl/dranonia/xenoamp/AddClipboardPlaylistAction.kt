/*
 * Wraps appending every entry of a clipboard playlist to the active playlist as a callable
 * returning addAll's result.
 */
package pl.dranonia.xenoamp

import pl.dranonia.xenoamp.adapter.PlaylistIndex
import pl.dranonia.xenoamp.structures.PlaylistAnonymous

class AddClipboardPlaylistAction(val zClipa: PlaylistAnonymous) : () -> Boolean
{
	override fun invoke(): Boolean
	{
		return PlaylistIndex.activePlaylist.addAll(zClipa)
	}
}
