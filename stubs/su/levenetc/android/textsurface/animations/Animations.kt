// Stand-in for TextSurface (su.levenetc.android.textsurface, not served): the animations the app builds.
// Each runs a ValueAnimator over its duration on the surface and leaves its text shown or hidden as named.
package su.levenetc.android.textsurface.animations

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import su.levenetc.android.textsurface.Text
import su.levenetc.android.textsurface.TextSurface
import su.levenetc.android.textsurface.interfaces.ISurfaceAnimation

/** One timed change of one text (or of none: Delay); [zmień] gets the fraction 0..1. */
abstract class SurfaceAnimation internal constructor(private val tekst: Text?, private val czas: Int) : ISurfaceAnimation {
    override val texts: List<Text> get() = listOfNotNull(tekst)

    override fun prepare(surface: TextSurface) {}

    internal abstract fun zmień(f: Float, surface: TextSurface)

    override fun start(surface: TextSurface, onEnd: () -> Unit) {
        zmień(0f, surface)
        val a = ValueAnimator.ofFloat(0f, 1f)
        a.duration = czas.toLong()
        a.addUpdateListener { zmień(it.animatedValue as Float, surface); surface.invalidate() }
        a.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                zmień(1f, surface)
                surface.invalidate()
                onEnd()
            }
        })
        a.start()
    }
}

abstract class AnimationsSet(vararg val animations: ISurfaceAnimation) : ISurfaceAnimation {
    override val texts: List<Text> get() = animations.flatMap { it.texts }.distinct()
    override fun prepare(surface: TextSurface) = animations.forEach { it.prepare(surface) }
}

class Parallel(vararg animations: ISurfaceAnimation) : AnimationsSet(*animations) {
    override fun start(surface: TextSurface, onEnd: () -> Unit) {
        var zostało = animations.size
        if (zostało == 0) onEnd()
        animations.forEach { it.start(surface) { if (--zostało == 0) onEnd() } }
    }
}

class Sequential(vararg animations: ISurfaceAnimation) : AnimationsSet(*animations) {
    override fun start(surface: TextSurface, onEnd: () -> Unit) = odpal(0, surface, onEnd)

    private fun odpal(i: Int, surface: TextSurface, onEnd: () -> Unit) {
        if (i >= animations.size) onEnd() else animations[i].start(surface) { odpal(i + 1, surface, onEnd) }
    }
}

class Delay private constructor(czas: Int) : SurfaceAnimation(null, czas) {
    override fun zmień(f: Float, surface: TextSurface) {}

    companion object {
        @JvmStatic fun duration(duration: Int) = Delay(duration)
    }
}

class Alpha private constructor(private val tekst: Text, czas: Int, private val pokaż: Boolean) : SurfaceAnimation(tekst, czas) {
    override fun prepare(surface: TextSurface) { if (pokaż) { tekst.widoczność = 0f; tekst.alfa = 255 } }
    override fun zmień(f: Float, surface: TextSurface) { tekst.widoczność = if (pokaż) f else 1f - f }

    companion object {
        @JvmStatic fun show(text: Text, duration: Int) = Alpha(text, duration, true)
        @JvmStatic fun hide(text: Text, duration: Int) = Alpha(text, duration, false)
    }
}

class Scale(private val tekst: Text, duration: Int, private val from: Float, private val to: Float, private val pivot: Int) : SurfaceAnimation(tekst, duration) {
    override fun zmień(f: Float, surface: TextSurface) {
        tekst.osSkali = pivot
        tekst.skala = from + (to - from) * f
    }
}

/** Turns the text in from 90 degrees about a centre axis (1 = x, 2 = y) or a hinge on a side. */
class Rotate3D private constructor(private val tekst: Text, czas: Int, private val oś: Int, private val zawias: Int) : SurfaceAnimation(tekst, czas) {
    override fun prepare(surface: TextSurface) { tekst.alfa = 255; zmień(0f, surface) }
    override fun zmień(f: Float, surface: TextSurface) {
        tekst.osObrotu = zawias
        if (oś == 1) tekst.kątX = 90f * (1f - f) else tekst.kątY = 90f * (1f - f)
    }

