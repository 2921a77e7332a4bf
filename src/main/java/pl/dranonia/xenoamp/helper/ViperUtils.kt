/*
 * Controls an external audio effect app through broadcast intents. Query and takeover calls send
 * requests, and the setter methods record the reply state. Flags such as viperDriverStatusReturned
 * and isViperControlGranted gate every command. viperEnable switches the driver and equalizer on
 * only once all replies are recorded and band frequencies are known. A random token made by
 * viperTakeoverEffect goes out with each later control command. All state lives in this singleton,
 * and it also writes XenoApiTesters.canUseEqualizer.
 */
package pl.dranonia.xenoamp.helper

import android.content.Intent

import java.util.Random

import pl.dranonia.xenoamp.XenoAmp

object ViperUtils {
	const val ACTION_QUERY_EQUALIZER = "com.vipercn.viper4android_v2.QUERY_EQUALIZER"
	const val ACTION_QUERY_EQUALIZER_RESULT = "com.vipercn.viper4android_v2.QUERY_EQUALIZER_RESULT"
	const val ACTION_QUERY_DRIVERSTATUS = "com.vipercn.viper4android_v2.QUERY_DRIVERSTATUS"
	const val ACTION_QUERY_DRIVERSTATUS_RESULT = "com.vipercn.viper4android_v2.QUERY_DRIVERSTATUS_RESULT"
	const val ACTION_TAKEOVER_EFFECT = "com.vipercn.viper4android_v2.TAKEOVER_EFFECT"
	const val ACTION_TAKEOVER_EFFECT_RESULT = "com.vipercn.viper4android_v2.TAKEOVER_EFFECT_RESULT"
	const val ACTION_RELEASE_EFFECT = "com.vipercn.viper4android_v2.RELEASE_EFFECT"
	const val ACTION_SET_EQUALIZER = "com.vipercn.viper4android_v2.SET_EQUALIZER"
	const val ACTION_SET_ENABLED = "com.vipercn.viper4android_v2.SET_ENABLED"

	/**
	 * Starts empty, and viperEnable does nothing while it stays empty. Its size, not the size of
	 * the values passed in, is sent as bandcount.
	 */
	var eqFreqs = FloatArray(0)
	var eqLoLevel = -1200f
	var eqHiLevel = 1200f

	private var viperDriverEnabled = false
	var viperEqualizerEnabled = false
	var isViperDriverUsable = false
	var viperQueryEqualizerReturned = false
	var isViperControlGranted = false
	private var viperDriverStatusReturned = false
	var viperTakeoverEffectReturned = false
	/**
	 * Stays 0 until viperTakeoverEffect runs; release and set commands send whatever value it
	 * holds at that moment.
	 */
	private var viperEffectToken = 0

	fun queryViperDriverStatus() {
		// Cleared before sending, so viperEnable waits until a fresh reply is recorded through
		// setViperDriverStatusReturned.
		viperDriverStatusReturned = false
		XenoAmp.context.sendBroadcast(Intent(ACTION_QUERY_DRIVERSTATUS))
	}

	fun queryViperEqualizerInfo() {
		viperQueryEqualizerReturned = false
		XenoAmp.context.sendBroadcast(Intent(ACTION_QUERY_EQUALIZER))
	}

	fun viperTakeoverEffect() {
		if (!isViperDriverUsable) return
		// Seeded from the current time, so each takeover gets a new token that the later commands
		// must repeat.
		val r = Random(System.currentTimeMillis())
		viperEffectToken = r.nextInt()
		viperTakeoverEffectReturned = false
		val it = Intent(ACTION_TAKEOVER_EFFECT)
		it.putExtra("token", viperEffectToken)
		XenoAmp.context.sendBroadcast(it)
	}

	fun viperReleaseEffect() {
		val it = Intent(ACTION_RELEASE_EFFECT)
		it.putExtra("token", viperEffectToken)
		XenoAmp.context.sendBroadcast(it)
		// Sets canUseEqualizer to true unconditionally once the release broadcast has gone out.
		XenoApiTesters.canUseEqualizer = true
	}

	fun viperSetEQBandValue(m_faEqualizerBandValues: FloatArray) {
		if (!isViperDriverUsable) return
		if (!isViperControlGranted) return
		val it = Intent(ACTION_SET_EQUALIZER)
		it.putExtra("token", viperEffectToken)
		// If eqFreqs holds 10 entries, bandcount is 10 even when the passed array is shorter or
		// longer.
		it.putExtra("bandcount", eqFreqs.size)
		it.putExtra("bandvalues", m_faEqualizerBandValues)
		XenoAmp.context.sendBroadcast(it)
	}

	private fun viperSetEQEnabled(enabled: Boolean) {
		if (!isViperDriverUsable) return
		if (!isViperControlGranted) return
		viperEqualizerEnabled = enabled
		// Uses the same action as band updates, but carries an "enabled" extra instead of band
		// values.
		val it = Intent(ACTION_SET_EQUALIZER)
		it.putExtra("token", viperEffectToken)
		it.putExtra("enabled", viperEqualizerEnabled)
		XenoAmp.context.sendBroadcast(it)
	}

	private fun viperSetDriverEnabled(enabled: Boolean) {
		if (!isViperDriverUsable) return
		if (!isViperControlGranted) return
		viperDriverEnabled = enabled
		val it = Intent(ACTION_SET_ENABLED)
		it.putExtra("token", viperEffectToken)
		it.putExtra("enabled", viperDriverEnabled)
		XenoAmp.context.sendBroadcast(it)
	}

	fun viperEnable() {
		// All five flags must be true; if any reply is missing, the call does nothing and
		// canUseEqualizer keeps its current value.
		if (viperDriverStatusReturned && isViperDriverUsable && viperTakeoverEffectReturned && isViperControlGranted && viperQueryEqualizerReturned) {
			if (eqFreqs.size ==0) return
			// Sends only when the local flag shows it off, so repeated viperEnable calls broadcast
			// nothing new.
			if (!viperDriverEnabled) {
				viperSetDriverEnabled(true)
			}
			if (!viperEqualizerEnabled) {
				viperSetEQEnabled(true)
			}
			XenoApiTesters.canUseEqualizer = true
		}
	}

	fun setViperDriverEnabled(enabled: Boolean) {
		// Only updates the local flag; nothing is broadcast.
		ViperUtils.viperDriverEnabled = enabled
	}

	fun setViperDriverStatusReturned(b: Boolean) {
		viperDriverStatusReturned = b
	}


	fun setViperEqualizerBands(bandCount: Int) {
	}

	fun setViperEqualizerReturned(b: Boolean) {
		viperQueryEqualizerReturned = b
	}

	fun setViperEffectControlGranted(granted: Boolean) {
		isViperControlGranted = granted
	}

	fun setViperEqualizerFreqsFromArray(faBandFreq: FloatArray) {
		// Copies the array element by element, so later writes to the caller's array do not change
		// eqFreqs.
		var array =  FloatArray(faBandFreq.size)
		for (c in array.indices) array[c] = faBandFreq[c]
		eqFreqs = array
	}


}
