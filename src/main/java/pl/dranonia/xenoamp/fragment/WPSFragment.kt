/*
 * Runs the main playback screen. It binds to XenoAmpService in onResume and unbinds in onPause.
 * Gestures on an overlay (taps, long presses, flings, circular volume motion) and callbacks from
 * the dial and circle menu become service actions. Playback state, metadata and volume info come
 * from the service when it connects, or later as EventBus events. They pass through zmieńStan,
 * zmieńTrack and wyświetlGłośności, which compare each value with the last one shown so unchanged
 * values cause no redraw. A step-based tutorial overlay moves forward on EventTriggeraTutoriala
 * events posted by those same handlers, and onTutorialStepChange places its hint for each Strony
 * step.
 */
package pl.dranonia.xenoamp.fragment

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Paint
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.support.v4.app.Fragment
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.view.WindowManager
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.TextView

import com.flaviofaria.kenburnsview.KenBurnsView
import com.flaviofaria.kenburnsview.TransitionGenerator
import com.google.android.gms.ads.AdView
import com.orhanobut.logger.Logger

import de.greenrobot.event.EventBus

import java.util.Queue
import java.util.concurrent.ArrayBlockingQueue

import nl.komponents.kovenant.task

import pl.dranonia.android.delay
import pl.dranonia.android.find
import pl.dranonia.android.withView
import pl.dranonia.xenoamp.NewMainActivity
import pl.dranonia.xenoamp.Preferences11
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.XenoAmp
import pl.dranonia.xenoamp.event.BuggyVolumeEvent
import pl.dranonia.xenoamp.event.EventTriggeraTutoriala
import pl.dranonia.xenoamp.event.EventTriggeraTutoriala.Typy
import pl.dranonia.xenoamp.event.EventZabiciaSerwisu
import pl.dranonia.xenoamp.helper.TrójkaTekstowa
import pl.dranonia.xenoamp.helper.autoSize
import pl.dranonia.xenoamp.helper.XenoGestureDetector
import pl.dranonia.xenoamp.helper.XenoUtility
import pl.dranonia.xenoamp.structures.Playable
import pl.dranonia.xenoamp.xenoservice.LocalBinder
import pl.dranonia.xenoamp.xenoservice.XenoAmpService
import pl.dranonia.xenoamp.xenowidget.XenoCircleMenu
import pl.dranonia.xenoamp.xenowidget.XenoGestureOverlay
import pl.dranonia.xenoamp.xenowidget.XenoSelektorWidget
import pl.dranonia.xenoamp.xenowidget.XenoTutorialOverlay
import pl.dranonia.xenoamp.xenowidget.XenoWPSRelativeLayout

import su.levenetc.android.textsurface.TextBuilder
import su.levenetc.android.textsurface.TextSurface
import su.levenetc.android.textsurface.contants.Align

class WPSFragment : Fragment(), XenoTutorialOverlay.Event, ServiceConnection
{

	// Set in onServiceConnected and cleared on disconnect or on EventZabiciaSerwisu, so every
	// service call goes through ?. and does nothing while unbound.
	internal var serwis: XenoAmpService? = null
	// Last playback state applied by zmieńStan, used to skip redraws when state, progress or
	// position are unchanged; reset to null on connect so the first state is always drawn in full.
	var staryStan: PlaybackStateCompat? = null
	// Kept so a new state change can cancel a fade still running on the status text before
	// starting the next one.
	private var stateAnimator: ObjectAnimator? = null
	// Created in onCreateView only when the tutorial is on, so every tutorial path first checks it
	// for null or runs only after that check.
	internal var tutorial: XenoTutorialOverlay? = null
	val stałyInterpolator: LinearInterpolator = LinearInterpolator()
	// Reference angle for volume ticks; -1 means no reference yet, and onEndGesutre puts it back
	// to -1 so each new gesture starts from its own first angle.
	internal var popKątTiku: Float = -1.0f
	// Passed with menuText to the circle menu's changeColors in onCreateView, so both must be set
	// before the view is created; as ARGB, -1 is 0xFFFFFFFF, opaque white.
	internal var menuBack: Int = -1
	internal var menuText: Int = 0xFF000000.toInt() //black
	// Start and end dial colours handed to changePotColors when the view is built.
	internal var potStart: Int = 0
	internal var potEnd: Int = 0
	// The three paints are set up in onCreateView and reused by every TextBuilder in zmieńTrack,
	// which also sizes text against them.
	private val titlePaint: Paint = Paint()
	private val albumPaint: Paint = Paint()
	private val artistPaint: Paint = Paint()

	// Runs the delayed text exit and apply steps; onPause removes all of its callbacks so none run
	// on a paused fragment.
	private val handlerNapisów: Handler = Handler()
	// Holds the text triple now on the TextSurface. Each track change polls one and offers one, so
	// in this file it never holds more than one, well under the capacity of 10.
	private val kolejkaTekstów: Queue<TrójkaTekstowa> = ArrayBlockingQueue(10)
	// Total used to work out remaining time in zmieńStan (remaining = currentDuration - position).
	internal var currentDuration: Int = -1
	// Current rating that ratuj steps forward and wraps.
	internal var aktualnyRating: Float = 0f


	// onTutorialStepChange compares the step number with these ordinals, so reordering entries
	// renumbers the tutorial steps. END must stay last, because any step at or past it removes the
	// overlay.
	enum class Strony
	{
		OTWORZKOLO, WYBIERZMUZYKE, CZEKAJNAPLAY, PROGRESUJ, PAUZUJ, GRAJ, SKOCZPRZOD, SKOCZTYL, UOPCEN, PODGLOS, ROZWINLEWA, ZWINLEWA, ROZWINLISTE, DRAGUJLISTE, KONTEKSTLISTY, ZMIANAKATYWNEJ, TOOLBRALISTY, END
	}

