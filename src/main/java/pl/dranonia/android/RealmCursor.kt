/*
 * Cursor over live RealmResults that keeps its own default Realm open until close. Every change to
 * that Realm notifies the dataset observers and the content observers, using notUri when it is
 * set.
 */
package pl.dranonia.android

import io.realm.Realm
import io.realm.RealmChangeListener
import io.realm.RealmModel
import io.realm.RealmResults

class RealmCursor<T : RealmModel>(clazz: Class<T>, fn: (Realm) -> RealmResults<T>) : DetachedRealmCursor<T>(clazz, fn) {

    val realm: Realm = Realm.getDefaultInstance()

    override val result: RealmResults<T> = fn(realm)

    init {
        realm.addChangeListener(RealmChangeListener<Realm> {
            datasetObservable.notifyChanged()

            if (notUri != null) {
                contentObservable.dispatchChange(false, notUri)
            } else {
                contentObservable.dispatchChange(false)
            }
        })
    }


    override fun close() {
        super.close()
        // Runs after super.close, so the Realm and its listener are released last.
        realm.close()
    }
}
