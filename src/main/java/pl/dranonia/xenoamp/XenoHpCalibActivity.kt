/*
 * Runs a step-by-step headphone calibration wizard that shows one page at a time, drives a
 * XenoAudioCalibrators test and returns the measured equalizer values to the caller. The page
 * index aktualnaStrona selects an entry of strony, and ustawStronę draws it on the UI thread. The
 * service is bound in onStart and released in onStop, and the equalizer check on page 3 needs it
 * before a test can start. Once a test is running, the two buttons answer the calibrator through
 * słyszałem or nieSłyszałem. The calibrator reports back through the listener callbacks below, and
 * onEndTest puts the results into the "equalizers" extra with RESULT_OK.
 */
package pl.dranonia.xenoamp

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.os.Vibrator
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import com.orhanobut.logger.Logger

import de.greenrobot.event.EventBus

import java.util.Vector

import nurik.wizard.ui.StepPagerStrip

import pl.dranonia.android.find
import pl.dranonia.android.kitkatOrNewer
import pl.dranonia.android.withView
import pl.dranonia.xenoamp.event.EventKomunikatuBledu
import pl.dranonia.xenoamp.helper.ViperUtils
import pl.dranonia.xenoamp.helper.XenoApiTesters
import pl.dranonia.xenoamp.helper.XenoAudioCalibrators
import pl.dranonia.xenoamp.helper.XenoUtility
import pl.dranonia.xenoamp.xenoservice.LocalBinder
import pl.dranonia.xenoamp.xenoservice.XenoAmpService

class XenoHpCalibActivity : AppCompatActivity(), ServiceConnection, XenoAudioCalibrators.CalibratorListener {
    /**
     * Page index into strony: 0 to 3 are the intro pages, with 3 running the test, 4 and 5 follow
     * the test, and 6 is the error page. It is saved in onSaveInstanceState and restored in
     * onCreate.
     */
    internal var aktualnaStrona = 0
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected and onStop, so a later
     * onStart binds again.
     */
    internal var serwis: XenoAmpService? = null
    /**
     * Pages in display order, so a position in this list is the page number that aktualnaStrona
     * and ustawStronę use.
     */
    private val strony = Vector<Strona>()
    private val calib = XenoAudioCalibrators()

