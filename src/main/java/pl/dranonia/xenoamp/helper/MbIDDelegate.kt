/*
 * Delegate that keeps a MBID only when it is non-blank and at least 35 characters long, else null;
 * short values are logged.
 */
package pl.dranonia.xenoamp.helper

import com.orhanobut.logger.Logger
import kotlin.reflect.KProperty

class MbIDDelegate {

	/**
	 * Empty, not null, until first assigned.
	 */
	var mbid: String? = ""

	operator fun getValue(thisRef: Any?, property: KProperty<*>): String? = mbid

	operator fun setValue(thisRef: Any?, property: KProperty<*>, value: String?) {
		when {
			value.isNullOrBlank() -> {
				mbid = null
			}

			else -> when {
				value!!.length < 35 -> {
					Logger.d("[MBID] Malformed MbID:" + value)
					mbid = null
				}

				else -> mbid = value
			}
		}
	}
}
