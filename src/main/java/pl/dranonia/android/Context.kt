/*
 * Small helpers that put Android callbacks, services and containers behind Kotlin lambdas and
 * typed calls. A receiver or a delayed Handler post runs a given function. Key-value pairs are
 * copied into a Bundle by their runtime type. A TextWatcher reacts only after the text has
 * changed, through a handler set in a builder block.
 */
package pl.dranonia.android

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher

fun broadcastReceiver(f: (Context, Intent) -> Unit): BroadcastReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) = f(context, intent)
}

fun Context.getClipboardManager(): ClipboardManager = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

fun getNotificationService(c: Context): NotificationManager = c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

/**
 * True on API level 19 (KitKat) and above.
 */
fun kitkatOrNewer(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT

fun delay(h: Handler, ms: Long, f: () -> Unit) {
    h.postDelayed({ f() }, ms)
}

/**
 * A null value is stored as a null String; other value types throw IllegalArgumentException.
 */
fun bundleOf(vararg pairs: Pair<String, Any?>): Bundle {
    val b = Bundle()
    pairs.forEach { (k, v) ->
        when (v) {
            null -> b.putString(k, null)
            is String -> b.putString(k, v)
            is Int -> b.putInt(k, v)
            is Long -> b.putLong(k, v)
            is Float -> b.putFloat(k, v)
            is Boolean -> b.putBoolean(k, v)
            else -> throw IllegalArgumentException("Unsupported value type: " + v.javaClass)
        }
    }
    return b
}

class TextWatcherBuilder : TextWatcher {
    /**
     * Starts as a no-op, so a watcher whose block never calls afterTextChanged ignores edits. A
     * second call replaces the first function.
     */
    private var po: (Editable?) -> Unit = {}

    fun afterTextChanged(f: (Editable?) -> Unit) { po = f }

    override fun afterTextChanged(s: Editable?) = po(s)
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
}

/**
 * apply runs init on the new builder before returning it, so the handler is already in place when
 * the watcher is attached.
 */
fun createTextWatcher(init: TextWatcherBuilder.() -> Unit): TextWatcher = TextWatcherBuilder().apply(init)
