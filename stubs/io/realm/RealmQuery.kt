// Stand-in for Realm Java (io.realm): queries over the in-memory store of Realm.kt, snapshot results, RealmList.
package io.realm

import java.util.Collections
import java.util.IdentityHashMap

class RealmList<E>() : ArrayList<E>() {
    constructor(vararg objects: E) : this() { addAll(objects) }
}

/** Conditions are ANDed; or() starts a new alternative. distinct and sort apply in call order. */
class RealmQuery<E> internal constructor(private val realm: Realm, private val klasa: Class<E>) {
    private val gałęzie = mutableListOf(mutableListOf<(Any) -> Boolean>())
    private val potem = mutableListOf<(List<Any>) -> List<Any>>()

    private fun warunek(pole: String, p: (Any?) -> Boolean): RealmQuery<E> {
        val fs = Magazyn.ścieżka(klasa, pole)
        gałęzie.last().add { w -> Magazyn.wartości(w, fs).any(p) }
        return this
    }

    fun equalTo(fieldName: String, value: String?) = warunek(fieldName) { it == value }
    fun equalTo(fieldName: String, value: Int) = warunek(fieldName) { Magazyn.równe(it, value) }
    fun equalTo(fieldName: String, value: Long) = warunek(fieldName) { Magazyn.równe(it, value) }
    fun notEqualTo(fieldName: String, value: Int) = warunek(fieldName) { !Magazyn.równe(it, value) }
    fun beginsWith(fieldName: String, value: String?) = warunek(fieldName) { value != null && it is String && it.startsWith(value) }
    fun contains(fieldName: String, value: String?, casing: Case = Case.SENSITIVE) =
        warunek(fieldName) { value != null && it is String && it.contains(value, casing == Case.INSENSITIVE) }

    fun or(): RealmQuery<E> = apply { gałęzie.add(mutableListOf()) }

    fun distinct(fieldName: String): RealmQuery<E> = apply {
        val fs = Magazyn.ścieżka(klasa, fieldName)
        potem.add { l -> l.distinctBy { Magazyn.wartości(it, fs).firstOrNull() } }
    }

    fun sort(fieldName: String, sortOrder: Sort): RealmQuery<E> = apply {
        Magazyn.ścieżka(klasa, fieldName)
        potem.add { l -> Magazyn.posortuj(l, klasa, fieldName, sortOrder) }
    }

    /**
     * Realm returns live results that follow later commits, but here they are copies taken now and
     * kept even after deleteAllFromRealm; findFirst likewise gives a detached copy, not a managed
     * object.
     */
    fun findAll(): RealmResults<E> = synchronized(Magazyn) {
        val wiersze = Magazyn.tabela(realm.configuration.realmFileName, klasa).values
            .filter { w -> gałęzie.any { g -> g.all { it(w) } } }
        val wynik = potem.fold(wiersze) { l, op -> op(l) }
        @Suppress("UNCHECKED_CAST")
        RealmResults(realm, klasa, wynik.zip(Magazyn.kopie(wynik) as List<E>))
    }

    fun findFirst(): E? = findAll().firstOrNull()
}

/** A snapshot: detached copies of the rows found, each paired with its stored row for deleteAllFromRealm. */
class RealmResults<E> internal constructor(private val realm: Realm, private val klasa: Class<E>, private val pary: List<Pair<Any, E>>) : AbstractList<E>() {
    override val size get() = pary.size
    override fun get(index: Int): E = pary[index].second

    fun sort(fieldName: String) = sort(fieldName, Sort.ASCENDING)
    fun sort(fieldName: String, sortOrder: Sort) = RealmResults(realm, klasa, Magazyn.posortuj(pary, klasa, fieldName, sortOrder) { it.second as Any })

    fun max(fieldName: String): Number? {
        val fs = Magazyn.ścieżka(klasa, fieldName)
        val l = pary.mapNotNull { Magazyn.wartości(it.second, fs).firstOrNull() as Number? }
        if (l.isEmpty()) return null
        return if (l[0] is Float || l[0] is Double) l.maxOf { it.toDouble() } else l.maxOf { it.toLong() }
    }

    fun deleteAllFromRealm(): Boolean = synchronized(Magazyn) {
        realm.zapis()
        val wiersze = pary.map { it.first }.toCollection(Collections.newSetFromMap(IdentityHashMap<Any, Boolean>()))
        Magazyn.tabela(realm.configuration.realmFileName, klasa).values.removeIf { it in wiersze }
        pary.isNotEmpty()
    }
}
