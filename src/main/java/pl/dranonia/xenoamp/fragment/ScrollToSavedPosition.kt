/*
 * Restores a RecyclerView's scroll position from the BrowserPositionCache row whose path equals
 * lokacja, and does nothing when no such row exists.
 */
package pl.dranonia.xenoamp.fragment

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import io.realm.Realm
import pl.dranonia.xenoamp.database.BrowserPositionCache

internal class ScrollToSavedPosition(private val lokacja: String) : (RecyclerView) -> Unit {
    override fun invoke(fileBrowserListView: RecyclerView) {
        var cache: BrowserPositionCache? = null
        Realm.getDefaultInstance().use { realm ->
            cache = realm.where(BrowserPositionCache::class.java).equalTo("path", lokacja).findFirst()?.let {
                // The row is copied out of Realm so it stays usable after use closes the instance.
                realm.copyFromRealm(it)
            }
        }
        cache?.let { bpc ->
            (fileBrowserListView.layoutManager as LinearLayoutManager)
                    .scrollToPositionWithOffset(bpc.row, bpc.shift)
        }
    }
}