    /**
     * Hides the system bars only on KitKat or newer, and only while the window has focus and
     * immersive mode has not been turned off.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        if (kitkatOrNewer()) {
            super.onWindowFocusChanged(hasFocus)
            if (hasFocus && !XenoAmp.disableImmersive) {
                val decorView = window.decorView
                decorView.systemUiVisibility = (
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                or View.SYSTEM_UI_FLAG_FULLSCREEN
                                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        ) //W pełnym ekranie
            }
        }
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        serwis = null
    }

    @Suppress("UNCHECKED_CAST")
    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        // The cast assumes the service returns a LocalBinder from onBind.
        val lb = service as LocalBinder<XenoAmpService>
        serwis = lb.service
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        //Zmiana kolorów
        setTheme(XenoAmp.selectedTheme)
        super.onCreate(savedInstanceState)
        calib.listener = this
        setContentView(R.layout.wizard_page)

        strony.add(Strona("1", XenoAmp.context.getString(R.string.calibHpTitle10), XenoAmp.context.getString(R.string.calibHp10), null))
        strony.add(Strona("2", XenoAmp.context.getString(R.string.calibHpTitle20), XenoAmp.context.getString(R.string.calibHp20), null))
        // The page text gets the number of equalizer bands of the active backend,
        // ViperUtils.eqFreqs when Viper is used and XenoApiTesters.androidEqFreqs otherwise.
        strony.add(Strona("3", XenoAmp.context.getString(R.string.calibHpTitle30),
                String.format(XenoAmp.context.getString(R.string.calibHp30), (if (XenoAmp.useViper) ViperUtils.eqFreqs.size else XenoApiTesters.androidEqFreqs.size)), null))
        strony.add(Strona("4", XenoAmp.context.getString(R.string.calibHpTitle40), XenoAmp.context.getString(R.string.calibHp40), null))
        strony.add(Strona("5", XenoAmp.context.getString(R.string.calibHpTitle50), XenoAmp.context.getString(R.string.calibHp50), null))
        strony.add(Strona("5", XenoAmp.context.getString(R.string.calibHpTitle60), XenoAmp.context.getString(R.string.calibHp60), null))
        // Index 6, shown with Next hidden after a SecurityException from the calibrator or an
        // errorLenovo event.
        strony.add(Strona("", getString(R.string.error), getString(R.string.errorLenovo), null))

        // Only sets the index, because onStart calls ustawStronę again with aktualnaStrona.
        if (savedInstanceState != null) ustawStronę(savedInstanceState.getInt("strona"), true)
    }

    override fun onStart() {
        super.onStart()
        try {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } catch (e: Exception) {
            Logger.d("Problem z wakelockiem:", e)
        }

        // Binds only when no service is held; onServiceDisconnected and onStop clear serwis so a
        // later start binds again.
        if (serwis == null) bindService(Intent(this, XenoAmpService::class.java), this, Context.BIND_AUTO_CREATE)

        withView<Button>(R.id.dalej_button) {
            setOnClickListener {
                // On page 3 with no test running, the test starts only when the service is bound
                // and has an "EQUA" effect. Otherwise the click does nothing.
                if (aktualnaStrona == 3) {
                    if (!calib.isHeadphoneTestInProgress()) {
                        val efekt = serwis?.getAudioEffectByUid("EQUA")
                        if (efekt != null) {
                            try {
                                calib.calibrateHeadphones()
                                return@setOnClickListener
                            } catch (e: SecurityException) {
                                ustawStronę(6, false)
                                return@setOnClickListener
                            }

                        }
                        return@setOnClickListener
                    }

                    // While a test runs, both buttons are hidden, the background turns green and
                    // the phone vibrates for 500 ms before the answer is sent. onRange shows the
                    // buttons again.
                    visibility = View.INVISIBLE
                    find<Button>(R.id.cancel_button)?.visibility = View.INVISIBLE
                    withView<TextView>(R.id.skrot) { setText(R.string.calibKeepListening) }
                    withView<View>(R.id.RootView) { setBackgroundColor(0xFF88FF88.toInt()) }
                    val v = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                    v.vibrate(500)
                    calib.słyszałem()
                } else {
                    nastStrona()
                }
            }
        }
        withView<Button>(R.id.cancel_button) {
            setOnClickListener {
                // During a test this button sends the negative answer. On any other page, or on
                // page 3 with no test running, it cancels the calibrator.
                if (aktualnaStrona == 3 && calib.isHeadphoneTestInProgress()) {
                    visibility = View.INVISIBLE
                    find<Button>(R.id.dalej_button)?.visibility = View.INVISIBLE
                    withView<TextView>(R.id.skrot) { setText(R.string.calibKeepListening) }
                    withView<View>(R.id.RootView) { setBackgroundColor(0xFF88FF88.toInt()) }
                    val v = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                    v.vibrate(500)
                    calib.nieSłyszałem()
                } else {
                    calib.cancel()
                }
            }
        }
        ustawStronę(aktualnaStrona, true)

    }

    /**
     * Pages 0 to 2 step forward. Page 3 is handled by the Next listener and does nothing here.
     * From page 4 onward the activity finishes, keeping any result that onEndTest set.
     */
    internal fun nastStrona() {

        if (aktualnaStrona >= 4) {
            resetCounter()
            finish()
        } else if (aktualnaStrona < 3)
            zwiększStronę(true)
    }

    public override fun onSaveInstanceState(savedInstanceState: Bundle) {
        savedInstanceState.putInt("strona", aktualnaStrona)
        super.onSaveInstanceState(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        // Registration is needed for onEventMainThread and lasts only while the activity is
        // resumed.
        EventBus.getDefault().register(this)

    }

    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
    }

    override fun onStop() {

        super.onStop()
        // Stops a running test before the service is released.
        calib.cancel()
        try {
            // This throws IllegalArgumentException when the service is not bound, which is caught
            // and logged.
            unbindService(this)
        } catch (e: IllegalArgumentException) {
            Logger.d("HPCal: Service not bound anymore!")
        }
        serwis = null

    }

    override fun onDestroy() {
        super.onDestroy()
        resetCounter()
        XenoUtility.unbindDrawables(findViewById(R.id.RootView))
    }

    private fun resetCounter() {

        ustawStronę(0, true)

    }

