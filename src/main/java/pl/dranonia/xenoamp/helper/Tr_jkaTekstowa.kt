/*
 * Groups three Text items holding a track's title, album and artist.
 */
package pl.dranonia.xenoamp.helper

import su.levenetc.android.textsurface.Text

data class TrójkaTekstowa(
	val title: Text, val album: Text, val artist: Text)
