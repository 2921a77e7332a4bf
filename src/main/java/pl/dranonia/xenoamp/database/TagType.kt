/*
 * Enumerates the kinds of tag a value can come from, with NONE for none.
 */
package pl.dranonia.xenoamp.database

enum class TagType {
	ALBUM, ARTIST, ALBARTIST, GENRE, YEAR, TITLE, NONE
}