    /**
     * Button labels follow the calibrator state, so the buttons read as hear or don't hear while a
     * test runs. The extra view is replaced only when dodatek is non-null, so otherwise the
     * previous content stays.
     */
    private fun setAllFields(s: Strona, visible: Boolean = true) {
        withView<Button>(R.id.dalej_button) {
            visibility = if (visible) View.VISIBLE else View.INVISIBLE
            text = if (calib.isHeadphoneTestInProgress()) getString(R.string.calibHpHear) else getString(R.string.Next)
        }
        withView<Button>(R.id.cancel_button) {
            visibility = if(visible) View.VISIBLE else View.INVISIBLE
            if(calib.isHeadphoneTestInProgress())text = getString (R.string.calibHpDontHear) else text = getString(R.string.Cancel)
        }
        withView<TextView>(R.id.skrot) { text = s.skrot }
        withView<TextView>(R.id.opis) { text = s.opis }
        withView<View>(R.id.RootView) {
            setBackgroundColor(0x00000000)
        }

        if (s.dodatek != null) withView<LinearLayout>(R.id.additional_layout) {
            removeAllViews()
            addView(s.dodatek)

        }
    }

    /**
     * Sets the index at once but draws on the UI thread. An index outside strony throws inside the
     * try and is silently ignored, which leaves the screen unchanged. The strip counts all 7
     * pages, including the error page.
     */
    internal fun ustawStronę(strona: Int, widaćDalej: Boolean) {
        aktualnaStrona = strona
        runOnUiThread {
            try {
                val s = strony.elementAt(aktualnaStrona)
                setAllFields(s, widaćDalej)

                withView<StepPagerStrip>(R.id.strip) {
                    currentPage = aktualnaStrona
                    pageCount = strony.size
                }
            } catch (e: Exception) {
            }
        }
    }

    private fun zwiększStronę(widaćDalej: Boolean) {
        aktualnaStrona += 1
        ustawStronę(aktualnaStrona, widaćDalej)
    }

    /**
     * Shows a temporary page with the phase frequency in its title. This page is not in strony,
     * and aktualnaStrona stays 3.
     */
    override fun onBeginPhase(freq: Int) {
        try {
            runOnUiThread {
                setAllFields(Strona("",String.format(XenoAmp.context.getString(R.string.calibHpTitle70), freq), XenoAmp.context.getString(R.string.calibHp70), null))
            }
        } catch (e: Exception) {
            Logger.d("Problem w onBeginPhase", e)
        }

    }

    /**
     * Each finished phase starts the next one right away.
     */
    override fun onPhaseDone() {
        calib.nextHeadphoneTest()
    }

    /**
     * Moves to page 4 and divides each value by 10 with truncating integer division, for example
     * -35 becomes -3. The result is only set here, and the activity closes when Next is pressed on
     * page 4.
     */
    override fun onEndTest(wyniki:IntArray) {
        ustawStronę(4, true)
        for (i in wyniki.indices)
        wyniki[i]=wyniki[i].div(10)
        val resultIntent = Intent()
        resultIntent.putExtra("equalizers", wyniki)
        setResult(Activity.RESULT_OK, resultIntent)
    }

    /**
     * Resets to page 0 and closes the activity without setting a result.
     */
    override fun onCancel() {
        try {
            resetCounter()
            finish()
        } catch (e: Exception) {
            Logger.d("Problem w onEndTest", e)
        }
    }

    override fun onBeginTest() {

    }

    /**
     * Called once the calibrator has a reading. It shows both buttons again and the reading, for
     * example "1000Hz @ -1200mB".
     */
    override fun onRange(freq: Int, vol: Int) {
        runOnUiThread {
            withView<Button>(R.id.dalej_button) { visibility = View.VISIBLE }
            withView<Button>(R.id.cancel_button) { visibility = View.VISIBLE }
            withView<View>(R.id.RootView) { setBackgroundColor(0x00000000) }
            withView<TextView>(R.id.skrot) { text = "${freq}Hz @ ${vol}mB" }
        }
    }

    /**
     * Any calibrator error closes the activity without a result.
     */
    override fun onError(e: XenoAudioCalibrators.CalibError) {
        try {
            resetCounter()
            finish()
            Logger.d("Error in calibrator")
        } catch (e1: Exception) {
        }
    }

    /**
     * EventBus calls this on the main thread. The event data is cast to Int, and only the
     * errorLenovo id switches to the error page.
     */
    fun onEventMainThread(e: EventKomunikatuBledu) {
        val errId = e.data as Int
        if (errId == R.string.errorLenovo) {
            ustawStronę(6, false)
        }
    }

    override fun onDeviceDataReady(success: Boolean) {

    }


    /**
     * Holds one wizard page: its title, its text and an optional extra view. The first constructor
     * argument is a plain parameter and is not stored.
     */
    private inner class Strona internal constructor(n: String, internal var skrot: String,
                                                    internal var opis: String, internal var dodatek: View?)

}
