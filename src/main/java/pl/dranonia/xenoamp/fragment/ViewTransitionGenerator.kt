/*
 * Builds a static Ken Burns transition: the source rectangle, shifted vertically by the
 * background's aspect, is both start and end for 10000 ms.
 */
package pl.dranonia.xenoamp.fragment

import android.graphics.Rect
import android.graphics.RectF
import android.view.View
import android.view.animation.LinearInterpolator
import com.flaviofaria.kenburnsview.Transition
import com.flaviofaria.kenburnsview.TransitionGenerator
import pl.dranonia.android.find
import pl.dranonia.xenoamp.R

internal class ViewTransitionGenerator(private val view: View) : TransitionGenerator
{
	override fun generateNextTransition(srcRect: RectF, destinationRect: RectF): Transition {
		val result = RectF()
		var skurwysyn = Rect()
		val mBackgroundDrawable = view.find<View>(R.id.tlo)
		if (mBackgroundDrawable != null) {
			mBackgroundDrawable.getDrawingRect(skurwysyn)
		}
		result.set(srcRect)
		val proporcja = srcRect.right
		val gorcejpizda = srcRect.bottom
		val dziwka = skurwysyn.right
		val pizda = skurwysyn.bottom
		// przesunięcie w pionie, żeby wycentrować obrazek względem tła
		val offset = if (dziwka > 0) (proporcja * pizda / dziwka - gorcejpizda) / 2 else 0f
		result.top -= offset
		result.bottom -= offset
		return Transition(result, result, 10000, LinearInterpolator())
	}
}
