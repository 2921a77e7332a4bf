@file:JvmName("PlaylistFactoryKt")

package pl.dranonia.xenoamp.structures

import android.net.Uri

import com.orhanobut.logger.Logger

import java.io.File

import pl.dranonia.clients.soundcloud.SoundCloud
import pl.dranonia.xenoamp.XenoAmp
import pl.dranonia.xenoamp.helper.XenoUtility

fun InternalContainerEntry(nazwa:String):EnterableContainerPlaylist = ((Entry(InternalContainerPath(XenoUtility.safeFileName(nazwa))) as EnterableContainerPlaylist))

/**
 * Builds dataDir/name.m3u8 without passing the name through safeFileName.
 */
fun InternalContainerPath(nazwa:String):String = File(XenoAmp.dataDir(),nazwa).path+".m3u8"

fun Playlist(s:XenoEntry):PlaylistFiled{
        return PlaylistFactory.chooseAndCache(s)
}



fun Playlist(name:String):PlaylistFiled = PlaylistFactory.chooseAndCache(( InternalContainerEntry(name) as XenoEntry))

fun Playlist(dane: Uri): PlaylistFiled {
    // Non-file schemes keep the whole URI string; file URIs and URIs without a scheme use only the
    // path.
    val nazwaKonwencji =
        if ((dane.scheme != null) && dane.scheme != "file")
            dane.toString()
        else
            dane.path

    var s = Entry(nazwaKonwencji)

    // Jesli jest to Container to obsłuż go jako playlist
    if (s is XenoContainer<*>) {
        return PlaylistFactory.chooseAndCache(s as XenoEntry)
    }
    // The track is stored as futureTrack on its folder's playlist, which is returned in place of a
    // one-track list.
    if ((s is PlayableLocal) || (s is PlayableSamba))
    {
        // Dostafiam biblioteke o lokalizacji pliku. bez dodawania tracka zeby nie wrzucac duplikatow.
        var p = PlaylistFactory.chooseAndCache( Entry(s.parentFile) )
        p.futureTrack = s
        return p
    }

    // A moze jest to SC url do utworu?
    if ((dane.toString().startsWith("http://soundcloud.com/")) or (dane.toString().startsWith("https://soundcloud.com/"))) {
        val p = PlaylistAnonymous()
        try {
            // rozwiaz link url do endpointa api i dodaj go do playlisty
            val endPointResolved = SoundCloud().resolve(dane.toString())
            Logger.d("Mamy api endpoint:" + endPointResolved)
            p.add(Entry(endPointResolved))
        } catch (e: Exception) {
            Logger.d("Problem z ep sc")
        }
        return p
    }
    if (s is Playable<*>)
        return PlaylistAnonymous().apply { add(s) }
    else
        return PlaylistAnonymous() as PlaylistFiled
}
