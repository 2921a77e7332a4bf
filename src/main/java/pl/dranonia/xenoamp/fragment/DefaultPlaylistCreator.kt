/*
 * Each call supplies a new Playlist named "nic" as the default PlaylistFiled.
 */
package pl.dranonia.xenoamp.fragment

import pl.dranonia.xenoamp.structures.Playlist
import pl.dranonia.xenoamp.structures.PlaylistFiled

internal object DefaultPlaylistCreator : () -> PlaylistFiled{

    override fun invoke(): PlaylistFiled = Playlist("nic")

}
