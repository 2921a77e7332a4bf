package pl.dranonia.xenoamp.dsp

/**
 * Potentiometer group with low and high limits. It forwards each band change to an optional
 * listener, scaled down by 100, so 250 arrives as 2.5.
 */
open class GraphicEqualizer(ile:Int, val eqLo:Float, val eqHi:Float)
	: PotentiometerGroup(ile) {

    var bandListener:BandListener? = null
    override fun set(s: Int, v: Float) {
        super.set(s, v)
        bandListener?.setBand(s, v / 100)
    }

    interface BandListener {
        fun setBand(s:Int, v:Float)
    }
}
