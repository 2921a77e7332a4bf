/*
 * Provides a tag editor screen for one Playable, backed by form fields, autocomplete lists of
 * existing album and artist names, and a TagView of genres. Values move from the Playable into the
 * form in wpiszWartościDoFormularza on each onResume and on each EventPodaniaOUpdateTagow. They
 * move back from the form in zapiszTagi on onPause, but only after an edit has set changed. In
 * multi mode, edits are also posted as EventZmianyTagow and nothing is written to Realm.
 * onCreateView must run before onResume, because it binds every lateinit view and builds the
 * watchers.
 */
package pl.dranonia.xenoamp.fragment

import android.database.Cursor
import android.os.Bundle
import android.support.v4.app.Fragment
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.RatingBar

import com.orhanobut.logger.Logger

import cuneyt.example.com.tagview.Tag.OnTagDeleteListener
import cuneyt.example.com.tagview.Tag.Tag
import cuneyt.example.com.tagview.Tag.TagView

import de.greenrobot.event.EventBus

import pl.dranonia.android.RealmCursor
import pl.dranonia.android.find
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.adapter.MyCursorAdapter
import pl.dranonia.xenoamp.database.RAlbum
import pl.dranonia.xenoamp.database.RArtist
import pl.dranonia.xenoamp.database.RGenre
import pl.dranonia.xenoamp.event.EventPodaniaOUpdateTagow
import pl.dranonia.xenoamp.event.EventZmianyTagow
import pl.dranonia.xenoamp.helper.XenoUtility
import pl.dranonia.xenoamp.structures.Entry
import pl.dranonia.xenoamp.structures.Playable

/**
 * Registers with EventBus only between onResume and onPause, so tag refresh events are handled
 * only while the fragment is resumed.
 */
class TagPageFragment : Fragment() {
    /**
     * Set by newInstance, or rebuilt in onCreateView from the path saved in onSaveInstanceState.
     */
    lateinit var playable : Playable<*>
    /**
     * When true, edits are posted as EventZmianyTagow and zapiszTagi does not write to Realm.
     */
    private var multi = false

    /**
     * Each watcher is kept in a field so the same instance can be detached and reattached around
     * every form fill.
     */
    var tytulCl : TextWatcher? = null
    var albumCl : TextWatcher? = null
    var aartistCl : TextWatcher? = null
    var yearCl : TextWatcher? = null
    var genreCl : TextWatcher? = null
    var trackCl : TextWatcher? = null
    var diskCl : TextWatcher? = null
    var stytulCl : TextWatcher? = null
    var salbumCl : TextWatcher? = null
    var saartistCl : TextWatcher? = null
    var sartistCl : TextWatcher? = null
    private var albumArtistCl : TextWatcher? = null

    lateinit var tytul : EditText
    lateinit var album : AutoCompleteTextView
    lateinit var albumArtist : AutoCompleteTextView
    lateinit var artist : AutoCompleteTextView
    lateinit var year : EditText
    lateinit var genre : AutoCompleteTextView
    lateinit var tagView: TagView
    lateinit var track : EditText
    lateinit var disk : EditText
    lateinit var rating : RatingBar

    lateinit var stytul : EditText
    lateinit var salbum : AutoCompleteTextView
    lateinit var salbumArtist : AutoCompleteTextView
    lateinit var sartist : AutoCompleteTextView

    /**
     * These back the autocomplete adapters and live until onDestroy.
     */
    var albumCursor : Cursor? = null
    var artistCursor : Cursor? = null
    var sortArtistCursor : Cursor? = null
    var sortAlbumCursor : Cursor? = null
    /**
     * Gates zapiszTagi and is set by any watcher or user rating change. Nothing shown here resets
     * it to false.
     */
    private var changed = false

    companion object {
        /**
         * Sets fields directly, not through arguments, so after the fragment is recreated only the
         * values in onSaveInstanceState survive.
         */
        fun newInstance(p : Playable<*>, mul : Boolean) : Fragment {
            var tagfrag = TagPageFragment();
            tagfrag.playable = p;
            tagfrag.multi = mul
            return tagfrag;
        }
    }

    override fun onResume() {
        super.onResume()
        // Registration comes before filling the form, so a refresh request arriving later is
        // delivered while the form is live.
        EventBus.getDefault().register(this)
        wpiszWartościDoFormularza()
    }

