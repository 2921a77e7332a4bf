package pl.dranonia.utility.preference

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.support.v4.app.Fragment
import pl.dranonia.xenoamp.XenoAmp
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A property kept in the app's common preferences under key; the default's type (Boolean, Int,
 * Long, Float or String) picks how it is read and written. Each access goes to the preferences.
 */
class Preference<T>(private val key: String, private val default: T) : ReadWriteProperty<Any?, T> {

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Any?, property: KProperty<*>): T = with(XenoAmp.commonPreferences) {
        when (default) {
            is Boolean -> getBoolean(key, default)
            is Int -> getInt(key, default)
            is Long -> getLong(key, default)
            is Float -> getFloat(key, default)
            is String -> getString(key, default)
            else -> throw IllegalArgumentException("Unsupported preference type: $key")
        } as T
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        XenoAmp.commonPreferences.edit().apply { wpisz(key, value) }.apply()
    }
}

fun Context.preferences(f: SharedPreferences.(SharedPreferences) -> Unit) {
    val p = PreferenceManager.getDefaultSharedPreferences(this)
    p.f(p)
}

/**
 * Without a context (before attach or after detach) f does not run.
 */
fun Fragment.preferences(f: SharedPreferences.(SharedPreferences) -> Unit) {
    context?.preferences(f)
}

/**
 * Writes all pairs at once; a null value removes its key, an IntArray is kept as "1,2,3".
 */
fun Context.preferencesEditor(vararg pairs: Pair<String, Any?>) {
    PreferenceManager.getDefaultSharedPreferences(this).edit().apply { pairs.forEach { wpisz(it.first, it.second) } }.apply()
}

/**
 * Reads an IntArray stored by preferencesEditor; a missing key gives an empty array and an
 * unreadable item gives def.
 */
fun SharedPreferences.getIntArray(key: String, def: Int): IntArray {
    val s = getString(key, "") ?: ""
    return if (s.isEmpty()) IntArray(0) else s.split(",").map { it.trim().toIntOrNull() ?: def }.toIntArray()
}

private fun SharedPreferences.Editor.wpisz(key: String, value: Any?) {
    when (value) {
        null -> remove(key)
        is Boolean -> putBoolean(key, value)
        is Int -> putInt(key, value)
        is Long -> putLong(key, value)
        is Float -> putFloat(key, value)
        is String -> putString(key, value)
        is IntArray -> putString(key, value.joinToString(","))
        else -> throw IllegalArgumentException("Unsupported preference type: $key")
    }
}
