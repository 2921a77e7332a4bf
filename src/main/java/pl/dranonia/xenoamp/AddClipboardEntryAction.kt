/*
 * Wraps appending one entry to the active playlist as a callable returning add's result.
 */
package pl.dranonia.xenoamp

import pl.dranonia.xenoamp.adapter.PlaylistIndex
import pl.dranonia.xenoamp.structures.XenoEntry

class AddClipboardEntryAction(val entry: XenoEntry) : () -> Boolean
{
	override fun invoke(): Boolean
	{
		 return PlaylistIndex.activePlaylist.add(entry)
	}
}
