package pl.dranonia.android

import android.app.Activity
import android.support.v4.app.Fragment
import android.view.View

/**
 * Runs f on the view with this id when it is there and is a T; otherwise nothing happens.
 */
inline fun <reified T> View.withView(id: Int, f: T.() -> Unit) {
    (findViewById<View>(id) as? T)?.f()
}

/**
 * The form for a lambda that takes the view as its parameter, also on a nullable view.
 */
@JvmName("withViewIt")
inline fun <reified T> View?.withView(id: Int, f: (T) -> Unit) {
    (this?.findViewById<View>(id) as? T)?.let(f)
}

inline fun <reified T> Activity.withView(id: Int, f: T.() -> Unit) {
    (findViewById<View>(id) as? T)?.f()
}

/**
 * Looks in the fragment's view, so before onCreateView and after onDestroyView nothing happens.
 */
inline fun <reified T> Fragment.withView(id: Int, f: T.() -> Unit) {
    (view?.findViewById<View>(id) as? T)?.f()
}

@JvmName("withViewOf")
inline fun <reified T> withView(v: View?, id: Int, f: T.() -> Unit) {
    (v?.findViewById<View>(id) as? T)?.f()
}

@JvmName("withViewOfFragment")
inline fun <reified T> withView(fr: Fragment, id: Int, f: T.() -> Unit) = fr.withView(id, f)

/**
 * Unchecked: T is taken from the type argument, the expected type or a cast, and a missing view
 * gives null.
 */
@Suppress("UNCHECKED_CAST")
fun <T> View.find(id: Int): T = findViewById<View>(id) as T

@Suppress("UNCHECKED_CAST")
fun <T> Activity.find(id: Int): T = findViewById<View>(id) as T

@Suppress("UNCHECKED_CAST")
@JvmName("findIn")
fun <T> find(v: View?, id: Int): T = v?.findViewById<View>(id) as T
