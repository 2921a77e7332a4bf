/*
 * A file-backed playlist that holds a Realm track query fn, never counts as an album and ignores
 * save requests.
 */
package pl.dranonia.xenoamp.structures

import io.realm.Realm
import io.realm.RealmResults

import pl.dranonia.io.XenoFile
import pl.dranonia.xenoamp.database.RTrack

class PlaylistFromQuery(p: XenoFile, var fn: (Realm) -> RealmResults<RTrack>) : PlaylistFiled(p) {

    override val isAlbum: Boolean get() = false
    override fun requestSave() {
        // zignoruj
    }
}
