/*
 * Holds the two contracts for entries. Non-playable items expose three display lines and a
 * description, playable items carry a database track, and both fetch their model through
 * obtainModel, which declares checked exceptions.
 */
package pl.dranonia.xenoamp.structures

import com.dropbox.core.DbxException
import java.io.IOException
import org.jaudiotagger.audio.exceptions.CannotReadException
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException
import org.jaudiotagger.tag.TagException
import pl.dranonia.clients.eighttracks.EightTracksException
import pl.dranonia.clients.subsonic.SubsonicException
import pl.dranonia.xenoamp.database.RTrack

sealed class EntryType {
    interface NonplayableInterface<T> {
        var model: T?
        var fl: String
        var sl: String
        var tl: String
        var desc: String

        /**
         * These defaults just return the stored fields, so implementers only need to set fl, sl,
         * tl and desc.
         */
        fun description() = desc
        fun firstLine(): String = fl
        fun secondLine(): String = sl
        fun thirdLine(): String = tl

        @Throws(DbxException::class, EightTracksException::class)
        fun obtainModel()

        fun setLinesFromModel()
    }

    interface PlayableInterface<T> {
        var model: T?
        var realmTrack: RTrack?

        @Throws(DbxException::class, IOException::class, SubsonicException::class)
        fun obtainModel()

        /**
         * Declares the audio-tag library's read exceptions along with IOException, so callers must
         * handle them during conversion.
         */
        @Throws(IOException::class, CannotReadException::class, InvalidAudioFrameException::class, ReadOnlyFileException::class, TagException::class)
        fun convertForeignToRealm()
    }
}
