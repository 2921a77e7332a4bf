package pl.dranonia.utility

import java.util.Random

/**
 * 1/f^alpha noise: white Gaussian noise (sigma 1) through an all-pole filter of the given order,
 * the filter taps being a(k) = a(k-1) * (k - 1 - alpha/2) / k with a(0) = 1.
 */
class PinkNoise(alpha: Int, poles: Int) {
    private val wagi = DoubleArray(poles)
    private val historia = DoubleArray(poles)
    private val los = Random()

    init {
        var a = 1.0
        for (k in 1..poles) {
            a *= (k - 1 - alpha / 2.0) / k
            wagi[k - 1] = a
        }
    }

    fun nextValue(): Double {
        var x = los.nextGaussian()
        for (i in wagi.indices) x -= wagi[i] * historia[i]
        if (historia.isNotEmpty()) {
            System.arraycopy(historia, 0, historia, 1, historia.size - 1)
            historia[0] = x
        }
        return x
    }
}
