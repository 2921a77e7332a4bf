/*
 * Tests how ZrodelkoDanych reads tracks saved with `save()`. Every test starts from an empty
 * library. Tracks are built in memory with `utwór` and saved, then queried by tag under a path
 * prefix. The queries give sheet rows (distinct values of one tag), columns for one row's value,
 * and matching tracks. The first test also shows that edits to a saved object only reach the
 * queries after `save()` is called again.
 */
package pl.dranonia.xenoamp.database

import io.realm.RealmList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pl.dranonia.android.save
import pl.dranonia.xenoamp.Biblioteka

@RunWith(RobolectricTestRunner::class)
class ZrodelkoDanychTest {

    @Before
    fun pustaBaza() = Biblioteka.pusta()

    /**
     * Gives artists the id "a:"+name and album artists "b:"+name. The album id is the title plus
     * the track's folder, e.g. "Płyta" + "/music/a" for "/music/a/x.mp3". A null album artist
     * gives an empty list.
     */
    private fun utwór(path: String, tytuł: String, artysta: String, album: String, albArt: String?, rok: Int, vararg gatunki: String) =
        RTrack(path = path, title = tytuł, artist = RealmList(RArtist("a:$artysta", artysta)),
            album = RAlbum(album + path.substringBeforeLast('/'), album, artist = if (albArt == null) RealmList() else RealmList(RArtist("b:$albArt", albArt)), year = rok),
            genres = RealmList(*gatunki.map { RGenre(it) }.toTypedArray()))

    // a track saved by RealmModel.save() is what ZrodelkoDanych finds; later local changes are not stored
    @Test
    fun zapisanyUtwórWidzianyPrzezZapytania() {
        val t = utwór("/music/a/x.mp3", "X", "Artysta", "Płyta", "Zespół", 1999, "Rock")
        t.save()

        assertTrue(ZrodelkoDanych.exists("/music/a/x.mp3"))
        assertFalse(ZrodelkoDanych.exists("/music/a/y.mp3"))
        // The last argument is a path prefix; "/music" covers "/music/a/x.mp3", while "/inne"
        // below covers nothing.
        assertEquals(listOf("Artysta"), ZrodelkoDanych.rowsCursor(TagType.ARTIST, "/music"))
        assertEquals(listOf("Zespół"), ZrodelkoDanych.rowsCursor(TagType.ALBARTIST, "/music"))
        assertEquals(listOf("Rock"), ZrodelkoDanych.rowsCursor(TagType.GENRE, "/music"))
        assertEquals(listOf("1999"), ZrodelkoDanych.rowsCursor(TagType.YEAR, "/music"))
        // The albums of tracks whose ARTIST is "Artysta".
        assertEquals(listOf("Płyta"), ZrodelkoDanych.columnCursorForRow(TagType.ALBUM, TagType.ARTIST, "Artysta", "/music"))
        assertEquals(emptyList<String>(), ZrodelkoDanych.rowsCursor(TagType.ARTIST, "/inne"))

        t.album!!.title = "Zmieniona"
        t.artist!![0].name = "Ktoś"
        // The object was changed but not saved again, so the query still finds the old album under
        // the old artist name.
        assertEquals(listOf("Płyta"), ZrodelkoDanych.columnCursorForRow(TagType.ALBUM, TagType.ARTIST, "Artysta", "/music"))
        t.save()
        // After the second save, the new album title is found under the new artist name "Ktoś".
        assertEquals(listOf("Zmieniona"), ZrodelkoDanych.columnCursorForRow(TagType.ALBUM, TagType.ARTIST, "Ktoś", "/music"))
    }

    // sheet rows: distinct, blank dropped, sorted ignoring case; years without a year left out; columns per row
    @Test
    fun rzędyIKolumnyArkusza() {
        utwór("/m/1.mp3", "a", "beta", "Z", "Beta", 2001, "Pop", "Rock").save()
        utwór("/m/2.mp3", "b", "Alfa", "Y", "alfa", 0, "Rock").save()
        // Track 3 has a blank artist and album artist and no genre; track 2 has year 0.
        utwór("/m/3.mp3", "c", "", "X", "", 1999).save()
        utwór("/m/4.mp3", "d", "Alfa", "W", "alfa", 1999, "Jazz").save()

        // "Alfa" comes from two tracks but is listed once, and "Alfa" sorts before "beta" only
        // because case is ignored. Track 3's blank artist is not a row.
        assertEquals(listOf("Alfa", "beta"), ZrodelkoDanych.rowsCursor(TagType.ARTIST, "/m"))
        assertEquals(listOf("Jazz", "Pop", "Rock"), ZrodelkoDanych.rowsCursor(TagType.GENRE, "/m"))
        // Year 0 of track 2 gives no row.
        assertEquals(listOf("1999", "2001"), ZrodelkoDanych.rowsCursor(TagType.YEAR, "/m"))
        assertEquals(listOf("W", "X", "Y", "Z"), ZrodelkoDanych.rowsCursor(TagType.ALBUM, "/m"))
        // Tracks 2 and 4 have artist "Alfa"; their albums are Y and W, sorted.
        assertEquals(listOf("W", "Y"), ZrodelkoDanych.columnCursorForRow(TagType.ALBUM, TagType.ARTIST, "Alfa", "/m"))
        // Only track 1 has album artist "Beta"; its two genres are the columns.
        assertEquals(listOf("Pop", "Rock"), ZrodelkoDanych.columnCursorForRow(TagType.GENRE, TagType.ALBARTIST, "Beta", "/m"))
        // Tracks 3 and 4 are from 1999, so their albums X and W come back sorted as W, X.
        assertEquals(listOf("W", "X"), ZrodelkoDanych.columnCursorForRow(TagType.ALBUM, TagType.YEAR, "1999", "/m"))
        // Sorted before comparing, so the test does not depend on the order the query returns
        // tracks in.
        assertEquals(listOf("/m/1.mp3", "/m/2.mp3"), ZrodelkoDanych.queryTracksOneTag(TagType.GENRE, "Rock", "/m").map { it.path }.sorted())
        // Only track 4 has both artist "Alfa" and year 1999; track 2 matches the artist but has
        // year 0.
        assertEquals(listOf("/m/4.mp3"), ZrodelkoDanych.queryTracksTwoTags(TagType.ARTIST, "Alfa", TagType.YEAR, "1999", "").map { it.path })
    }
}
