/*
 * Maps paths that start with "dropbox:" onto Dropbox folders. getDir strips that prefix, lists the
 * folder through DropBoxClient and wraps each result: folders become enterable containers, audio
 * files become playable entries, and everything else is dropped. An optional filter is applied
 * last. services decides whether a path belongs here, while entry builds a single entry from the
 * path alone, without listing the folder.
 */
package pl.dranonia.io

import com.dropbox.core.InvalidAccessTokenException
import com.dropbox.core.v2.files.FileMetadata
import com.dropbox.core.v2.files.FolderMetadata
import de.greenrobot.event.EventBus
import pl.dranonia.clients.DropBoxClient
import pl.dranonia.data.NotifyingVector
import pl.dranonia.xenoamp.event.EventAuthDropBox
import pl.dranonia.xenoamp.structures.EnterableContainerDropBox
import pl.dranonia.xenoamp.structures.PlayableDropBox
import pl.dranonia.xenoamp.structures.XenoEntry
import pl.dranonia.xenoamp.structures.XenoEntryDummy

class FSDropBox : FSComponent() {
    companion object {
        var FSDIR_DROPBOX_ROOT = "dropbox:"
    }

    override fun getDir(d: XenoFile, f: XenoFileFilter?): FSDirResult {
        val list = NotifyingVector<XenoEntry>()
        // Removes the scheme prefix, so "dropbox:/music/" becomes "/music/".
        var path = d.path.substring(FSDIR_DROPBOX_ROOT.length)

        // The root folder is requested as an empty path rather than "/".
        if (path == "/") path = ""

        try {
            // If files() or the result is null, nothing is listed and an empty result is returned.
            val result = DropBoxClient.dbc.files()?.listFolder(path)

            result?.entries?.forEach {
                var entry: XenoEntry?
                if (it is FolderMetadata)
                    // The path comes from pathLower, so stored paths are lowercase, and folder
                    // paths get a trailing slash.
                    entry = EnterableContainerDropBox(XenoFile(FSDIR_DROPBOX_ROOT + it.pathLower + "/"), it)
                else
                    entry = if (it is FileMetadata && XenoFile(it.pathLower).isAudio()) PlayableDropBox(XenoFile(FSDIR_DROPBOX_ROOT + it.pathLower), it) else null

                // entries that are neither folders nor audio files get a placeholder and are skipped
                entry = entry ?: XenoEntryDummy("null:")

                // The filter is consulted only for real entries and only when one was given.
                if (entry !is XenoEntryDummy) if (f == null) {
                    list.add(entry)
                } else {
                    if (f.accept(entry))
                        list.add(entry)
                }
            }
        } catch (e: InvalidAccessTokenException) {
            // The auth event is posted only when no access token is stored; the exception is
            // rethrown either way.
            if (DropBoxClient.accToken.isEmpty())
                // invalid access code, no access token.
                EventBus.getDefault().post(EventAuthDropBox(false))
            throw e
        }

        return FSDirResult(list)
    }

    override fun services(ścieżka: XenoFile): Boolean {
        return ścieżka.isIn(FSDIR_DROPBOX_ROOT)
    }

    override fun entry(ście: XenoFile): XenoEntry {
        if (ście.isAudio()) {
            return PlayableDropBox(ście)
        } else if (ście.isDirectory) {
            return EnterableContainerDropBox(ście)
        } else {
            return XenoEntryDummy(ście.name, ście.path)
        }
    }
}