    override fun onPause() {
        super.onPause()
        // Saving happens before unregistering, so the last edits reach the Playable even when the
        // fragment leaves the screen.
        zapiszTagi()
        EventBus.getDefault().unregister(this)
    }

    /**
     * The cursors are opened in onCreateView and closed here, or when onCreateView replaces them.
     */
    override fun onDestroy() {
        super.onDestroy()
        albumCursor?.close()
        sortArtistCursor?.close()
        sortAlbumCursor?.close()
        artistCursor?.close()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only the path and the multi flag are kept; every other field value is reloaded from the
        // Playable when the form is filled again.
        outState.putString("path", playable.path)
        outState.putBoolean("multi", multi)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("path")) {
                var p = savedInstanceState.getString("path")
                // After recreation the playable is a new Entry built from the stored path alone.
                playable = Entry(p) as Playable<*>;
            }
            if (savedInstanceState.containsKey("multi"))
                // If the key is missing, multi keeps its default of false.
                multi = savedInstanceState.getBoolean("multi")
        }
        var view = inflater.inflate(R.layout.fragment_tageditor, container, false)



        tytul = view.findViewById<EditText>(R.id.title)
        album = view.findViewById<AutoCompleteTextView>(R.id.album)
        albumArtist = view.findViewById<AutoCompleteTextView>(R.id.albumArt)

        // Unlike the other watchers, this one is attached immediately; wpiszWartościDoFormularza
        // detaches it before filling so that loading values does not count as an edit.
        albumArtistCl = MyWatcher(EventZmianyTagow.Pola.AARTIST)
        albumArtist.addTextChangedListener(albumArtistCl);
        artist = view.findViewById<AutoCompleteTextView>(R.id.artist)
        year = view.findViewById<EditText>(R.id.year)
        genre = view.findViewById<AutoCompleteTextView>(R.id.genre)
        track = view.findViewById<EditText>(R.id.track)
        disk = view.findViewById<EditText>(R.id.disc)
        rating = view.findViewById<RatingBar>(R.id.ratingBar)

        // p2 is the fromUser flag, so only a rating change made by the user marks the form as changed.
        rating.setOnRatingBarChangeListener(object : RatingBar.OnRatingBarChangeListener {
            override fun onRatingChanged(p0: RatingBar?, p1: Float, p2: Boolean) {
                if (p2) changed = true
            }
        })

        stytul = view.findViewById<EditText>(R.id.sortTitle)
        salbum = view.findViewById<AutoCompleteTextView>(R.id.sortAlbum)
        salbumArtist = view.findViewById<AutoCompleteTextView>(R.id.sortAlbumArt)
        sartist = view.findViewById<AutoCompleteTextView>(R.id.sortArtist)

        // The !! throws if the layout has no genreTags view.
        tagView = find<View>(view, R.id.genreTags)!! as TagView

        // onCreateView can run more than once on the same instance, so cursors from an earlier
        // call are closed before being replaced.
        albumCursor?.close()
        sortAlbumCursor?.close()
        artistCursor?.close()
        sortArtistCursor?.close()
        // Each cursor queries rows with distinct values of one field, and that field is the column
        // its adapter displays.
        albumCursor = RealmCursor(RAlbum::class.java, {it.where(RAlbum::class.java).distinct("title").findAll()})
        sortAlbumCursor = RealmCursor(RAlbum::class.java, {it.where(RAlbum::class.java).distinct("sTitle").findAll()})
        artistCursor = RealmCursor(RArtist::class.java, {it.where(RArtist::class.java).distinct("name").findAll()})
        sortArtistCursor = RealmCursor(RArtist::class.java, {it.where(RArtist::class.java).distinct("sName").findAll()})

        var albumAdapter = MyCursorAdapter(activity!!, albumCursor!!, android.R.layout.simple_dropdown_item_1line, "title")
        album.setAdapter(albumAdapter)
        albumAdapter = MyCursorAdapter(activity!!, sortAlbumCursor!!, android.R.layout.simple_dropdown_item_1line, "sTitle")
        salbum.setAdapter(albumAdapter)
        albumAdapter = MyCursorAdapter(activity!!, artistCursor!!, android.R.layout.simple_dropdown_item_1line, "name")
        artist.setAdapter(albumAdapter)
        albumAdapter = MyCursorAdapter(activity!!, sortArtistCursor!!, android.R.layout.simple_dropdown_item_1line, "sName")
        salbumArtist.setAdapter(albumAdapter)
        // The artist and album-artist fields share artistCursor; the sort-artist and
        // sort-album-artist fields share sortArtistCursor.
        albumAdapter = MyCursorAdapter(activity!!, artistCursor!!, android.R.layout.simple_dropdown_item_1line, "name")
        albumArtist.setAdapter(albumAdapter)
        albumAdapter = MyCursorAdapter(activity!!, sortArtistCursor!!, android.R.layout.simple_dropdown_item_1line, "sName")
        sartist.setAdapter(albumAdapter)

        tytulCl = MyWatcher(EventZmianyTagow.Pola.TYTUL)
        albumCl = MyWatcher(EventZmianyTagow.Pola.ALBUM)
        aartistCl = MyWatcher(EventZmianyTagow.Pola.ARTIST)
        yearCl = MyWatcher(EventZmianyTagow.Pola.YEAR)
        genreCl = GenreWatcher(EventZmianyTagow.Pola.GENRE)
        trackCl = MyWatcher(EventZmianyTagow.Pola.TRACK)
        diskCl = MyWatcher(EventZmianyTagow.Pola.DISK)
        stytulCl = MyWatcher(EventZmianyTagow.Pola.STYTUL)
        salbumCl = MyWatcher(EventZmianyTagow.Pola.SALBUM)
        saartistCl = MyWatcher(EventZmianyTagow.Pola.SAARTIST)
        sartistCl = MyWatcher(EventZmianyTagow.Pola.SARTIST)


        // Kiedy zmienia się coś w polu edycyjnym, wysyła event o zmianie tagu
        // Co umożliwia zmiany w kilku ścieżkach w biliotece
        return view
    }

    /**
     * Detaching all watchers first keeps setText from setting changed or posting EventZmianyTagow;
     * they are reattached at the end.
     */
    private fun wpiszWartościDoFormularza() {
        tytul.removeTextChangedListener(tytulCl)
        album.removeTextChangedListener(albumCl)
        artist.removeTextChangedListener(aartistCl)
        year.removeTextChangedListener(yearCl)
        genre.removeTextChangedListener(genreCl)
        track.removeTextChangedListener(trackCl)
        disk.removeTextChangedListener(diskCl)
        stytul.removeTextChangedListener(stytulCl)
        salbum.removeTextChangedListener(salbumCl)
        salbumArtist.removeTextChangedListener(saartistCl)
        sartist.removeTextChangedListener(sartistCl)
        albumArtist.removeTextChangedListener(albumArtistCl)

        tytul.setText(playable.title)
        album.setText(playable.album)
        artist.setText(playable.artist)
        albumArtist.setText(playable.albumArtist)
        // Numeric fields are shown as plain numbers, so a year of 0 appears as "0".
        year.setText(playable.year.toString())
        track.setText(playable.trackNo.toString())
        disk.setText(playable.discNum.toString())
        rating.rating = playable.percentRating

        stytul.setText(playable.sTitle)
        sartist.setText(playable.sArtist)
        salbumArtist.setText(playable.sAlbumArtist)
        salbum.setText(playable.sAlbum)
        // Clearing first stops repeated fills, for example on every resume, from duplicating genre
        // tags.
        tagView.removeAll()

        for (genre in playable.genres) {
            var tag = Tag(genre.name)
            tag.layoutColor = XenoUtility.getColorFromResources(context, R.attr.colorAccent)
            tagView.addTag(tag)
        }

        tagView.setOnTagDeleteListener(object : OnTagDeleteListener {
            override fun onTagDeleted(view: TagView?, tag: Tag?, position: Int) {
                // This only removes the tag from the view; the genre list is rebuilt from the
                // remaining tags when zapiszTagi runs.
                view!!.remove(position)
            }

        })

        tytul.addTextChangedListener(tytulCl)
        album.addTextChangedListener(albumCl)
        artist.addTextChangedListener(aartistCl)
        year.addTextChangedListener(yearCl)
        genre.addTextChangedListener(genreCl)
        track.addTextChangedListener(trackCl)
        disk.addTextChangedListener(diskCl)
        stytul.addTextChangedListener(stytulCl)
        salbum.addTextChangedListener(salbumCl)
        salbumArtist.addTextChangedListener(saartistCl)
        sartist.addTextChangedListener(sartistCl)
        albumArtist.addTextChangedListener(albumArtistCl)
    }

    /**
     * Copies every form value back into the Playable and, outside multi mode, stores it in Realm.
     */
    private fun zapiszTagi() {
        if (changed) {
            try {
                // Each field has its own try, so one failing assignment leaves only that property
                // unchanged while the rest are still saved.
                playable.sTitle = stytul.text.toString()
            }
            catch (e : Exception) {}
            try {
                playable.sAlbum = salbum.text.toString()
            } catch (e: Exception) {
            }
            try {
                playable.sArtist = sartist.text.toString()
            } catch (e: Exception) {
            }
            try {
                playable.sAlbumArtist = salbumArtist.text.toString()
            } catch (e: Exception) {
            }
            try {
                playable.title = tytul.text.toString()
            } catch (e: Exception) {
            }
            try {
                playable.album = album.text.toString()
            } catch (e: Exception) {
            }
            try {
                playable.albumArtist = albumArtist.text.toString()
            } catch (e: Exception) {
            }
            try {
                playable.artist = artist.text.toString()
            } catch (e: Exception) {
            }
            try {
                // An entry such as "" or "19a" makes toInt throw, so year keeps its previous
                // value.
                playable.year = year.text.toString().toInt()
            } catch (e: Exception) {
            }
            try {
                playable.trackNo = track.text.toString().toInt()
            } catch (e: Exception) {
            }
            try {
                playable.discNum = disk.text.toString().toInt()
            } catch (e: Exception) {
            }
            try {
                playable.percentRating = rating.rating
            } catch (e: Exception) {
            }
            try {
                // Genres are replaced wholesale by the current tags, each tag value becoming one
                // RGenre.
                playable.genres.clear()
                for (tag in tagView.tags) {
                    playable.genres.add(RGenre(tag.value))
                }
            } catch (e: Exception) {
            }
            // In multi mode the values stay in the Playable and reach others only through the
            // posted events.
            if (!multi) {
                try {
                    playable.insertIntoRealm(false)
                } catch (e: Exception) {
                    // A failed write is only logged, so the user gets no error message.
                    Logger.d("Couldn't write tag to file " + playable.path)
                }
            }
        }
    }

    /**
     * pole names the form field whose change this watcher reports.
     */
    inner class MyWatcher(var pole : EventZmianyTagow.Pola) : TextWatcher {
        override fun afterTextChanged(s: Editable) {
            // Empty text posts no event, so clearing a field in multi mode still sets changed but
            // broadcasts nothing.
            if (multi && !XenoUtility.isEmpty(s.toString())) {
                EventBus.getDefault().post(EventZmianyTagow(playable, pole))
            }
            // This runs for every change, including in single mode, so any edit makes onPause
            // save.
            changed = true
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

        }

    }

    /**
     * Turns typed genre text into tags: a trailing space, ';' or ',' ends a genre. For example,
     * "Rock," adds the tag "Rock" and then clears the field.
     */
    inner class GenreWatcher(var pole : EventZmianyTagow.Pola) : TextWatcher {
        override fun afterTextChanged(s: Editable) {
            // Skips the nested call caused by genre.setText("") below, so clearing the field does
            // not reprocess the text.
            if (!blokuj)      {
                if (s.toString().endsWith(" ") || s.toString().endsWith(";") || s.toString().endsWith(",")) {
                    // Only the final separator is dropped and the rest is trimmed, so " Jazz ;"
                    // becomes the tag "Jazz", while a lone ";" adds nothing.
                    val dodaj = s.toString().dropLast(1)
                    if (dodaj.isNotBlank()) tagView.addTag(Tag(dodaj.trim().toString()))
                    blokuj = true
                    genre.setText("")
                    blokuj = false

                    // Posts under the same non-empty check as MyWatcher, and only after a
                    // separator has been typed.
                    if (multi && !XenoUtility.isEmpty(s.toString())) {
                        EventBus.getDefault().post(EventZmianyTagow(playable, pole))
                    }
                }
                changed = true
            }
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

        }

        /**
         * True only while this watcher clears the field itself.
         */
        var blokuj = false

    }

    /**
     * Called on the main thread by EventBus while the fragment is registered. It sets changed
     * because refilling the form detaches the watchers, and onPause would otherwise skip saving
     * the reloaded values.
     */
    fun onEventMainThread(e : EventPodaniaOUpdateTagow) {
        changed = true
        wpiszWartościDoFormularza()
    }
}
