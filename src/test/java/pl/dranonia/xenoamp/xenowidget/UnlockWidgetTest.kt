package pl.dranonia.xenoamp.xenowidget

import android.os.Looper
import android.view.MotionEvent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class UnlockWidgetTest {
    private val zdarzenia = ArrayList<String>()
    private val widżet = UnlockWidget(RuntimeEnvironment.getApplication(), null).apply {
        setActionListener(object : UnlockWidget.UnlockListener {
            override fun onUnlock() { zdarzenia += "unlock" }
            override fun onPrev() { zdarzenia += "prev" }
            override fun onNext() { zdarzenia += "next" }
            override fun onPlayPause() { zdarzenia += "play" }
            override fun onVolume(direction: Int) { zdarzenia += "vol$direction" }
        })
        layout(0, 0, 400, 400)   // padlock at (200,200), ring buttons 160 px away: next right, unlock below
    }

    private fun gest(vararg punkty: Pair<Float, Float>) {
        punkty.forEachIndexed { i, (x, y) ->
            val akcja = when (i) { 0 -> MotionEvent.ACTION_DOWN; punkty.size - 1 -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            widżet.dispatchTouchEvent(MotionEvent.obtain(0, 10L * i, akcja, x, y, 0))
        }
        shadowOf(Looper.getMainLooper()).idleFor(1100, TimeUnit.MILLISECONDS)   // the ring fades out
    }

    // dragging from the padlock to a ring button fires it; circling without the padlock steps
    // the volume; a drag that did not start on the padlock fires nothing.
    @Test
    fun padlockDragFiresRingButtonAndCirclingStepsVolume() {
        gest(200f to 200f, 280f to 200f, 360f to 200f)
        gest(200f to 200f, 200f to 360f)
        gest(350f to 200f, 350f to 201f, 342f to 247f, 342f to 247f)
        gest(300f to 300f, 360f to 200f)
        assertEquals(listOf("next", "unlock", "vol1"), zdarzenia)
    }
}
