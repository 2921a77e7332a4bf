// Stand-in for Realm Java (io.realm; served only as an Android AAR with native code): an in-memory object store
// for the whole process, one per configuration name. Rows are copies of the models, found by reflection over fields.
package io.realm

import android.content.Context
import android.os.Handler
import android.os.Looper
import io.realm.annotations.PrimaryKey
import java.io.Closeable
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.util.IdentityHashMap
import java.util.concurrent.ConcurrentHashMap

interface RealmModel

fun interface RealmChangeListener<T> { fun onChange(t: T) }

enum class Sort { ASCENDING, DESCENDING }

enum class Case { SENSITIVE, INSENSITIVE }

class RealmConfiguration private constructor(val realmFileName: String) {
    class Builder {
        private var nazwa = "default.realm"
        fun name(filename: String): Builder = apply { nazwa = filename }
        fun build() = RealmConfiguration(nazwa)
    }
}

class Realm private constructor(val configuration: RealmConfiguration) : Closeable {
    private var wTransakcji = false

    fun interface Transaction { fun execute(realm: Realm) }

    fun <E : RealmModel> where(clazz: Class<E>) = RealmQuery(this, clazz)

    fun <E : RealmModel> copyToRealmOrUpdate(obj: E): E = copyToRealmOrUpdate(listOf(obj))[0]

    @Suppress("UNCHECKED_CAST")
    fun <E : RealmModel> copyToRealmOrUpdate(objects: Iterable<E>): List<E> = synchronized(Magazyn) {
        zapis()
        val c = IdentityHashMap<Any, Any>()
        // Realm throws for a class without a @PrimaryKey field, but here each such object becomes
        // a new row, and the result is detached copies instead of managed objects.
        val wiersze = objects.map { Magazyn.wstaw(configuration.realmFileName, it, c) }
        Magazyn.kopie(wiersze) as List<E>
    }

    fun <E : RealmModel> copyFromRealm(realmObject: E): E = copyFromRealm(listOf(realmObject))[0]

    @Suppress("UNCHECKED_CAST")
    fun <E : RealmModel> copyFromRealm(realmObjects: Iterable<E>): List<E> = Magazyn.kopie(realmObjects.toList()) as List<E>

    fun delete(clazz: Class<out RealmModel>) = synchronized(Magazyn) {
        zapis()
        Magazyn.tabela(configuration.realmFileName, clazz).clear()
    }

    internal fun zapis() = check(wTransakcji) { "Changing Realm data can only be done from inside a transaction." }

    fun beginTransaction() { wTransakcji = true }

    fun commitTransaction() {
        wTransakcji = false
        val nazwa = configuration.realmFileName
        val doPowiadomienia = synchronized(słuchacze) { słuchacze.filter { it.first.configuration.realmFileName == nazwa } }
        if (doPowiadomienia.isEmpty()) return
        val h = Handler(Looper.getMainLooper())
        // Listeners are called on the main looper here, not on each Realm's own looper thread as
        // in Realm.
        for (p in doPowiadomienia) h.post { if (synchronized(słuchacze) { p in słuchacze }) p.second.onChange(p.first) }
    }

    fun executeTransaction(transaction: Transaction) {
        beginTransaction()
        try {
            transaction.execute(this)
        } catch (e: Throwable) {
            wTransakcji = false
            throw e
        }
        commitTransaction()
    }

    fun addChangeListener(listener: RealmChangeListener<Realm>) {
        synchronized(słuchacze) { słuchacze.add(this to listener) }
    }

    override fun close() {
        wTransakcji = false
        synchronized(słuchacze) { słuchacze.removeAll { it.first === this } }
    }

    companion object {
        private val słuchacze = mutableListOf<Pair<Realm, RealmChangeListener<Realm>>>()
        private val domyślna = RealmConfiguration.Builder().build()

        /**
         * A no-op here, while Realm.init loads the native library and sets the default
         * configuration.
         */
        @JvmStatic fun init(context: Context) {}
        /**
         * Every call builds a new Realm object over the shared store, while Realm returns a
         * cached, reference-counted instance per thread and configuration.
         */
        @JvmStatic fun getDefaultInstance() = Realm(domyślna)
        @JvmStatic fun getInstance(configuration: RealmConfiguration) = Realm(configuration)
    }
}

