/*
 * Runs Realm reads and deletes in short sessions on the default instance. Each helper opens the
 * instance inside use, so it is closed on return. Results come back as detached copies from
 * copyFromRealm. Query helpers take a lambda that narrows the typed RealmQuery before findAll or
 * findFirst.
 */
package pl.dranonia.android

import io.realm.Realm
import io.realm.RealmModel
import io.realm.RealmQuery
import io.realm.Sort

object KRealm {
    private inline fun <reified T : RealmModel> all(): List<T> = Realm.getDefaultInstance().use { it ->
        val query = it.where(T::class.java)
        // The copy is needed because managed results are no longer usable once use closes the
        // instance.
        it.copyFromRealm(query.findAll())
    }

    private inline fun <reified T : RealmModel> allSorted(field: String): List<T> = Realm.getDefaultInstance().use { it ->
        val query = it.where(T::class.java)
        it.copyFromRealm(query.findAll().sort(field))
    }

    private inline fun <reified T : RealmModel> select(q: RealmQuery<T>.() -> RealmQuery<T>): List<T> = Realm.getDefaultInstance().use { it ->
        val query = it.where(T::class.java)
        it.copyFromRealm(q(query).findAll())
    }

    private inline fun <reified T : RealmModel> selectSorted(column: String, sort: Sort, q: RealmQuery<T>.() -> RealmQuery<T>): List<T> = Realm.getDefaultInstance().use { it ->
        val query = it.where(T::class.java)
        val results = q(query).findAll()
        it.copyFromRealm(results.sort(column, sort))
    }

    private inline fun <reified T : RealmModel> selectFirst(): T? = Realm.getDefaultInstance().use { it ->
        val query = it.where(T::class.java).findFirst()
        query?.let(it::copyFromRealm)
    }

    private inline fun <reified T : RealmModel> selectFirst(q: RealmQuery<T>.() -> RealmQuery<T>): T? = Realm.getDefaultInstance().use { it ->
        val query = q(it.where(T::class.java)).findFirst()
        query?.let(it::copyFromRealm)
    }

    /**
     * Every match is deleted in one transaction; crossinline is needed because q is called inside
     * the transaction lambda.
     */
    private inline fun <reified T : RealmModel> delete(crossinline q: RealmQuery<T>.() -> RealmQuery<T>) = Realm.getDefaultInstance().use { realm -> realm.executeTransaction { q(it.where(T::class.java)).findAll().deleteAllFromRealm() } }

    private inline fun <reified T : RealmModel> deleteAll() = Realm.getDefaultInstance().use { realm -> realm.executeTransaction { it.delete(T::class.java) } }

    /**
     * Returns null when nothing matches, otherwise a detached copy of the first match.
     */
    inline fun <reified T : RealmModel> query(q: (RealmQuery<T>) -> RealmQuery<T>): T? = Realm.getDefaultInstance().use { it -> q(it.where(T::class.java)).findFirst()?.let(it::copyFromRealm) }

    /**
     * The Realm passed to fn is closed once fn returns, so any managed object that fn returns is
     * no longer usable by the caller.
     */
    fun <R> realmexec(fn: (Realm) -> R): R = Realm.getDefaultInstance().use(fn)
}
