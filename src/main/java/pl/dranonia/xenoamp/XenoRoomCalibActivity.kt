/*
 * Runs a step-by-step room and microphone calibration wizard that shows one entry of strony at a
 * time, chosen by the index aktualnaStrona. onStart binds the audio service, shows a waiting page
 * and asks calib to prepare device data. From then on calib drives the wizard through
 * CalibratorListener callbacks (data ready, phase begun, test ended, error, cancel), each of which
 * jumps to a fixed page index. The Next button either advances the page or starts a calib step,
 * depending on the current index. Room results are negated and returned to the caller as
 * "equalizers", while results with more than 30 values are formatted as an XML entry and offered
 * for sending by email.
 */
package pl.dranonia.xenoamp

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.support.v4.app.ActivityCompat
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
import pl.dranonia.android.kitkatOrNewer
import pl.dranonia.android.withView
import pl.dranonia.xenoamp.event.EventKomunikatuBledu
import pl.dranonia.xenoamp.helper.XenoAudioCalibrators
import pl.dranonia.xenoamp.helper.XenoUtility
import pl.dranonia.xenoamp.xenoservice.LocalBinder
import pl.dranonia.xenoamp.xenoservice.XenoAmpService

class XenoRoomCalibActivity : AppCompatActivity(), ActivityCompat.OnRequestPermissionsResultCallback, ServiceConnection, XenoAudioCalibrators.CalibratorListener {

    /**
     * Index into strony of the page on screen. The Next handler reads it to pick an action, and it
     * is saved under "strona" across recreation.
     */
    internal var aktualnaStrona = 0


