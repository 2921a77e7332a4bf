/*
 * Scans the device's MediaStore audio table for rows flagged as music and builds a Playable for
 * each file path by calling fullInit on it. execute wraps the walk in started() and finished(), or
 * in failed() when the query itself throws. It checks isCancelled before each row, so a cancel
 * stops mid-cursor without calling finished(). Errors from a single row are printed and that row
 * is skipped. Progress messages are throttled through czasDisp.
 */
package pl.dranonia.xenoamp.sync

import android.provider.MediaStore
import com.orhanobut.logger.Logger
import pl.dranonia.android.iterable
import pl.dranonia.io.XenoFile
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.XenoAmp
import pl.dranonia.xenoamp.helper.XenoUtility
import pl.dranonia.xenoamp.structures.Entry
import pl.dranonia.xenoamp.structures.Playable

class FastSynchronizer : XenoSynchronizer(displayTag = "FAST", path = XenoFile(PATH)) {
    companion object {
        var PATH = "xeno:/sync/fast"
    }
    /**
     * Holds the time of the last progress message; because it starts at 0, the first row always
     * posts one.
     */
    private var czasDisp = 0L
    override fun services(p: String): Boolean {
        return false
    }

    override fun execute() {
        try {
            started()
            Logger.d("[SYNCS] fast local synchronizer =========================================")
            // Order matters: getString(0) below reads DATA, the file path, so DATA must stay
            // first.
            val kolumny:Array<String> = arrayOf(
                    android.provider.MediaStore.Audio.Media.DATA,
                    android.provider.MediaStore.Audio.Media.ALBUM,
                    android.provider.MediaStore.Audio.Media.ARTIST,
                    android.provider.MediaStore.Audio.Media.BOOKMARK,
                    android.provider.MediaStore.Audio.Media.COMPOSER,
                    android.provider.MediaStore.Audio.Media.DATE_ADDED,
                    android.provider.MediaStore.Audio.Media.DISPLAY_NAME,
                    android.provider.MediaStore.Audio.Media.TITLE,
                    android.provider.MediaStore.Audio.Media.TRACK,
                    android.provider.MediaStore.Audio.Media.YEAR
            )

            // The selection keeps only rows MediaStore marks as music; use closes the cursor on
            // every exit, including the cancel return.
            XenoAmp.context.contentResolver.query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, kolumny,
                    "is_music != 0", null, null).use { cursor ->
                var i:Int = 0
                for (cursor1 in cursor.iterable) {
                    if(isCancelled) return
                    try {
                        val path = XenoFile(cursor1.getString(0)).getCanonicalFile().path

                        // For example, if the last message was posted at 0 ms and this row is read
                        // at 10001 ms, a message is posted with i rows counted so far.
                        if(System.currentTimeMillis()-czasDisp>10000) {
                            czasDisp = System.currentTimeMillis()
                            setMessage(XenoAmp.context.getString(R.string.syncCount).format(i))
                        }
                        // i counts every row reached, including ones whose path turns out empty.
                        i++
                        if(!XenoUtility.isEmpty(path)) {
                            val playable:Playable<*> = Entry(XenoFile(path)) as Playable<*>
                                playable.fullInit()
                        }
                    } catch (e:Exception) {
                        e.printStackTrace()
                    }
                }
            }
            finished()
        } catch(e:Exception) {
            failed(XenoAmp.s(R.string.error) + ":" + e.message)
            Logger.d("[SYNCS] Problem w fast local synch",e);
        }

    }

    override fun exists(p: String): Boolean {
        return true
    }

    override fun canRun():Boolean {
        return true
    }
}