    companion object {
        /**
         * The direction argument is ignored in this stub, so the text always turns the same way;
         * in the TextSurface library it chooses whether the text turns clockwise or
         * counter-clockwise.
         */
        @JvmStatic fun showFromCenter(text: Text, duration: Int, direction: Int, axis: Int) = Rotate3D(text, duration, axis, 0)
        @JvmStatic fun showFromSide(text: Text, duration: Int, pivot: Int) =
                Rotate3D(text, duration, if (pivot and (TextSurface.GÓRA or TextSurface.DÓŁ) != 0) 1 else 2, pivot)
    }
}

/** Moves the text in from beyond the given surface edge, or out past it. */
class Slide private constructor(private val strona: Int, private val tekst: Text, czas: Int, private val pokaż: Boolean) : SurfaceAnimation(tekst, czas) {
    override fun prepare(surface: TextSurface) { if (pokaż) { tekst.alfa = 255; zmień(0f, surface) } }
    override fun zmień(f: Float, surface: TextSurface) {
        val r = surface.bounds(tekst)
        val k = if (pokaż) 1f - f else f
        tekst.przesX = k * when { strona and TextSurface.LEWA != 0 -> -r.right; strona and TextSurface.PRAWA != 0 -> surface.width - r.left; else -> 0f }
        tekst.przesY = k * when { strona and TextSurface.GÓRA != 0 -> -r.bottom; strona and TextSurface.DÓŁ != 0 -> surface.height - r.top; else -> 0f }
    }

    companion object {
        @JvmStatic fun showFrom(side: Int, text: Text, duration: Int) = Slide(side, text, duration, true)
        @JvmStatic fun hideFrom(side: Int, text: Text, duration: Int) = Slide(side, text, duration, false)
    }
}

/** Which side a ShapeReveal uncovers (show) or covers (hide) the text from. */
class SideCut private constructor(internal val strona: Int, internal val pokaż: Boolean) {
    companion object {
        @JvmStatic fun show(side: Int) = SideCut(side, true)
        @JvmStatic fun hide(side: Int) = SideCut(side, false)
    }
}

class ShapeReveal private constructor(private val tekst: Text, czas: Int, private val cięcie: SideCut, private val ukryjNaKoniec: Boolean) : SurfaceAnimation(tekst, czas) {
    override fun prepare(surface: TextSurface) { if (cięcie.pokaż) { tekst.alfa = 255; zmień(0f, surface) } }
    override fun zmień(f: Float, surface: TextSurface) {
        tekst.stronaOdsłony = cięcie.strona
        tekst.odsłonięcie = if (cięcie.pokaż) f else 1f - f
        if (f == 1f && ukryjNaKoniec) tekst.widoczność = 0f
    }

    companion object {
        @JvmStatic fun create(text: Text, duration: Int, sideCut: SideCut, hideWhenDone: Boolean) = ShapeReveal(text, duration, sideCut, hideWhenDone)
    }
}

/** Moves the whole surface so that the text's pivot point comes to the surface centre. */
class TransSurface(duration: Int, private val tekst: Text, private val pivot: Int) : SurfaceAnimation(tekst, duration) {
    private var odX = 0f
    private var odY = 0f

    override fun start(surface: TextSurface, onEnd: () -> Unit) {
        odX = surface.przesX
        odY = surface.przesY
        super.start(surface, onEnd)
    }

    override fun zmień(f: Float, surface: TextSurface) {
        val p = TextSurface.punkt(surface.bounds(tekst), pivot)
        surface.przesX = odX + (surface.width / 2f - p.x - odX) * f
        surface.przesY = odY + (surface.height / 2f - p.y - odY) * f
    }
}
