/*
 * Kinds of image query; the Last.fm and local plugins ignore OTHER.
 */
package pl.dranonia.xenoamp.covers

enum class Typ {
	ALBUM,
	ARTIST,
	OTHER
}
