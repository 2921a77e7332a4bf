package pl.dranonia.utility

import android.content.ClipData
import android.content.ClipboardManager
import android.net.Uri

/**
 * The first clip item as text, or "" when the clipboard is empty.
 */
fun ClipboardManager.getString(): String = primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.text?.toString() ?: ""

fun ClipboardManager.getUri(): Uri = primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.uri ?: Uri.EMPTY

fun ClipboardManager.setString(s: String) = setPrimaryClip(ClipData.newPlainText("XenoAmp", s))

fun ClipboardManager.setUri(u: Uri) = setPrimaryClip(ClipData.newRawUri("XenoAmp", u))
