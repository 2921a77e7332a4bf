package pl.dranonia.threading

import com.orhanobut.logger.Logger
import nl.komponents.kovenant.CancelablePromise
import nl.komponents.kovenant.task
import pl.dranonia.io.FSXeno
import pl.dranonia.io.XenoFile
import pl.dranonia.xenoamp.structures.Entry
import pl.dranonia.xenoamp.structures.Playlist
import pl.dranonia.xenoamp.structures.PlaylistFiled

/**
 * Creates the playlist for the given path in the background, filling it and sorting it when possible.
 */
public fun asyncCreator(ścieżka: XenoFile, sortOrder: PlaylistFiled.SortType): CancelablePromise<PlaylistFiled, Exception> {
    // Other paths use the five-task dispatcher.
    var context = creatorContext.dirCtx

    // paths under root or under the Xeno root (except Xeno services) use the local dispatcher
    if (ścieżka.isIn("/") || (ścieżka.isIn(FSXeno.FSDIR_XENOROOT) && !ścieżka.isIn(FSXeno.FSPATH_XENO_SERVICES)))
        context = creatorContext.loaclDirCtx
    return task (context) {
        Logger.d("async creater próbuje " + ścieżka)
        val filed = Playlist(Entry(ścieżka))
        // A playlist that is already created skips filling, but it is still sorted below.
        if (!filed.isCreated)
           // Logs the failing path, then rethrows so the caller's promise still receives the
           // failure instead of it being swallowed here.
           try {filed.fillWithContent() } catch (e:Throwable) {Logger.e(e, "Problem with async creation of " + ścieżka.path);  throw e;}
        if (filed.sortable)
           filed.sort(sortOrder)
        filed
    } as CancelablePromise<PlaylistFiled, Exception>
}
