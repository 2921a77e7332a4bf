package pl.dranonia.utility

import android.os.Environment
import pl.dranonia.xenoamp.XenoAmp
import java.io.File

object StorageHelper {
    class Mount(val file: File)

    /**
     * The roots of the mounted shared storages, found from the app's own folder on each of them.
     */
    fun getStorages(includeRemovable: Boolean): List<Mount> =
            XenoAmp.context.getExternalFilesDirs(null).filterNotNull()
                    .filter { Environment.getExternalStorageState(it) == Environment.MEDIA_MOUNTED }
                    .filter { includeRemovable || !Environment.isExternalStorageRemovable(it) }
                    .map { Mount(File(it.path.substringBefore("/Android/data/"))) }
}
