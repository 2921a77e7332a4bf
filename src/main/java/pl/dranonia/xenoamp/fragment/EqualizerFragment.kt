/*
 * Shows and edits the audio effects of the bound XenoAmpService as a screen of panels, with a
 * toolbar spinner that picks the DSP profile. The fragment binds the service in onStart, and once
 * it connects, the spinner is moved to the service's current profile. Selecting a profile writes
 * it to the service and rebuilds the panels from the service's audioEffects, one card per effect.
 * Each graphic equalizer card registers a bandListener on its effect, so that listener has to be
 * cleared before the panels are rebuilt or the view is destroyed. EventBus events, delivered only
 * between onResume and onPause, handle profile changes, service shutdown and tutorial triggers.
 */
package pl.dranonia.xenoamp.fragment

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.support.design.widget.Snackbar
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.support.v7.widget.CardView
import android.support.v7.widget.Toolbar
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TableLayout
import android.widget.TextView
import de.greenrobot.event.EventBus
import java.util.NoSuchElementException
import pl.dranonia.android.withView
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.XenoAmp
import pl.dranonia.xenoamp.XenoHpCalibActivity
import pl.dranonia.xenoamp.XenoRoomCalibActivity
import pl.dranonia.xenoamp.adapter.AdapterProfili
import pl.dranonia.xenoamp.dsp.GraphicEqualizer
import pl.dranonia.xenoamp.dsp.PotentiometerGroup
import pl.dranonia.xenoamp.event.EventTriggeraTutoriala
import pl.dranonia.xenoamp.event.EventZabiciaSerwisu
import pl.dranonia.xenoamp.event.EventZmianyProfiluDsp
import pl.dranonia.xenoamp.helper.XenoAudioCalibrators
import pl.dranonia.xenoamp.helper.XenoUtility
import pl.dranonia.xenoamp.xenoservice.LocalBinder
import pl.dranonia.xenoamp.xenoservice.XenoAmpService
import pl.dranonia.xenoamp.xenowidget.EqualizerSurface
import pl.dranonia.xenoamp.xenowidget.XenoTutorialOverlay

/**
 * Acts as its own ServiceConnection and as the tutorial overlay's event receiver, so it is passed
 * directly to bindService, unbindService and the overlay constructor.
 */
class EqualizerFragment : Fragment(), XenoTutorialOverlay.Event, ServiceConnection {

    /**
     * Non-null only between onServiceConnected and either onServiceDisconnected or
     * EventZabiciaSerwisu, so every use goes through a safe call.
     */
    internal var serwis: XenoAmpService? = null

    /**
     * Created in onCreateView only when the tutorial is on, otherwise stays null.
     */
    internal var tutorial: XenoTutorialOverlay? = null

    enum class Strony {
        DRAGVIRTUALIZER, DRAGBASSBOOST, TAPEQ, ROOMCORR, HEADPHONECORR, END
    }

    /**
     * Selecting the service's current profile in the spinner fires onItemSelected, which rebuilds
     * the effect panels. When that profile is already selected, the panels are rebuilt directly.
     */
    override fun onServiceConnected(className: ComponentName, service: IBinder) {
        val binder = service as LocalBinder<*>
        this.serwis = binder.service as XenoAmpService
        przestawNaAuktualnyProfil()
    }

    override fun onServiceDisconnected(className: ComponentName) {
        serwis = null
    }

    override fun onStart() {
        super.onStart()
        // BIND_AUTO_CREATE starts the service if it is not running, and the connection callbacks
        // then arrive on this fragment.
        activity?.bindService(Intent(activity, XenoAmpService::class.java), this, Context.BIND_AUTO_CREATE)
    }

