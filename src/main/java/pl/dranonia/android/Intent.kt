/*
 * Builds an Intent with the given action and adds each pair as an extra, using the putExtra
 * overload that matches the value's runtime type.
 */
package pl.dranonia.android

import android.content.Intent

import java.io.File

fun intent(action: String, vararg pairs: Pair<String, Any>): Intent {
    val intent = Intent(action);
    pairs.forEach {
        // File values are stored as their path string, and any type not listed throws.
        when (it.second) {
            is String -> intent.putExtra(it.first, it.second as String);
            is Int -> intent.putExtra(it.first, it.second as Int);
            is Long -> intent.putExtra(it.first, it.second as Long);
            is Float -> intent.putExtra(it.first, it.second as Float);
            is Boolean -> intent.putExtra(it.first, it.second as Boolean);
            is File -> intent.putExtra(it.first, (it.second as File).path)
            else -> throw IllegalArgumentException("Unsupported value type: " + it.second.javaClass)
        }
    }
    return intent;
}
