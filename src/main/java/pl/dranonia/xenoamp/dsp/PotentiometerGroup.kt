package pl.dranonia.xenoamp.dsp

import com.crashlytics.android.Crashlytics
import org.jdom2.Element
import java.util.LinkedList

/**
 * Holds an ordered list of pots for one effect, named by uid and optionally marked with a preset
 * index. Pots start zeroed, can be loaded from an XML element's children, or can be swapped
 * wholesale by applyProfile. Writes through set clear the preset, and isOn reports whether any pot
 * is nonzero or a preset is selected.
 */
open class PotentiometerGroup(size:Int) {

	/**
	 * -1 means no preset is selected, and each successful set resets it to -1.
	 */
	open var preset: Int = -1
	private var pot: List<DSPProfilePot>
	var uid: String = ""
	val size: Int get() = pot.size

	fun isOn(): Boolean {
		var on = false
		pot.forEach {
			on = on || it.value!=0.0f
		}
		return on || preset!=-1
	}

	/**
	 * Zeroed pots have min and max of 0, so any value set into them clamps to 0 until a profile is
	 * applied.
	 */
	init { pot = Array(size, { i:Int -> DSPProfilePot(0.0f,0.0f,0.0f,0.0f)} ).toList() }
	constructor(size:Int, e: Element):this(size) {
		// Takes the first size children of e in order, and throws if there are fewer.
		pot = Array(size, { i:Int -> DSPProfilePot(e.children[i])}).toList()
		uid = e.name
	}

	/**
	 * An out-of-range index is logged rather than thrown, and preset then stays unchanged.
	 */
	open operator fun set(s:Int, v: Float) {
		try {
			pot[s].value = v
			preset = -1
		} catch (t:Throwable) {
			Crashlytics.logException(t)
		}
	}

	/**
	 * Reads 0 for an index out of range.
	 */
	operator fun get(s:Int): Float = try {
										pot[s].value
									} catch (t:Throwable) {
										0.0f
									}

	fun forEach(it:(DSPProfilePot) -> Unit) {
		pot.forEach(it)
	}
	fun forEachIndexed(it:(index:Int,elem:DSPProfilePot) -> Unit) {
		pot.forEachIndexed(it)
	}

	override fun toString(): String = "$uid=${isOn()} $pot"
	/**
	 * Adopts the given list itself, so later sets change that preset's pot objects. A null list
	 * gives an empty group of size 0.
	 */
	fun applyProfile(preset: List<DSPProfilePot>?) {
		pot = preset ?: LinkedList<DSPProfilePot>()
    }
	fun zeruj() {
		// Goes through set, so it also clears preset.
		pot.forEachIndexed { i, _ -> set(i, 0.0f) }
	}
	fun convert(): List<DSPProfilePot> {
		// Returns a new list that still shares the same pot objects.
		return pot.toMutableList()
	}
}