	// Receives gestures from the XenoGestureDetector attached to the gesty overlay in
	// onCreateView. It maps them onto the selector dial, the circle menu, track skipping, the
	// drawer and volume.
	inner class WPSGestureListener : XenoGestureDetector.OnGestureListener
	{
		val fragment = this@WPSFragment

		override fun onDown(e: MotionEvent): Boolean
		{
			withView<XenoSelektorWidget>(R.id.kolo,ShowSelektorOnDown)
			return true
		}

		override fun onShowPress(e: MotionEvent): Unit
		{
			withView<XenoSelektorWidget>(R.id.kolo,ShowSelektorOnShowPress)
		}

		override fun onSingleTapUp(e: MotionEvent): Boolean
		{
			withView<XenoWPSRelativeLayout>(R.id.RootView,SingleTapUpAction(this@WPSGestureListener, e))
			return true
		}

		override fun onScroll(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean
		{
			// Scrolls are not consumed here; sweeps are handled as flings instead.
			return false
		}

		override fun onLongPress(e: MotionEvent): Unit
		{
			withView<XenoSelektorWidget>(R.id.kolo,ShowSelektorOnLongPress)
			withView<XenoCircleMenu>(R.id.menu,ShowMenuOnLongPress)
		}

		// The larger velocity component decides. A mostly horizontal fling is treated as
		// prev/next and a mostly vertical one as a drawer sweep.
		override fun onFling(e1: MotionEvent, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean =
				when
				{
					Math.abs(velocityX) > Math.abs(velocityY) -> prevNextSweep(velocityX)
					// A tie is not "larger", so equal non-zero components go to the drawer, e.g.
					// vx=500, vy=-500 opens the drawer. If the horizontal magnitude wins, vx is
					// non-zero, so prevNextSweep never gets zero.
					velocityY != 0f -> upDownSweep(velocityY)
					else -> false
				}

		override fun onEndGesutre(ev: MotionEvent): Boolean
		{
			// A gesture can end after the view is destroyed, so the view lookups are skipped then.
			if(view != null)
			{
				withView<XenoSelektorWidget>(R.id.kolo,HideSelektorOnGestureEnd)
				withView<XenoCircleMenu>(R.id.menu, HideMenuOnGestureEnd)

				// Clears the volume reference so the next rotation does not measure against this
				// gesture's last angle.
				popKątTiku = -1f
			}
			return false
		}

		override fun onVolumeAngle(cumAngle: Float): Boolean
		{
			// The first angle of a gesture only sets the reference and changes nothing.
			if(popKątTiku == -1.0f)
			{
				popKątTiku = cumAngle
			}

			// The threshold shrinks as volumeSpeed grows; with volumeSpeed 1 and reference 1.0, an
			// angle of 1.35 gives a delta of 0.35, above 0.3, so one step up.
			if(cumAngle - popKątTiku > 0.3f / XenoAmp.volumeSpeed)
			{
				// If the service rejects the tick with IllegalArgumentException, the step is
				// posted as a BuggyVolumeEvent for another handler instead.
				try
				{
					serwis?.actionSetVolumeByTick(1)
				}
				catch(e: IllegalArgumentException)
				{
					EventBus.getDefault().post(BuggyVolumeEvent(1))
				}

				serwis?.playbackInfo?.let {
					wyświetlGłośności(it)
				}
				// Moving the reference to the current angle means each call adds at most one tick,
				// however far the angle jumped, and the next tick needs a further 0.3/volumeSpeed.
				popKątTiku = cumAngle
				if(XenoAmp.tutorialOn())
				{
					EventBus.getDefault().post(EventTriggeraTutoriala(Typy.VOLUMECHANGED))
				}
			}
			else if(cumAngle - popKątTiku < -0.3f / XenoAmp.volumeSpeed)
			{
				try
				{
					serwis?.actionSetVolumeByTick(-1)
				}
				catch(e: IllegalArgumentException)
				{
					EventBus.getDefault().post(BuggyVolumeEvent(-1))
				}

				serwis?.playbackInfo?.let{
					wyświetlGłośności(it)
				}
				popKątTiku = cumAngle
				if(XenoAmp.tutorialOn())
				{
					EventBus.getDefault().post(EventTriggeraTutoriala(Typy.VOLUMECHANGED))
				}
			}
			return true
		}

	}

	override fun onServiceConnected(className: ComponentName, service: IBinder)
    {
        // The binder must be the app's LocalBinder holding an XenoAmpService; any other binder
        // makes these casts throw.
        serwis = (service as LocalBinder<*>).service as XenoAmpService
	    // Forces zmieńStan to treat the current state as new, so the status text, progress and
	    // times are redrawn after each bind.
	    staryStan = null
	    serwis?.let {
		    it.playbackState?.let { zmieńStan(it) }
	    }
        // justShow true gives zmieńTrack a zero delay, so the current track's text appears at once
        // instead of after the 2000 ms used for live changes.
        zmieńTrack(serwis?.metadata, true)


		serwis?.playbackInfo?.let { wyświetlGłośności(it) }
    }


    override fun onServiceDisconnected(className: ComponentName)
    {
        serwis = null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
	    val layoutid: Int
	    val fontGtitle: Int
	    val fontAlbum: Int
	    val fontArtist: Int
	    // wpsLayout picks the layout and base font sizes: 1 and 2 use 20 for all three lines, and
	    // any other value uses the default layout with 55/30/40.
	    when(XenoAmp.wpsLayout)
	    {
		    1 ->
		    {
			    layoutid = R.layout.fragment_wps2
			    fontGtitle = 20
			    fontAlbum = 20
			    fontArtist = 20
		    }
		    2 ->
		    {
			    layoutid = R.layout.fragment_wps3
			    fontGtitle = 20
			    fontAlbum = 20
			    fontArtist = 20
		    }
		    else ->
		    {
			    layoutid = R.layout.fragment_wps
			    fontGtitle = 55
			    fontAlbum = 30
			    fontArtist = 40
		    }
	    }


	    val rootView =  inflater.inflate(layoutid, container, false)
	    titlePaint.setAntiAlias(true)
	    titlePaint.setColor(0xFFFFFFFF.toInt())
	    // Every paint starts fully transparent (alpha 0) with a white fill and a black shadow
	    // offset by 4 px.
	    titlePaint.setAlpha(0)
	    titlePaint.setTextSize(fontGtitle.toFloat())
	    titlePaint.setShadowLayer(5.0f, 4.0f, 4.0f, 0xFF000000.toInt())

	    albumPaint.setAntiAlias(true)
	    albumPaint.setColor(0xFFFFFFFF.toInt())
	    albumPaint.setAlpha(0)
	    albumPaint.setTextSize(fontAlbum.toFloat())
	    albumPaint.setShadowLayer(5.0f, 4.0f, 4.0f, 0xFF000000.toInt())

	    artistPaint.setAntiAlias(true)
	    artistPaint.setColor(0xFFFFFFFF.toInt())
	    artistPaint.setAlpha(0)
	    artistPaint.setTextSize(fontArtist.toFloat())
	    artistPaint.setShadowLayer(5.0f, 4.0f, 4.0f, 0xFF000000.toInt())


	    val coso: View = rootView

	    val wid: XenoSelektorWidget? = coso.find(R.id.kolo)
	    val men: XenoCircleMenu? = coso.find(R.id.menu)
	    val rl: XenoWPSRelativeLayout? = coso.find(R.id.RootView)
	    // The root layout keeps a reference to the circle menu.
	    rl?.menu = men

        coso.withView<XenoGestureOverlay>(R.id.gesty,
		{
			// Every touch on the overlay goes through WPSGestureListener, an inner class, so its
			// handlers reach this fragment's service and fields.
			setDetector(XenoGestureDetector(activity, WPSGestureListener()))
		})

        wid?.setTouchListener(object : XenoSelektorWidget.CircleListener
        {
            override fun onSeek(seekpos: Float)
            {
                // Dragging seeks on every move as well as on release; getSeekTime turns the dial
                // fraction into a position.
                serwis?.actionSeek(getSeekTime(seekpos).toInt())
            }

            override fun onSeekBegin()
            {
                wid.pokażKoło()
            }

            override fun onSeekEnd(seekpos: Float)
            {
                wid.ukryjKoło()
                serwis?.actionSeek(getSeekTime(seekpos).toInt())
                if(XenoAmp.tutorialOn())
                {
                    // Releasing the dial counts as completing the PROGRESUJ tutorial step.
                    EventBus.getDefault().post(EventTriggeraTutoriala(Typy.PROGRESTOUCHED))
                }
            }

        })

        men?.setTouchListener(object : XenoCircleMenu.CircleMenuListener
        {
            override fun onMenuUp(zona: Int)
            {
                // selectOnFingerup decides which callback chooses the item: when true only lifting
                // the finger selects, when false only scrolling into a zone does, so each setting
                // selects through exactly one path.
                if(XenoAmp.selectOnFingerup)
                {
                    men.ukryjKoło()
                    wid?.ukryjKoło()
                    onContextMenuSelect(zona)
                }
            }

            override fun onMenuScroll(zona: Int)
            {
                if(!XenoAmp.selectOnFingerup)
                {
                    men.ukryjKoło()
                    wid?.ukryjKoło()
                    onContextMenuSelect(zona)
                }
            }

            override fun onMenuCancel()
            {
                wid?.ukryjKoło()
            }

        })



	    if(XenoAmp.wpsCover)
	    {
		    // KenBurnsView gets FitCenterAction only when fill is wanted and animations are
		    // allowed. Otherwise, including when animations are disabled, it uses
		    // ViewTransitionGenerator built on this root.
		    if(XenoAmp.coverFill && !XenoAmp.animationsDisabled)
		    {
			    coso.withView<KenBurnsView>(R.id.tlo,FitCenterAction)
		    }
		    else
		    {
			    val generator: TransitionGenerator = ViewTransitionGenerator(coso)
			    coso.withView<KenBurnsView>(R.id.tlo,TransitionGeneratorAction(generator))
		    }
	    }

	    // Colours set on the fields before this point take effect here; later changes to the
	    // fields are not pushed to the widgets by this method.
	    men?.changeColors(menuBack, menuText)
        wid?.changePotColors(potStart, potEnd)

	    if(XenoAmp.tutorialOn())
	    {
		    // The overlay is tied to this root view and reports step changes back through
		    // onTutorialStepChange.
		    tutorial = XenoTutorialOverlay(XenoAmp.context, "maintutorial", this, coso)
	    }
	    return rootView
    }

    override fun onResume()
    {
        super.onResume()
	    activity?.bindService(Intent(activity, XenoAmpService::class.java), this, 0x0001)

	    // sleepBehaviour returns the lockPrefs flag; when true the window keeps the screen on. A
	    // failure is only logged, so resume still goes ahead.
	    if(sleepBehaviour())
	    {
		    try
		    {
			    activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
		    }
		    catch(e: Exception)
		    {
			    Logger.d("Problem z wakelockiem:", e)
		    }
	    }

	    // Registering here and unregistering in onPause limits EventBus delivery to the resumed
	    // fragment.
	    EventBus.getDefault().register(this)

	    tutorial?.let {

			    it.naWierzch(activity)
			    // The overlay is raised at once, but its display waits 1000 ms.
			    Handler().postDelayed(TutorialShowRunnable(it), 1000)
		    }

	    XenoUtility.obsłużImperiumZła(XenoAmp.context, view as ViewGroup?)
	 }

    override fun onPause()
    {
        super.onPause()
	    // Reverses onResume: events stop first, then the service is unbound.
	    EventBus.getDefault().unregister(this)

	    try
	    {
		    // unbindService throws IllegalArgumentException when there is no binding, for example
		    // after EventZabiciaSerwisu already unbound, so that case is ignored.
		    activity?.unbindService(this)
	    }
	    catch(e: IllegalArgumentException)
	    {

	    }

	    // Drops pending text exit and apply steps so they do not touch views after pause.
	    handlerNapisów.removeCallbacksAndMessages(null)

	    val ur: AdView? = view?.findViewById(R.id.chujoza)
	    // The ad view is detached from its parent before destroy.
	    if(ur?.parent is ViewGroup)
	    {
		    var u: ViewParent = ur.parent
		    (u as ViewGroup).removeView(ur)
	    }
	    ur?.destroy()

	    tutorial?.usuń(activity)
    }

    override fun onDestroyView()
    {
        XenoUtility.unbindDrawables(view)
        // An empty queue makes the next zmieńTrack treat any metadata as new and rebuild the texts
        // on the new view.
        kolejkaTekstów.clear()
        super.onDestroyView()
    }

    fun onContextMenuSelect(wybor: Int)
    {
        // Zones 0 to 5 open preferences, equalizer, query, browser, sheet and lyrics. Any other
        // zone only runs the menu action. Zones 1 to 5 need the host activity to be
        // NewMainActivity.
        withView<XenoCircleMenu>(R.id.menu, ContextMenuSelectAction)
        when(wybor)
        {
            0 -> activity?.startActivity(Intent(activity, Preferences11::class.java))
            1 -> (activity as NewMainActivity).newChangeToFragment("pl.dranonia.xenoamp.fragment.EqualizerFragment",null, true)
	        2 -> (activity as NewMainActivity).newChangeToFragment("pl.dranonia.xenoamp.fragment.QueryFragment",null, true)
	        3 -> (activity as NewMainActivity).newChangeToFragment("pl.dranonia.xenoamp.fragment.BrowserFragment",null, true)
			4 -> (activity as NewMainActivity).newChangeToFragment("pl.dranonia.xenoamp.fragment.SheetFragment",null, true)
            5 -> (activity as NewMainActivity).newChangeToFragment("pl.dranonia.xenoamp.fragment.LyricsFragment",null, true)
        }
    }

    override fun onTutorialStepChange(s: Int)
    {
        // s is a Strony ordinal. Without a view there is nothing to aim the hint at, so the call
        // does nothing.
        val roto = view
	    if(roto == null) return

        val reverse: Boolean = XenoAmp.sideSwitched

        val wid: XenoSelektorWidget? = roto?.find(R.id.kolo)
        val ts: TextSurface? = roto?.find(R.id.textSurfejs)

	    val dz = activity as NewMainActivity
	    // With navigation already closed, a ZWINLEWA step is advanced straight away instead of
	    // being shown.
	    if(!dz.nawigacjaOtwarta())
	    {
		    if(tutorial!!.advanceJeśliJestNaKroku(Strony.ZWINLEWA))
		    {
			    return
		    }
	    }

	    // CZEKAJNAPLAY has no branch of its own, so it only stops the animation here and again in
	    // the final else while it waits for STARTED.
	    if(s == Strony.CZEKAJNAPLAY.ordinal)
	    {
		    tutorial!!.stopAnim()
	    }

        if(s == Strony.OTWORZKOLO.ordinal)
        {
            // Steps aimed at a widget return early when sprawdź rejects it, leaving the hint as it
            // was.
            if(!tutorial!!.sprawdź(wid)) return
            tutorial!!.ustawRąsięNaŚrodku(wid)
            tutorial!!.setText(R.string.tutMainCont3)
            tutorial!!.animujDługiKlik()
        }
        else if(s == Strony.WYBIERZMUZYKE.ordinal)
        {
	        if(!tutorial!!.sprawdź(wid)) return
            tutorial!!.ustawRąsięNaŚrodku(wid)
            tutorial!!.setText(R.string.tutMainCont4)
            tutorial!!.zapętlRuchDo(0,1, 2000)
        }
        else if(s == Strony.PROGRESUJ.ordinal)
        {
            if(!tutorial!!.sprawdź(wid)) return
            tutorial!!.ustawRąsięNaSzóstą(wid)
            tutorial!!.setText(R.string.tutMainCont5)
            tutorial!!.animujKlik()
        }
        else if(s == Strony.PAUZUJ.ordinal)
        {
            tutorial!!.setText(R.string.tutMainCont6)
            tutorial!!.ustawRąsięNa(0.5f, 0.8f)
            tutorial!!.animujKlik()
        }
        else if(s == Strony.GRAJ.ordinal)
        {
            tutorial!!.setText(R.string.tutMainCont6)
            tutorial!!.ustawRąsięNa(0.5f, 0.8f)
            tutorial!!.animujKlik()
        }
        else if(s == Strony.SKOCZPRZOD.ordinal)
        {
            tutorial!!.setText(R.string.tutMainCont6b)
            // With sideSwitched the skip hints are mirrored: start x 0.8 becomes 0.2 and the
            // motion direction flips, matching prevNextSweep.
            if(!reverse)
            {
                tutorial!!.ustawRąsięNa(0.8f, 0.75f)
                tutorial!!.zapętlRuchDo(-1,0,1000)
            }
            else
            {
                tutorial!!.ustawRąsięNa(0.2f, 0.75f)
                tutorial!!.zapętlRuchDo(1,0,1000)
            }
        }
        else if(s == Strony.SKOCZTYL.ordinal)
        {
            tutorial!!.setText(R.string.tutMainCont6bb)
            if(!reverse)
            {
                tutorial!!.ustawRąsięNa(0.2f, 0.75f)
                tutorial!!.zapętlRuchDo(1,0,1000)
            }
            else
            {
                tutorial!!.ustawRąsięNa(0.8f, 0.75f)
                tutorial!!.zapętlRuchDo(-1,0,1000)
            }
        }
        else if(s == Strony.UOPCEN.ordinal)
        {
            tutorial!!.setText(R.string.tutMainCont6c)
            // The hint target depends on ratingBehaviour: 0 uses a fixed point, 1 centres on the
            // text surface, and any other value keeps the earlier position before the click
            // animation.
            if(XenoAmp.ratingBehaviour == 0)
            {
                tutorial!!.ustawRąsięNa(0.5f, 0.8f)
            }
            else if(XenoAmp.ratingBehaviour == 1)
            {
	            if(!tutorial!!.sprawdź(ts)) return
                tutorial!!.ustawRąsięNaŚrodku(ts)
            }
            tutorial!!.animujKlik()
        }
        else if(s == Strony.PODGLOS.ordinal)
        {
            tutorial!!.setText(R.string.tutMainCont7)
            tutorial!!.animujKrążenie()
        }
	    else if(s == Strony.ROZWINLEWA.ordinal)
	    {
		    tutorial!!.setText(R.string.tutMainCont8)
		    tutorial!!.ustawRąsięNa(0.0f, 0.5f)
		    tutorial!!.zapętlRuchDo(1,0,1000)
	    }
	    else if(s == Strony.ZWINLEWA.ordinal)
	    {
		    tutorial!!.ustawRąsięNa(1.0f, 0.5f)
		    tutorial!!.zapętlRuchDo(-1,0,1000)
	    }
	    else if(s == Strony.ROZWINLISTE.ordinal)
	    {
		    tutorial!!.setText(R.string.tutMainCont9)
		    tutorial!!.ustawRąsięNa(0.5f, 1.0f)
		    tutorial!!.zapętlRuchDo(0,-1,1000)
	    }
	    else if(s == Strony.DRAGUJLISTE.ordinal)
	    {
		    val dz = activity as NewMainActivity
		    // The drawer steps need the drawer open; if it is closed the animation stops and the
		    // step waits for SZUFLAOTW.
		    if(!dz.szufladaOtwarta())
		    {
			    tutorial!!.stopAnim()
			    return
		    }
		    val pod: View? = activity?.findViewById<ImageView>(R.id.ikonka)
		    if(!tutorial!!.sprawdź(pod))
		    {
			    Logger.d("Brak ikonki!")
			    return
		    }
		    tutorial!!.ustawRąsięNaŚrodku(pod)
		    tutorial!!.setText(R.string.tutPlistCont4)
		    tutorial!!.góraDół()
	    }
	    else if(s == Strony.KONTEKSTLISTY.ordinal)
	    {
		    val dz = activity as NewMainActivity
		    if(!dz.szufladaOtwarta())
		    {
			    tutorial!!.stopAnim()
			    return
		    }
		    val pod: View? = activity?.findViewById<ImageView>(R.id.trojkat)
		    if(!tutorial!!.sprawdź(pod)) return
		    tutorial!!.ustawRąsięNaŚrodku(pod)
		    tutorial!!.setText(R.string.tutPlistCont4)
		    tutorial!!.animujKlik()
	    }
	    else if(s == Strony.TOOLBRALISTY.ordinal)
	    {
		    val dz = activity as NewMainActivity
		    if(!dz.szufladaOtwarta())
		    {
			    tutorial!!.stopAnim()
			    return
		    }
		    val name = activity?.findViewById<View>(R.id.playlistAB) as Toolbar

		    // The hint targets the repeat action view in the playlist toolbar; that view must be
		    // of type Toolbar or the cast throws.
		    val pod = XenoUtility.getToolbarActionView(name, R.id.menu_repeat)
		    if(!tutorial!!.sprawdź(pod)) return

		    tutorial!!.setText(R.string.tutPlistCont3)
		    tutorial!!.ustawRąsięNaŚrodku(pod)
		    tutorial!!.animujKlik()
	    }
	    else if(s == Strony.ZMIANAKATYWNEJ.ordinal)
	    {
		    val dz = activity as NewMainActivity
		    if(!dz.szufladaOtwarta())
		    {
			    tutorial!!.stopAnim()
			    return
		    }
		    val pod = activity?.findViewById<View>(R.id.pager)
		    if(!tutorial!!.sprawdź(pod)) return
		    tutorial!!.setText(R.string.tutPlistCont1)
		    tutorial!!.ustawRąsięNaŚrodku(pod)
		    tutorial!!.animujPrawoLewo()
	    }
        else if(s >= Strony.END.ordinal)
        {
            tutorial!!.usuń(activity)
        }
        else
        {
            tutorial!!.stopAnim()
        }
    }


	fun getSeekTime(screenPot: Float): Float
	{
		// Null current track gives a duration of 0, so the seek target is 0.
		val current: Playable<*>? = XenoAmp.enginowa.current
		// the dial's zero sits a quarter turn away from the seek start
		return ((current?.duration ?: 0) * (((75f + (screenPot * 100f)) % 100f) / 100f))
	}


	private fun sleepBehaviour(): Boolean
	{
		// Reads lockPrefs with a default of false and writes the same value back before returning
		// it.
		val shared = XenoAmp.commonPreferences
		val edit = shared.edit()
		val lock = shared.getBoolean("lockPrefs", false)
		edit.putBoolean("lockPrefs", lock)
		edit.apply()
		return lock
	}

	private fun upDownSweep(velocityY: Float): Boolean
	{
		val dz = activity as NewMainActivity
		// Android y grows downward, so a downward fling (positive) closes an open drawer and an
		// upward one opens a closed drawer. Any other case does nothing but is still reported as
		// handled.
		if(velocityY > 0 && dz.szufladaOtwarta())
		{
			dz.zamknijSzufladę()
		}
		else if(velocityY < 0 && !dz.szufladaOtwarta())
		{
			dz.otwórzSzufladę()
		}
		return true
	}

	private fun prevNextSweep(velocityX: Float): Boolean
	{
		// A leftward fling (negative x) means next and a rightward one means previous;
		// sideSwitched swaps the two. Each action also posts the matching tutorial event.
		if(velocityX < 0)
		{
			if(!XenoAmp.sideSwitched)
			{
				serwis?.actionNext()
				if(XenoAmp.tutorialOn())
				{
					EventBus.getDefault().post(EventTriggeraTutoriala(Typy.TRACKFWD))
				}
			}
			else
			{
				serwis?.actionPrev()
				if(XenoAmp.tutorialOn())
				{
					EventBus.getDefault().post(EventTriggeraTutoriala(Typy.TRACKBACK))
				}
			}
			return true
		}
		else if(velocityX > 0)
		{
			if(XenoAmp.sideSwitched)
			{
				serwis?.actionNext()
				if(XenoAmp.tutorialOn())
				{
					EventBus.getDefault().post(EventTriggeraTutoriala(Typy.TRACKFWD))
				}
			}
			else
			{
				serwis?.actionPrev()
				if(XenoAmp.tutorialOn())
				{
					EventBus.getDefault().post(EventTriggeraTutoriala(Typy.TRACKBACK))
				}
			}
			return true
		}
		return false
	}

	@Suppress("unused")
	fun onEventMainThread(e: EventZabiciaSerwisu)
	{
		// The service is going away, so the binding is dropped and serwis cleared, which turns
		// later service calls into no-ops.
		activity?.unbindService(this)
		serwis = null
	}

	@Suppress("unused")
	fun onEventMainThread(e: EventTriggeraTutoriala)
	{
		val co = e.data
		// Events that arrive with the tutorial off are logged and ignored; a missing overlay is
		// ignored without a log.
		if(!XenoAmp.tutorialOn())
		{
			Logger.d("Błąd: tutorial off, ale event przyszedł!")
			return
		}
		Logger.d("Tutorial event:" + co)
		if(tutorial == null)
		{
			return
		}
		when(co)
		{
			// Most events advance only when the overlay is on the matching step, and show it only
			// if it advanced, so repeated or early events do nothing.
			Typy.PAUSED ->
			{
				if(tutorial!!.advanceJeśliJestNaKroku(Strony.PAUZUJ))
				{
					tutorial!!.show()
				}
			}
			Typy.STARTED ->
			{
				if(tutorial!!.advanceJeśliJestNaKroku(Strony.GRAJ) || tutorial!!.advanceJeśliJestNaKroku(Strony.CZEKAJNAPLAY))
				{
					tutorial!!.show()
				}
			}
			Typy.TRACKFWD ->
			{
				if(tutorial!!.advanceJeśliJestNaKroku(Strony.SKOCZPRZOD))
				{
					tutorial!!.show()
				}
			}
			Typy.TRACKBACK ->
			{
				// After SKOCZTYL the tutorial jumps ahead: ratingBehaviour 2 skips the rating step
				// and goes to PODGLOS, and any other value goes to UOPCEN.
				if(tutorial!!.isStep(Strony.SKOCZTYL))
				{
					if(XenoAmp.ratingBehaviour == 2)
					{
						tutorial!!.idźDo(Strony.PODGLOS)
						tutorial!!.show()
					}
					else
					{
						tutorial!!.idźDo(Strony.UOPCEN)
						tutorial!!.show()
					}
				}
			}
			Typy.RATED ->
			{
				if(tutorial!!.advanceJeśliJestNaKroku(Strony.UOPCEN))
				{
					tutorial!!.show()
				}
			}
			Typy.CIRCLEMENUOPENED ->
			{
				if(tutorial!!.advanceJeśliJestNaKroku(Strony.OTWORZKOLO))
				{
					tutorial!!.show()
				}
			}
			Typy.CIRCLEMENUCLOSED ->
			{
				// Closing the circle menu before music was chosen steps back to the previous step.
				if(tutorial!!.backtrackJeśliJestNaKroku(Strony.WYBIERZMUZYKE))
				{
					tutorial!!.show()
				}
			}
			Typy.LEWYOTWARTY ->
			{
				if(tutorial!!.advanceJeśliJestNaKroku(Strony.ROZWINLEWA))
				{
					tutorial!!.show()
				}
			}
			Typy.LEWYZAMKNIETY ->
			{
				if(tutorial!!.advanceJeśliJestNaKroku(Strony.ZWINLEWA))
				{
					tutorial!!.show()
				}
			}
			Typy.SZUFLAOTW ->
			{
				// Opening the drawer shows the overlay whether or not it was on ROZWINLISTE, so
				// later drawer steps can re-aim when it reopens.
				tutorial!!.advanceJeśliJestNaKroku(Strony.ROZWINLISTE)
				tutorial!!.show()
			}
			Typy.SZUFLAZAMK ->
			{
				// Closing the drawer during DRAGUJLISTE steps back; closing it at any other time
				// only stops the animation.
				if(tutorial!!.backtrackJeśliJestNaKroku(Strony.DRAGUJLISTE)) tutorial!!.show()
				else
				{
					tutorial!!.stopAnim()
				}
			}
			Typy.DNDWLIŚCIE ->
			{
				if(tutorial!!.advanceJeśliJestNaKroku(Strony.DRAGUJLISTE)) tutorial!!.show()
			}
			Typy.PLAYLISTABWYBRANE ->
			{
				if(tutorial!!.advanceJeśliJestNaKroku(Strony.TOOLBRALISTY))
				{
					tutorial!!.show()
				}
			}
			Typy.MENUTRACKWYBRANE ->
			{
				if(tutorial!!.advanceJeśliJestNaKroku(Strony.KONTEKSTLISTY))
				{
					tutorial!!.show()
				}
			}
			Typy.ZMIANAAKTYWNEJ ->
			{
				if(tutorial!!.advanceJeśliJestNaKroku(Strony.ZMIANAKATYWNEJ))
				{
					tutorial!!.show()
				}
			}
			Typy.VOLUMECHANGED ->
			{
				if(tutorial!!.advanceJeśliJestNaKroku(Strony.PODGLOS))
				{
					tutorial!!.show()
				}
			}
			Typy.MUSICCHOSEN ->
			{
				if(tutorial!!.advanceJeśliJestNaKroku(Strony.WYBIERZMUZYKE))
				{
					tutorial!!.show()
				}
			}
			Typy.PROGRESTOUCHED ->
			{
				if(tutorial!!.advanceJeśliJestNaKroku(Strony.PROGRESUJ))
				{
					tutorial!!.show()
				}
			}
			else -> {}
		}
	}

	private fun zmieńTrack(meta: MediaMetadataCompat?, justShow: Boolean)
	{
		// Missing title, artist or album become empty strings, so the comparison below works with
		// non-null text.
		if(meta == null || view == null) return
		var title = meta.getString(MediaMetadataCompat.METADATA_KEY_TITLE)
		if(title == null) title = ""
		var artist = meta.getString(MediaMetadataCompat.METADATA_KEY_ARTIST);
		if(artist == null) artist = ""
		var album = meta.getString(MediaMetadataCompat.METADATA_KEY_ALBUM)
		if(album == null) album = ""

		// The queue head is the triple now shown.
		val kolejny = kolejkaTekstów.peek()
		var metaAlbum : String? = null
		if(kolejny?.album != null)
		{
			metaAlbum = kolejny.album?.text
		}

		// Order matters: with an empty queue, kolejny is null and metaAlbum null differs from the
		// non-null album, so || stops before kolejny.artist is read. Metadata equal to what is
		// shown changes nothing, and no palette task starts.
		if(metaAlbum != album || kolejny.artist.text != artist || kolejny.title.text != title)
		{
			// The old triple is removed and animated out, and its texts are cleared 1000 ms later
			// through handlerNapisów.
			val poprzednie = kolejkaTekstów.poll()
			poprzednie?.let {
				val (title1, album1, artist1) = poprzednie
				withView<TextSurface>(R.id.textSurfejs, PlayExitAnimation(title1, album1, artist1))
				delay(handlerNapisów, 1000, ClearSurfaceTexts(album1, artist1, title1, this))
			}

			view?.let {
				val autoSize1 = autoSize(album, albumPaint, view!!)
				// The album line sits at the surface centre, the artist above it and the title
				// below it. Each is sized by autoSize from its paint and this view.
				val album2 = TextBuilder.create(album)
						.setPaint(albumPaint)
						.setSize(autoSize1)
						.setPosition(Align.SURFACE_CENTER)
						.build()

				val autoSize2 = autoSize(artist, artistPaint, view!!)
				val artist2 = TextBuilder.create(artist)
						.setPaint(artistPaint)
						.setSize(autoSize2)
						.setPosition(Align.TOP_OF or Align.CENTER_OF, album2)
						.build()

				val autoSize3 = autoSize(title, titlePaint, view!!)
				val title2 = TextBuilder.create(title)
						.setPaint(titlePaint)
						.setSize(autoSize3)
						.setPosition(Align.BOTTOM_OF or Align.CENTER_OF, album2)
						.build()

				// The new triple becomes the head before it is applied, so a second identical
				// metadata event during the delay is already seen as unchanged.
				kolejkaTekstów.offer(TrójkaTekstowa(title2, album2, artist2))

				// Live changes wait 2000 ms, overlapping the 1000 ms exit of the old texts; the
				// first display after binding waits 0 ms.
				delay(handlerNapisów, if(justShow) 0L else 2000L, MetadataApplier(title2, album2, artist2, this, album, artist, title, justShow, meta))

			}

			if(XenoAmp.wpsCover)
			{
				task(body = BackgroundPaletteTask(this))
			}
		}
	}

	private fun zmieńStan(st : PlaybackStateCompat)
	{
		// The status text is animated only when the state value changes, or on the first state
		// after connecting.
		if(staryStan == null || st.state != staryStan!!.state)
		{
			// Any fade still running is cancelled so two animators never drive the same alpha.
			stateAnimator?.cancel()

			withView<TextView>(R.id.stan,{
	            // Paused and buffering set their text and fade it in over 1000 ms. Playing fades
	            // out and keeps the old text. Other states only cancel the previous fade.
	            if(st.state == PlaybackStateCompat.STATE_PAUSED)
	            {
		            setText(R.string.wpsPaused)
		            val psvh = PropertyValuesHolder.ofFloat("Alpha", 1.0f)
		            stateAnimator = ObjectAnimator.ofPropertyValuesHolder(this, psvh).setDuration(1000)
		            stateAnimator?.setInterpolator(stałyInterpolator)
		            stateAnimator?.start()
		            if(XenoAmp.tutorialOn())
		            {
			            EventBus.getDefault().post(EventTriggeraTutoriala(Typy.PAUSED))
		            }
	            }
	            else if(st.state == PlaybackStateCompat.STATE_PLAYING)
	            {
		            val psvh = PropertyValuesHolder.ofFloat("Alpha", 0.0f)
		            stateAnimator = ObjectAnimator.ofPropertyValuesHolder(this, psvh).setDuration(1000)
		            stateAnimator?.setInterpolator(stałyInterpolator)
		            stateAnimator?.start()
			        if(XenoAmp.tutorialOn())
			        {
				        EventBus.getDefault().post(EventTriggeraTutoriala(Typy.STARTED))
			        }
	            }
	            else if(st.state == PlaybackStateCompat.STATE_BUFFERING)
				{
					setText(R.string.buffering)
		            val psvh = PropertyValuesHolder.ofFloat("Alpha", 1.0f)
		            stateAnimator = ObjectAnimator.ofPropertyValuesHolder(this, psvh).setDuration(1000)
		            stateAnimator?.setInterpolator(stałyInterpolator)
		            stateAnimator?.start()
				}
			})
		}


		// Bundle.getInt gives 0 for a missing key; a null extras bundle gives null here. Progress
		// is redrawn only when the value differs from the previous state's.
		val co1 = st.extras?.getInt("pl.dranonia.xenoamp.plprog")
		val co2 = staryStan?.extras?.getInt("pl.dranonia.xenoamp.plprog")
		if(co1 != co2)
		{
			st.extras?.let {
				val pos: Int = it.getInt("pl.dranonia.xenoamp.plprog")
				val siz: Int = it.getInt("pl.dranonia.xenoamp.plsize")
				withView<XenoSelektorWidget>(R.id.kolo,ProgressUpdate(pos,siz))
			}
		}

		if(st.position != staryStan?.position)
		{
            // Elapsed time is the position, and remaining time is currentDuration minus position.
            withView<XenoSelektorWidget>(R.id.kolo,{setTimes(st.position.toInt(), currentDuration - st.position.toInt())})
		}
		// Saved last so every comparison above uses the previous state.
		staryStan = st
	}

	// EventBus calls these onEventMainThread handlers on the main thread for events posted with
	// the matching type, so the view work they lead to runs on the UI thread.
	@Suppress("unused")
	fun onEventMainThread(e: PlaybackStateCompat)
	{
		zmieńStan(e)
	}

	@Suppress("unused")
	fun onEventMainThread(e: MediaMetadataCompat)
	{
		zmieńTrack(e, false)
	}

	@Suppress("unused")
	fun onEventMainThread(e: MediaControllerCompat.PlaybackInfo)
	{
		wyświetlGłośności(e)
	}

	private fun wyświetlGłośności(info : MediaControllerCompat.PlaybackInfo)
	{
		withView<XenoSelektorWidget>(R.id.kolo,PotVolumeUpdate(info))
	}

    internal fun playPause()
    {
        // Without a service or state the first read stays at PAUSED, so no pause is sent.
        var stan = PlaybackStateCompat.STATE_PAUSED

        serwis?.let { stan = it.playbackState?.state ?: stan }

        if(stan == PlaybackStateCompat.STATE_PLAYING)
        {
            serwis?.actionPause()
        }
        else
        {
            // The second read defaults to PLAYING, so a missing state plays nothing. Only a real
            // PAUSED state starts playback; STOPPED or others are left as they are.
            serwis?.let {
                stan = it.playbackState?.state ?: PlaybackStateCompat.STATE_PLAYING
            }
            if(stan == PlaybackStateCompat.STATE_PAUSED)
            {
                serwis?.actionPlay()
            }
        }
    }

    internal fun ratuj()
    {
        aktualnyRating += XenoAmp.ratingStep
        // The rating wraps once past 5; with step 0.5, 4.5 goes to 5.0 and then 5.5 becomes 0.
        if(aktualnyRating > 5) aktualnyRating = 0.0f
        serwis?.setRating(aktualnyRating)
	    withView<TextView>(R.id.gwiazdki,{
	        setText(XenoUtility.ratingToStar(aktualnyRating))
	        // The star text is set and then fades from fully visible to invisible over 1000 ms.
	        val psvh = PropertyValuesHolder.ofFloat("Alpha",1.0f,0.0f)
	        ObjectAnimator.ofPropertyValuesHolder(this, psvh).setDuration(1000).apply{
	            setInterpolator(stałyInterpolator)
		        start()
	        }
	    })
    }

}