    /**
     * Set while the service is bound and null after disconnect; nothing else in this class reads
     * it.
     */
    internal var serwis: XenoAmpService? = null
    /**
     * Its listener is set to this activity in onCreate, before onStart calls
     * przygotujDaneKalibracji, so every calibrator callback reaches the wizard.
     */
    internal var calib = XenoAudioCalibrators()

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        if (kitkatOrNewer()) {
            super.onWindowFocusChanged(hasFocus)
            if (hasFocus && !XenoAmp.disableImmersive) {
                val decorView = window.decorView
                // Reapplied on each focus gain, so fullscreen returns whenever focus leaves the
                // window and comes back.
                decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            }
        }
    }

    override fun onServiceConnected(className: ComponentName, service: IBinder) {
        // Assumes the binder is the LocalBinder handed out by XenoAmpService.
        this.serwis = (service as LocalBinder<*>).service as XenoAmpService
    }

    override fun onServiceDisconnected(className: ComponentName) {
        this.serwis = null
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        this.setTheme(XenoAmp.selectedTheme)
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.wizard_page)

        calib.listener = this

        //wszystkie strony
        strony.add(Strona("1", XenoAmp.context.getString(R.string.calibRoomTitle10), XenoAmp.context.getString(R.string.calibRoom10), null))
        // The order of adds fixes the page indices. Indices 0–6 are the room flow (0–2 info, 3
        // equalizer step, 4–5 measuring, 6 finish), and 7–14 are the microphone flow (7–10 info,
        // 11 microphone step, 12–13 measuring, 14 finish).
        strony.add(Strona("2", XenoAmp.context.getString(R.string.calibRoomTitle15), XenoAmp.context.getString(R.string.calibRoom15), null))
        strony.add(Strona("3", XenoAmp.context.getString(R.string.calibRoomTitle20), XenoAmp.context.getString(R.string.calibRoom20), null))
        strony.add(Strona("4", XenoAmp.context.getString(R.string.calibRoomTitle25), XenoAmp.context.getString(R.string.calibRoom25), null))
        strony.add(Strona("5", XenoAmp.context.getString(R.string.calibRoomTitle30), XenoAmp.context.getString(R.string.calibRoom30), null))
        strony.add(Strona("6", XenoAmp.context.getString(R.string.calibRoomTitle35), XenoAmp.context.getString(R.string.calibRoom35), null))
        strony.add(Strona("7", XenoAmp.context.getString(R.string.calibRoomTitle40), XenoAmp.context.getString(R.string.calibRoom40), null))
        strony.add(Strona("1", XenoAmp.context.getString(R.string.calibRoomTitle45), XenoAmp.context.getString(R.string.calibRoom45), null))
        strony.add(Strona("2", XenoAmp.context.getString(R.string.calibRoomTitle50), XenoAmp.context.getString(R.string.calibRoom50), null))
        strony.add(Strona("3", XenoAmp.context.getString(R.string.calibRoomTitle15), XenoAmp.context.getString(R.string.calibRoom55), null))
        strony.add(Strona("4", XenoAmp.context.getString(R.string.calibRoomTitle20), XenoAmp.context.getString(R.string.calibRoom60), null))
        strony.add(Strona("5", XenoAmp.context.getString(R.string.calibRoomTitle25), XenoAmp.context.getString(R.string.calibRoom25), null))
        strony.add(Strona("6", XenoAmp.context.getString(R.string.calibRoomTitle30), XenoAmp.context.getString(R.string.calibRoom30), null))
        strony.add(Strona("7", XenoAmp.context.getString(R.string.calibRoomTitle35), XenoAmp.context.getString(R.string.calibRoom35), null))
        strony.add(Strona("8", XenoAmp.context.getString(R.string.calibRoomTitle40), XenoAmp.context.getString(R.string.calibRoom65), null))

        // Pages 15–18 are special: 15 is the waiting page, 16 follows phase 4, 17 shows calibrator
        // errors and 18 shows the errorLenovo message.
        strony.add(Strona("", XenoAmp.context.getString(R.string.calibRoomTitle00), XenoAmp.context.getString(R.string.calibRoom00), null))
        strony.add(Strona("", XenoAmp.context.getString(R.string.calibRoomTitle100), XenoAmp.context.getString(R.string.calibRoom100), null))
        strony.add(Strona("", XenoAmp.context.getString(R.string.calibErrorTitle), XenoAmp.context.getString(R.string.calibErrorNormalize), null))
        strony.add(Strona("", this.getString(R.string.error), this.getString(R.string.errorLenovo), null))


        if (savedInstanceState != null) {
            // Re-shows the saved page with Next visible.
            ustawStronę(savedInstanceState.getInt("strona"), true)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Code 1 matches the request made through wyżebżżePermisję, whose result again decides
        // whether Next shows on page 0.
        if (!isFinishing && requestCode == 1) {
            ustawStronę(0, XenoAmp.wyżebżżePermisję(this, android.Manifest.permission.RECORD_AUDIO, 1))
        }
    }

    override fun onStart() {
        super.onStart()

        try {
            // Keeps the screen on during measurement; a failure here is ignored.
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } catch (ignored: Exception) {
        }

        // Binding happens on every start and is undone in onStop.
        bindService(Intent(this, XenoAmpService::class.java), this, Context.BIND_AUTO_CREATE)

        // Page 15 is shown with Next hidden while data is prepared, until onDeviceDataReady moves
        // to page 0 or 7.
        ustawStronę(15, false)
        calib.przygotujDaneKalibracji()

        this.withView<Button>(R.id.dalej_button) {
            setOnClickListener {
                // Pages 4, 5, 12, 13, 15 and 18 match no branch, so Next does nothing there. For
                // example, on page 11 Next only starts calibrateMicrophone, and the page stays
                // until onBeginPhase(2) moves it to 12.
                if (aktualnaStrona < 3) {//info
                    zwiększStronę(true)
                } else if (aktualnaStrona == 3) {//przycisk POKAŻ ekwalizator
                    calib.calibrateEqualizer()
                } else if (7 <= aktualnaStrona && 10 >= aktualnaStrona)//info
                {
                    zwiększStronę(true)
                } else if (aktualnaStrona == 11) {//przycik pokaż mikrofon
                    calib.calibrateMicrophone()
                } else if (aktualnaStrona == 6 || aktualnaStrona == 14)//przycisk "USTAW"
                {

                    resetCounter()
                    // Any result set earlier by onEndTest is still returned by this finish.
                    finish()
                } else if (aktualnaStrona == 16) {
                    // Page 16 leads back to microphone info page 8, and error page 17 leads back
                    // to the waiting page 15.
                    ustawStronę(8, true)
                } else if (aktualnaStrona == 17) {
                    ustawStronę(15, true)
                }
            }
        }

        this.withView<Button>(R.id.cancel_button) {
            setOnClickListener {
                calib.cancel()
            }
        }
    }

    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        savedInstanceState.putInt("strona", aktualnaStrona)
        super.onSaveInstanceState(savedInstanceState)
    }

    override fun onStop() {
        super.onStop()
        try {
            // Throws IllegalArgumentException when not bound, which is ignored.
            unbindService(this)
        } catch (ignored: IllegalArgumentException) {
        }
    }

    override fun onResume() {
        super.onResume()
        // Registered only between onResume and onPause, so onEventMainThread receives events only
        // while the activity is resumed.
        EventBus.getDefault().register(this)
    }


    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        XenoUtility.unbindDrawables(this.findViewById(R.id.RootView))
    }

    internal fun resetCounter() {
        aktualnaStrona = 0
    }

    internal fun ustawStronę(numerStrony: Int, widaćDalej: Boolean) {
        // The index changes at once on the calling thread, while the views change later on the UI
        // thread; calibrator callbacks may arrive from any thread.
        aktualnaStrona = numerStrony
        runOnUiThread {
            try {

                // An out-of-range index throws here and is swallowed, which leaves the old page on
                // screen while aktualnaStrona already holds the new value.
                val strona = strony.elementAt(aktualnaStrona)
                this.withView<Button>(R.id.dalej_button) {
                    if (widaćDalej)
                        setVisibility(View.VISIBLE)
                    else
                        setVisibility(View.INVISIBLE)
                }

                this.withView<TextView>(R.id.skrot) {
                    setText(strona.skrot)
                }

                this.withView<TextView>(R.id.opis) {
                    setText(strona.opis)
                }

                this.withView<View>(R.id.RootView) {
                    setBackgroundColor(Color.TRANSPARENT)
                }

                // A null dodatek leaves any previously added views in place; every page here
                // passes null.
                if (strona.dodatek != null) {
                    this.withView<LinearLayout>(R.id.additional_layout) {
                        removeAllViews()
                        addView(strona.dodatek)
                    }
                }
                this.withView<StepPagerStrip>(R.id.strip) {
                    // Receives the index and then the total of 19 pages.
                    setCurrentPage(aktualnaStrona)
                    setPageCount(strony.size)
                }
            } catch (ignored: Exception) {
            }
        }
    }

    internal fun zwiększStronę(widaćDalej: Boolean) {
        aktualnaStrona++
        this.ustawStronę(aktualnaStrona, widaćDalej)
    }

    override fun onBeginPhase(freq: Int) {
        try {
            Logger.d("W onbeginphase:$freq")
            // freq is used as a phase number: 0→4, 1→5, 2→12, 3→13 and 4→16, with Next shown only
            // on 16. Any other value leaves the page unchanged.
            if (freq == 0) {
                ustawStronę(4, false)
            } else if (freq == 1) {
                ustawStronę(5, false)
            } else if (freq == 2) {
                ustawStronę(12, false)
            } else if (freq == 3) {
                ustawStronę(13, false)
            } else if (freq == 4) {
                ustawStronę(16, true)
            }
        } catch (ex: Exception) {
            Logger.d("Problem w onBeginPhase", ex)
        }

    }

    override fun onBeginTest() {

    }

    override fun onRange(min: Int, max: Int) {

    }

    override fun onPhaseDone() {

    }

    override fun onEndTest(wyniki: IntArray) {
        Logger.d("Koniec testu")
        // Steps off the current measuring page, for example from 5 to 6, where Next ends the
        // wizard.
        zwiększStronę(true)
        // More than 30 values are treated as a microphone response, and słyszalne is indexed in
        // parallel with wyniki.
        if (wyniki.size > 30) {

            val słyszalne = calib.dajTabelęSłyszalnychDźwięków()

            Logger.d("Mamy kalibracje mikrofonu!")

            // Builds one DeviceEntry element for this model, holding one MicrophoneResponse
            // element per index pairing frequency with response.
            var kalibracja = "<DeviceEntry Name=\"" + Build.MODEL + "\">"
            for (i in wyniki.indices) {
                kalibracja += "<MicrophoneResponse Frequency=\"" + słyszalne[i] + "\" Response=\"" + wyniki[i] + "\" />"
            }

            kalibracja += "</DeviceEntry>"


            val email = Intent(Intent.ACTION_SEND)
            email.type = "plain/text"
            email.putExtra(Intent.EXTRA_EMAIL, arrayOf("calibration@reports.example"))
            email.putExtra(Intent.EXTRA_SUBJECT, "[CALIB]" + Build.MODEL)
            email.putExtra(Intent.EXTRA_TEXT, kalibracja)
            // The chooser lets the user pick which app sends the report.
            startActivity(Intent.createChooser(email, "Send mail..."))

        } else if (wyniki.isNotEmpty()) {
            Logger.d("Mamy kalibracje pomieszczenia!")
            for (i in wyniki.indices) {
                // Each gain is negated in place, so a value of 3 becomes -3.
                wyniki[i] = -wyniki[i]
            }
            val data = Intent()
            data.putExtra("equalizers", wyniki)
            // The result reaches the caller once the activity finishes; an empty array sets no
            // result.
            setResult(Activity.RESULT_OK, data)
        }


    }

    override fun onDeviceDataReady(success: Boolean) {
        if (success) {
            // Success starts the room flow at page 0, and failure starts the microphone flow at
            // page 7. In both cases the permission check decides whether Next is visible.
            ustawStronę(0, XenoAmp.wyżebżżePermisję(this, android.Manifest.permission.RECORD_AUDIO, 1))
        } else {
            ustawStronę(7, XenoAmp.wyżebżżePermisję(this, android.Manifest.permission.RECORD_AUDIO, 1))
        }
    }

    override fun onCancel() {
        try {
            resetCounter()
            finish()
        } catch (ex: Exception) {
            Logger.d("Problem w onEndTest", ex)
        }

    }

    override fun onError(e: XenoAudioCalibrators.CalibError) {
        try {
            // Shows error page 17, where Next returns to the waiting page 15.
            ustawStronę(17, true)

            // Queued after ustawStronę's own UI update, so the specific message replaces the
            // page's default text.
            this.runOnUiThread {
                val view = findViewById(R.id.opis) as TextView
                when (e) {
                    XenoAudioCalibrators.CalibError.NORMALIZE -> view.setText(R.string.calibErrorNormalize)
                    XenoAudioCalibrators.CalibError.FFT -> view.setText(R.string.calibErrorFFT)
                    XenoAudioCalibrators.CalibError.RECORD -> view.setText(R.string.calibErrorRecord)
                    XenoAudioCalibrators.CalibError.FFTOOM -> view.setText(R.string.calibErrorOOM)

                }
            }

        } catch (ignored: Exception) {
        }

    }

    fun onEventMainThread(e: EventKomunikatuBledu) {
        // Only the errorLenovo message is handled; page 18 hides Next, so Next offers no way
        // forward.
        if ((e.data as Number).toInt() == R.string.errorLenovo) ustawStronę(18, false)
    }

    /**
     * The first constructor argument is not stored. skrot is the title, opis the body text and
     * dodatek an optional extra view.
     */
    internal class Strona(n: String, internal var skrot: String, internal var opis: String, internal var dodatek: View?) {

    }

    /**
     * Holds 19 pages once onCreate has run, and the position of each page is the index used by
     * every branch above.
     */
    internal val strony = Vector<Strona>()

}