/** Tables of every configuration: class -> primary key -> stored row. Callers lock on this object. */
internal object Magazyn {
    private val bazy = HashMap<String, HashMap<Class<*>, LinkedHashMap<Any?, Any>>>()
    private val polaKlas = ConcurrentHashMap<Class<*>, List<Field>>()

    fun tabela(nazwa: String, k: Class<*>) = bazy.getOrPut(nazwa) { HashMap() }.getOrPut(k) { LinkedHashMap() }

    fun pola(k: Class<*>): List<Field> = polaKlas.getOrPut(k) {
        generateSequence(k) { it.superclass }.takeWhile { it != Any::class.java }
            .flatMap { it.declaredFields.asSequence() }
            .filter { !Modifier.isStatic(it.modifiers) && !Modifier.isTransient(it.modifiers) }
            .onEach { it.isAccessible = true }.toList()
    }

    /** Fields of a dotted link path; a list link continues with its element class. */
    fun ścieżka(k: Class<*>, path: String): List<Field> {
        var c: Class<*> = k
        return path.split('.').map { n ->
            val f = (if (RealmModel::class.java.isAssignableFrom(c)) pola(c).find { it.name == n } else null)
                ?: throw IllegalArgumentException("Invalid query: field '$n' not found in class '${c.simpleName}' ($path)")
            c = if (RealmList::class.java.isAssignableFrom(f.type)) (f.genericType as ParameterizedType).actualTypeArguments[0] as Class<*> else f.type
            f
        }
    }

    /** All values at the end of a path; every element of a list is followed, a null link gives none. */
    fun wartości(o: Any?, fs: List<Field>, i: Int = 0): List<Any?> = when {
        i == fs.size -> listOf(o)
        o == null -> emptyList()
        else -> when (val v = fs[i].get(o)) {
            is RealmList<*> -> v.flatMap { wartości(it, fs, i + 1) }
            else -> wartości(v, fs, i + 1)
        }
    }

    fun równe(a: Any?, b: Any?) = if (a is Number && b is Number) porównaj(a, b) == 0 else a == b

    @Suppress("UNCHECKED_CAST")
    fun porównaj(a: Any?, b: Any?): Int = when {
        a == null || b == null -> if (a == null) (if (b == null) 0 else -1) else 1
        a is Number && b is Number -> if (a is Float || a is Double || b is Float || b is Double)
            a.toDouble().compareTo(b.toDouble()) else a.toLong().compareTo(b.toLong())
        else -> (a as Comparable<Any>).compareTo(b)
    }

    fun <T : Any> posortuj(l: List<T>, k: Class<*>, pole: String, s: Sort, obiekt: (T) -> Any = { it }): List<T> {
        val fs = ścieżka(k, pole)
        val c = Comparator<T> { a, b -> porównaj(wartości(obiekt(a), fs).firstOrNull(), wartości(obiekt(b), fs).firstOrNull()) }
        return l.sortedWith(if (s == Sort.DESCENDING) c.reversed() else c)
    }

    /** Upsert by primary key, links and list elements too; returns the stored row. */
    fun wstaw(nazwa: String, o: Any?, c: IdentityHashMap<Any, Any>): Any? = when (o) {
        is RealmModel -> c[o] ?: run {
            val k = o.javaClass
            val pk = pola(k).find { it.isAnnotationPresent(PrimaryKey::class.java) }
            val w = tabela(nazwa, k).getOrPut(if (pk != null) pk.get(o) else Any()) { nowy(k) }
            c[o] = w
            for (f in pola(k)) f.set(w, wstaw(nazwa, f.get(o), c))
            w
        }
        is RealmList<*> -> RealmList<Any?>().apply { o.forEach { add(wstaw(nazwa, it, c)) } }
        else -> o
    }

    /** Deep copies; an object reached twice gives one copy, as copyFromRealm does. */
    fun kopie(l: List<Any?>): List<Any?> = synchronized(this) { IdentityHashMap<Any, Any>().let { c -> l.map { kopia(it, c) } } }

    private fun kopia(o: Any?, c: IdentityHashMap<Any, Any>): Any? = when (o) {
        is RealmModel -> c[o] ?: nowy(o.javaClass).also { n ->
            c[o] = n
            for (f in pola(o.javaClass)) f.set(n, kopia(f.get(o), c))
        }
        is RealmList<*> -> RealmList<Any?>().apply { o.forEach { add(kopia(it, c)) } }
        else -> o
    }

    private fun nowy(k: Class<*>): Any = k.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
}
