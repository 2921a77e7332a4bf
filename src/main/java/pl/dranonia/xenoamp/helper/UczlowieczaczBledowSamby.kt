/*
 * Turns an SmbException's ntStatus into a string resource id; any unmatched status falls back to
 * the timeout message.
 */
package pl.dranonia.xenoamp.helper

import jcifs.smb.SmbException

import pl.dranonia.xenoamp.R

object UczlowieczaczBledowSamby {
	fun dekoduj(e: SmbException): Int {
		return when (e.ntStatus) {
			-1073741790 -> R.string.errorAccessDenied
			0 -> R.string.OK
			else -> R.string.errorNetTimeout
		}
	}
}
