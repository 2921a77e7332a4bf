package pl.dranonia.xenoamp

import android.content.Intent
import android.preference.PreferenceManager
import io.realm.Realm
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import pl.dranonia.io.XenoFile
import pl.dranonia.shaded.jaudiotagger.audio.AudioFileIO
import pl.dranonia.shaded.jaudiotagger.tag.FieldKey
import pl.dranonia.xenoamp.database.ListenHistory
import pl.dranonia.xenoamp.database.RAlbum
import pl.dranonia.xenoamp.database.RArtist
import pl.dranonia.xenoamp.database.RGenre
import pl.dranonia.xenoamp.database.RTrack
import java.io.File

/** Shared pieces of the library tests: an empty library, tiny tagged MP3 files, the launched app, bounded waits. */
object Biblioteka {
    /**
     * The in-memory Realm and XenoFile's mounts live as long as the test JVM, while XenoAmp starts anew for every test:
     * each test starts from an empty library and from one mount of each file system, as a process that started once.
     */
    fun pusta() {
        Realm.getDefaultInstance().use { r ->
            r.executeTransaction { t -> listOf(RTrack::class.java, RAlbum::class.java, RArtist::class.java, RGenre::class.java, ListenHistory::class.java).forEach { t.delete(it) } }
        }
        XenoFile.mountedFilesystems.apply { val ostatnie = reversed().distinctBy { it.javaClass }.reversed(); clear(); addAll(ostatnie) }
    }

    /** Writes (or re-tags) [f]: a few silent MPEG frames, tags by the served jaudiotagger. Returns its canonical path. */
    fun mp3(f: File, tytuł: String, artysta: String, album: String = "Płyta", gatunek: String = "Rock", rok: String = "2001", nr: String = "1"): String {
        f.parentFile.mkdirs()
        val ramka = ByteArray(417).also { it[0] = 0xFF.toByte(); it[1] = 0xFB.toByte(); it[2] = 0x90.toByte(); it[3] = 0x64 }
        if (!f.exists()) f.outputStream().use { o -> repeat(8) { o.write(ramka) } }
        val af = AudioFileIO.read(f)
        af.tagOrCreateAndSetDefault.apply {
            setField(FieldKey.TITLE, tytuł); setField(FieldKey.ARTIST, artysta); setField(FieldKey.ALBUM, album)
            setField(FieldKey.GENRE, gatunek); setField(FieldKey.YEAR, rok); setField(FieldKey.TRACK, nr)
        }
        af.commit()
        return f.canonicalPath
    }

    /** Starts NewMainActivity as the launcher (or with [intent]) and lets it settle. */
    fun uruchom(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)): NewMainActivity {
        Host.prepare()
        val a = Robolectric.buildActivity(NewMainActivity::class.java, intent.setClass(RuntimeEnvironment.getApplication(), NewMainActivity::class.java)).setup().get()
        Host.run(300)
        return a
    }

    /** The user is signed in to Spotify and SoundCloud: a search there then fails on the network instead of asking to sign in. */
    fun zalogowany() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("SCOAuth2Token", "t")
            .putString("SpotifyOAuth2Code", "k").putLong("SpotifyAuth2Expiration", Long.MAX_VALUE).commit()
    }

    /** Runs the app until [warunek] holds (20 s at most; then fails, saying [stan]). */
    fun czekaj(stan: () -> Any? = { "" }, warunek: () -> Boolean) {
        val koniec = System.currentTimeMillis() + 20000
        while (!warunek()) {
            check(System.currentTimeMillis() < koniec) { "timed out; ${stan()}" }
            Host.run(50)
        }
    }
}
