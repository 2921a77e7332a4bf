/*
 * Models one DSP control knob: a value clamped to a min to max range, paired with a frequency. It
 * is built either from numbers or from a JDOM element whose named children supply each field. The
 * nested holder groups named lists of such knobs per effect and can load equalizer values from an
 * int array.
 */
package pl.dranonia.xenoamp.dsp

import org.jdom2.Element

class DSPProfilePot(mi:Float, ma: Float, va: Float, fr: Float) {

	/**
	 * With min 0 and max 10, setting 12 stores 10. Because init assigns min and max before value,
	 * the starting value is clamped against the given range.
	 */
	var value: Float = 0.0f
		set(v) { field = if (v<min) min else if (v>max) max else v }

	var min: Float
	var max: Float

	var frequency: Float

	init {
		min = mi
		max = ma
		value = va
		frequency = fr
	}

	companion object {
		var minName = "min"
		var maxName = "max"
		var valName = "value"
		var freqName = "frequency"
	}

	/**
	 * Each field is read on its own, and a missing or unparsable child leaves that field at 0. The
	 * value is read after min and max, so a missing max clamps any positive value to 0.
	 */
	constructor(e: Element):this(0.0f,0.0f,0.0f,0.0f) {
		try { min = e.getChild(minName).value.toFloat() } catch (poof:Exception) {}
		try { max = e.getChild(maxName).value.toFloat() } catch (poof:Exception) {}
		try { value = e.getChild(valName).value.toFloat() } catch (poof:Exception) {}
		try { frequency = e.getChild(freqName).value.toFloat() } catch (poof:Exception) {}
	}

	override fun toString():String {
		return "${frequency} = $value ($min;$max)"
	}

	class DSPProfileJson {
		var name: String = ""
		var EQUA: List<DSPProfilePot>? = null
		var BASX: List<DSPProfilePot>? = null
		var VIRT: List<DSPProfilePot>? = null
		var EQUV: List<DSPProfilePot>? = null
		/**
		 * Sets the i-th pot from tablica[i], still clamped by that pot's range. The array must be
		 * at least as long as EQUA, and nothing happens when EQUA is null.
		 */
		fun equalizerFromArray(tablica:IntArray) {
			EQUA?.forEachIndexed { i, dspProfilePot -> dspProfilePot.value = tablica[i].toFloat() }
		}
	}
}
