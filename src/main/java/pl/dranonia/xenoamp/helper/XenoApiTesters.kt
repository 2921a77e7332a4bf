/*
 * Probes at runtime which platform audio effects and support classes work on this device and
 * stores the results in shared flags and ranges. tryAndSetupAndroidEqParams runs three effect
 * tests. Each test builds a throwaway effect on session 0, exercises it, and releases it in
 * finally; any Throwable counts as unsupported. The equalizer test also records the band level
 * range and centre frequencies. tryRating checks whether RatingCompat can be loaded.
 */
package pl.dranonia.xenoamp.helper

import android.media.audiofx.BassBoost
import android.media.audiofx.Equalizer
import android.media.audiofx.Virtualizer
import android.os.Build

import com.orhanobut.logger.Logger

import java.util.Locale

object XenoApiTesters {

	var canUseEqualizer: Boolean = false
	var canUseBassBoost = false
	var canUseVirtualizer = false
	var virtuStrengtSupported = false
	var bbStrengtSupported = false
	var androidEqLoLevel = -1f
	var androidEqHiLevel = -1f
	var androidEqFreqs = FloatArray(0)
	var hasWorkingRatingCompat = true

	/**
	 * True only on API 21 or 22 when the manufacturer string contains "huawei" in any case.
	 */
	fun isHuawei() = (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1 || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) && Build.MANUFACTURER.toLowerCase(Locale.getDefault()).contains("huawei")

	fun tryAndSetupAndroidEqParams() {
		canUseEqualizer = canUseEqualizerTest()
		canUseBassBoost = canUseBassBoostTest()
		canUseVirtualizer = canUseVirtualizerTest()
	}

	fun tryRating() {
		hasWorkingRatingCompat = hasWorkingRatingCompat()
	}

	private fun hasWorkingRatingCompat(): Boolean {
		try {
			// Class.forName throws rather than returning null; both caught failures lead to false.
			return Class.forName("android.support.v4.media.RatingCompat") != null
		} catch (e: Error) {
		} catch (e: ClassNotFoundException) {}

		return false
	}

	private fun canUseEqualizerTest(): Boolean {
		var probe: Equalizer? = null
		try {
			// Priority 1000 on session 0; the instance is kept in probe so finally can release it
			// even if a later call throws.
			val equalizer = Equalizer(1000, 0).also { probe = it }
			val bands = equalizer.numberOfBands

			androidEqLoLevel = equalizer.bandLevelRange[0].toFloat() //MIN
			androidEqHiLevel = equalizer.bandLevelRange[1].toFloat() //MAX

			// A reported range of 0..0 is replaced with -1500..1500 millibels.
			if (androidEqLoLevel == 0f && androidEqHiLevel == 0f) {
				androidEqLoLevel = -1500f
				androidEqHiLevel = 1500f
			}

			if (bands > 0) {
				equalizer.setBandLevel(0.toShort(), androidEqHiLevel.toInt().toShort())
				androidEqFreqs = FloatArray(bands.toInt())
				for (c in 0 until bands) {
					// Centre frequencies come in milliHertz, so dividing by 1000 gives Hz, e.g.
					// 60000 becomes 60.
					androidEqFreqs[c] = equalizer.getCenterFreq(c.toShort()) / 1000f

					// Every band, band 0 included, ends at half the maximum, e.g. 1500 gives 750.
					equalizer.setBandLevel(c.toShort(), (androidEqHiLevel / 2).toInt().toShort())
				}
			}else{
				// With no bands, freqs are cleared and the test fails; finally still releases the
				// probe.
				androidEqFreqs = FloatArray(0)
				return false
			}
			// Toggled on then off to confirm enabling works without throwing.
			equalizer.enabled = true
			equalizer.enabled = false
			return true
		} catch (t: Throwable) {
			Logger.d("XenoTesters: your ROM doesn't support equalizer!", t)
		} finally {
			probe?.release()
		}

		return false
	}

	private fun canUseBassBoostTest(): Boolean {
		var probe: BassBoost? = null
		try {
			val bassBoost = BassBoost(1000, 0).also { probe = it }
			bbStrengtSupported = bassBoost.strengthSupported
			// Strength is set only when supported.
			if (bbStrengtSupported) bassBoost.setStrength(10.toShort())
			bassBoost.enabled = true
			bassBoost.enabled = false
			return true
		} catch (t: Throwable) {
			Logger.d("XenoTesters: your ROM doesn't support bass boost!", t)
		} finally {
			probe?.release()
		}

		return false
	}
	private fun canUseVirtualizerTest(): Boolean {
		var probe: Virtualizer? = null
		try {
			val virt = Virtualizer(1000, 0).also { probe = it }
			virtuStrengtSupported = virt.strengthSupported
			if (virtuStrengtSupported) virt.setStrength(10.toShort())
			virt.enabled = true
			virt.enabled = false
			return true
		} catch (t: Throwable) {
			Logger.d("XenoTesters: your ROM doesn't support virtualizer!", t)
		} finally {
			probe?.release()
		}

		return false
	}


}