    override fun onResume() {
        super.onResume()
        // Registration is paired with unregister in onPause, so the onEventMainThread handlers
        // below only run while the fragment is resumed.
        EventBus.getDefault().register(this)
        if (XenoAmp.tutorialOn()) {
            tutorial?.naWierzch(activity)
            Handler().postDelayed({ tutorial?.show() }, 1000) // dajwaśko chwilę żeby się narysowało
        }
    }

    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
        tutorial?.usuń(activity)
    }

    override fun onStop() {
        super.onStop()
        try {
            // The EventZabiciaSerwisu handler may already have unbound this connection, and a
            // second unbind throws IllegalArgumentException, which is swallowed here.
            activity?.unbindService(this)
        } catch (e: IllegalArgumentException) {
        }

    }

    override fun onDestroyView() {
        XenoUtility.unbindDrawables(view)
        // The equalizer effect lives in the service and outlives this view, so its bandListener
        // must stop pointing at an EqualizerSurface from the destroyed view.
        detachBandListener()
        super.onDestroyView()
    }

    internal fun detachBandListener() {
        try {
            (serwis?.audioEffects?.first { it.uid == "EQUA" } as GraphicEqualizer?)?.bandListener = null
        } catch (ignored: NoSuchElementException) {
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {


        val view = inflater.inflate(R.layout.fragment_eq, container, false)

        val xenoAudioCalibrators = XenoAudioCalibrators()

        view.withView<Spinner>(R.id.spinner_toolbar) {
            adapter = AdapterProfili()
            onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(arg0: AdapterView<*>, arg1: View?, wybrane: Int, arg3: Long) {
                    // Cleared before switching, because replaceViews will register a new listener
                    // for a new surface.
                    detachBandListener()
                    serwis?.currentProfile = AdapterProfili.getName(wybrane)
                    replaceViews(view)
                }

                override fun onNothingSelected(arg0: AdapterView<*>) {

                }
            }
        }


        view.withView<Toolbar>(R.id.equalizerAB) {

            setNavigationIcon(R.mipmap.ic_action_back)
            inflateMenu(R.menu.ab_equalizer)
            setNavigationOnClickListener({ activity?.supportFragmentManager?.popBackStack() })

            // With no calibration frequencies, both calibration entries are taken out of the menu,
            // and the click handler repeats the same check.
            if (xenoAudioCalibrators.dajFreqs().isEmpty()) {
                menu.removeItem(R.id.roomCalib)
                menu.removeItem(R.id.hpCalib)
            }
            val kolorTekstu = XenoUtility.getColorFromResources(activity, R.attr.textColorPrimary)
            XenoUtility.colorizeToolbar(this, kolorTekstu)
            setOnMenuItemClickListener({ item ->
                if (item.itemId == R.id.roomCalib) {
                    if (!xenoAudioCalibrators.dajFreqs().isEmpty()) {
                        // Playback is paused before a calibration activity opens, and the activity
                        // is started from the host, so request codes 101 and 100 come back to the
                        // host activity's result handler.
                        serwis?.actionPause()
                        activity?.startActivityForResult(Intent(activity, XenoRoomCalibActivity::class.java), 101)
                    }
                } else if (item.itemId == R.id.hpCalib) {
                    if (!xenoAudioCalibrators.dajFreqs().isEmpty()) {
                        serwis?.actionPause()
                        activity?.startActivityForResult(Intent(activity, XenoHpCalibActivity::class.java), 100)
                    }
                } else if (item.itemId == R.id.save) {

                    this@withView.withView<Spinner>(R.id.spinner_toolbar) { AdapterProfili.save() }
                    Snackbar.make(view, R.string.Done, Snackbar.LENGTH_LONG).show()

                } else if (item.itemId == R.id.dspAddPreset) {

                    val builder = AlertDialog.Builder(activity!!, R.style.AppCompatAlertDialogStyle)
                    val themeInflater = LayoutInflater.from(ContextThemeWrapper(activity, R.style.AppCompatAlertDialogStyle))
                    val dialogView = themeInflater.inflate(R.layout.text_entry_dialog, null)

                    builder.setTitle(R.string.dspAddPreset)
                    builder.setMessage(getString(R.string.dspAddPresetDialog))
                    builder.setView(dialogView)
                    builder.setPositiveButton(R.string.OK) { dialog, whichButton ->
                        val s = dialogView.findViewById<TextView>(R.id.cont).text.toString()
                        // Adding the name and then selecting its position fires onItemSelected,
                        // which makes the new preset the service's current profile and rebuilds
                        // the panels.
                        AdapterProfili.add(s)
                        // zaktualizuj spinnera
                        val itemNumber = AdapterProfili.getItemNumber(s)
                        this@withView.withView<Spinner>(R.id.spinner_toolbar) { setSelection(itemNumber) }
                    }
                    builder.setNegativeButton(R.string.Cancel) { dialog, whichButton -> }
                    builder.show()

                } else if (item.itemId == R.id.applyHpCurve) {

                    serwis?.let{it.getAudioEffectByUid("EQUA")}?.let {
                        val xenoAudioCalibratorsimport = XenoAudioCalibrators()
                        // Each correction value is scaled by 100 and added to the equalizer band
                        // with the same index, so a value of 0.5 raises band i by 50 on top of its
                        // current setting.
                        xenoAudioCalibratorsimport.dajKorekcjęSłuchawekHK().forEachIndexed { i, f -> it[i] += (f * 100) }

                    }

                } else if (item.itemId == R.id.applySpeakerCurve) {


                    serwis?.let{it.getAudioEffectByUid("EQUA")}?.let {
                        val xenoAudioCalibratorsimport = XenoAudioCalibrators()
                        xenoAudioCalibratorsimport.dajKorekcjęGłośnikówHK().forEachIndexed { i, f -> it[i] += (f * 100) }
                    }

                }else if (item.itemId == R.id.dspRemovePreset){
                    this@withView.withView<Spinner>(R.id.spinner_toolbar) {
                        selectedItemPosition.let {
                            // A position of -1 means the spinner has no selection, and in that
                            // case nothing is deleted.
                            if (it != -1) {
                                AdapterProfili.delete(AdapterProfili.getName(it))
                            }
                        }
                    }
                } else if (item.itemId == R.id.dspRenamePreset){

                    view?.withView<Spinner>(R.id.spinner_toolbar) {
                        selectedItemPosition.let {
                            if (it!=-1){

                                // This dialog view is inflated with the inflater passed to
                                // onCreateView, not the themed wrapper used by the add preset
                                // dialog.
                                val adialogView = inflater.inflate(R.layout.text_entry_dialog, null)
                                val abuilder = AlertDialog.Builder(activity!!, R.style.AppCompatAlertDialogStyle)
                                abuilder.setTitle(R.string.dspRenamePreset)
                                abuilder.setView(adialogView)
                                // selectedItemPosition odczytywane ze spinnera w chwili kliknięcia
                                abuilder.setPositiveButton(R.string.OK)
                                { dialog, whichButton -> adialogView.withView<TextView>(R.id.cont){ AdapterProfili.rename(AdapterProfili.getName(selectedItemPosition), text.toString())}}
                                abuilder.setNegativeButton(R.string.Cancel) { dialog, whichButton -> }
                                abuilder.show()
                            }
                        }
                    }

                } else {
                    // Returning false reports the item as not handled, and every handled branch
                    // falls through to true.
                    return@setOnMenuItemClickListener false
                }

                true
            })
        }

        if (XenoAmp.tutorialOn())
            // Created with the inflated view, and shown later from onResume.
            tutorial = XenoTutorialOverlay(XenoAmp.context, "eqtutorial", this, view)



        return view
    }

    /**
     * Does nothing while the service or its current profile is null.
     */
    private fun przestawNaAuktualnyProfil() {
        this.withView<Spinner>(R.id.spinner_toolbar) {
            serwis?.let {
                val currentProfile = it.currentProfile
                currentProfile?.let {
                    val pozycja = AdapterProfili.getItemNumber(it)
                    // Selecting the position the spinner already holds would not fire
                    // onItemSelected, so this branch repeats that listener's detach and rebuild by
                    // hand.
                    if (selectedItemPosition == pozycja) {
                        detachBandListener()
                        replaceViews(this@EqualizerFragment.view)
                    } else {
                        setSelection(pozycja)
                    }
                }
            }
        }
    }

    /**
     * Always empties the pojemnik container first, then fills it with either a single eqExcuse
     * message, when the service is missing or has no effects, or one vertical wrapper per effect
     * in list order.
     */
    internal fun replaceViews(dozast: View?) {
        dozast?.withView<ViewGroup>(R.id.pojemnik) { if (childCount > 0) removeAllViews() }

        val effects = serwis?.audioEffects
        if (effects == null || effects.isEmpty()) {
            dozast?.withView<ViewGroup>(R.id.pojemnik) {
                with (TextView(activity)){
                    text = getText(R.string.eqExcuse)
                    this@withView.addView(this)
                }
            }
            return
        }

        // uzupełnij wprowadzanymi elementami
        effects.forEach { eff ->
            val internalPojemnik = LinearLayout(activity) // pojemnik|view
            internalPojemnik.orientation = LinearLayout.VERTICAL
            // setPadding takes pixels, so the 16 px vertical gap between effect panels does not
            // scale with screen density.
            internalPojemnik.setPadding(0, 16, 0, 16)
            val size = TableLayout(activity)
            size.setColumnStretchable(2, true)
            // GraphicEqualizer is checked first, and every other effect is built as a
            // PotentiometerGroup panel.
            when(eff) {
                is GraphicEqualizer -> internalPojemnik.addView(createEqualizerView(eff))
                else -> internalPojemnik.addView(createPotView(eff))
            }
            dozast?.withView<ViewGroup>(R.id.pojemnik){
                addView(internalPojemnik)
            }
        }
    }

    fun onEventMainThread(e: EventZabiciaSerwisu) {
        // Unbinds immediately when the service announces it is being killed, and onStop then
        // tolerates the second unbind.
        activity?.unbindService(this)
        serwis = null
    }

    fun onEventMainThread(on: EventZmianyProfiluDsp) {
        // Passing true animates the change, and the spinner's onItemSelected listener performs the
        // profile switch and rebuild.
        this.withView<Spinner>(R.id.spinner_toolbar) { setSelection(AdapterProfili.getItemNumber(on.data), true) }
    }

    override fun onTutorialStepChange(s: Int) {
        // This callback comes from the overlay created in onCreateView, which is the only place
        // tutorial is assigned.
        tutorial!!.stopAnim()
    }

    fun onEventMainThread(e: EventTriggeraTutoriala) {

    }

    /**
     * An equalizer with zero bands gets the eqExcuse text instead of a card, and no bandListener
     * is set on it in that case.
     */
    fun createEqualizerView(equalizerProfile: GraphicEqualizer): View =
        if (equalizerProfile.size != 0){

            val cview = activity!!.layoutInflater.inflate(R.layout.eq_group_panel,null) as CardView
            val cviewNazwaEfektu = cview.findViewById<TextView>(R.id.panelName)
            val cviewLayoutKontenera = cview.findViewById<LinearLayout>(R.id.potLayout)
            cviewNazwaEfektu.text = XenoAmp.s(R.string.aeEqualizer)
            cview.id=R.id.equaView
            // The surface is given the effect together with its eqLo and eqHi bounds, and its
            // height comes from the eq_surface_height dimension.
            val equalizerSurface = EqualizerSurface(activity!!, null, equalizerProfile, equalizerProfile.eqLo, equalizerProfile.eqHi)
            val itemHeight = (activity!!.resources.getDimension(R.dimen.eq_surface_height)).toInt()
            equalizerSurface.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,itemHeight)
            equalizerSurface.id=R.id.equaView

            // Band changes reported by the effect are forwarded to the surface, which is why
            // detachBandListener must run before this card is replaced or the view is destroyed.
            equalizerProfile.bandListener = object : GraphicEqualizer.BandListener {
                override fun setBand(s: Int, v: Float) {
                    equalizerSurface.setBand(s, v)
                }
            }
            cviewLayoutKontenera.addView(equalizerSurface)


            val buttonek =  activity!!.layoutInflater.inflate(R.layout.template_button, null) as Button
            buttonek.text = getString(R.string.eqFlatEq)
            // The flat equalizer button calls zeruj on the effect itself.
            buttonek.setOnClickListener { equalizerProfile.zeruj() }

            cviewLayoutKontenera.addView(buttonek)

            cview

        } else {
            val excuse = TextView(activity)
            excuse.text = XenoAmp.s(R.string.eqExcuse)

            excuse
        }



    /**
     * Builds one card holding a SeekBar for each element of the group, and each bar writes
     * straight back into the group at its index.
     */
    fun createPotView(grupa: PotentiometerGroup): View {

        val cview = activity!!.layoutInflater.inflate(R.layout.eq_group_panel,null) as CardView
        val cviewNazwaEfektu = cview.findViewById<TextView>(R.id.panelName)
        val cviewLayoutKontenera = cview.findViewById<LinearLayout>(R.id.potLayout)

        // Only the VIRT and BASX uids get a view id and a title here, and any other uid keeps the
        // layout's default id and panel name.
        when(grupa.uid){
            "VIRT" -> { cview.id=R.id.virtView; cviewNazwaEfektu.text = XenoAmp.s(R.string.aeVirtualizer)}
            "BASX" -> { cview.id=R.id.bassView; cviewNazwaEfektu.text = XenoAmp.s(R.string.aeBassBoost)}
        }


        grupa.forEachIndexed { i,elem ->
            // -------nowy suwak -----
            val nowySuwak = activity!!.layoutInflater.inflate(R.layout.template_suwak, null) as SeekBar
            // max and value are truncated to Int, so a max of 100.9 gives a bar range of 0 to 100.
            nowySuwak.max = elem.max.toInt()
            nowySuwak.progress = elem.value.toInt()
            // The listener is attached after the starting progress is set, so filling in the
            // initial value does not write back into the group.
            nowySuwak.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar?, wart: Int, fromUser: Boolean) {
                    // fromUser is ignored, so progress changes made from code are also written
                    // back to the group.
                    grupa[i] = wart.toFloat()
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) {}

                override fun onStopTrackingTouch(seekBar: SeekBar?) {
                    if (XenoAmp.tutorialOn())
                        // Posted only after the user releases the bar, and only while the tutorial
                        // is on.
                        EventBus.getDefault().post(EventTriggeraTutoriala(EventTriggeraTutoriala.Typy.EQSUWAK))

                }
            })
            cviewLayoutKontenera.addView(nowySuwak, TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        }
        return cview
    }



}
