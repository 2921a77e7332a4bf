/*
 * Pulses a view by scaling it between normal and double size three times, on both axes at once.
 */
package pl.dranonia.xenoamp

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.view.View
import android.view.animation.LinearInterpolator

internal object NewMainActivityAnimateAdd : Function1<View,Unit> {

    override fun invoke(add:View) {
        val set = AnimatorSet()

        // The keyframes run 1 to 2 to 1 three times over six steps, so 800 ms with the linear
        // interpolator gives about 133 ms per step.
        val lX = ObjectAnimator.ofFloat(add, "scaleX", 1f, 2f, 1f, 2f, 1f, 2f, 1f)
        val lY = ObjectAnimator.ofFloat(add, "scaleY", 1f, 2f, 1f, 2f, 1f, 2f, 1f)
        set.playTogether(lX, lY)
        set.duration = 800
        set.interpolator = LinearInterpolator()
        set.start()
    }
}
