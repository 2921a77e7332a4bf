/*
 * Runs a multi-step setup wizard whose pages come from XenoWizardModel, shown in a ViewPager with
 * a step strip, next and previous buttons and a final review step. When a page's data changes, its
 * key is remembered in byłaZmianaNa. On the next page selection the listener reads that page's
 * choices and writes them to XenoAmp settings, starts calibration activities, opens credential
 * dialogs or starts sign-in tasks. Calibration results are stored in onActivityResult and shown as
 * naming dialogs in onResumeFragments, while OAuth and account events arrive through EventBus only
 * while the activity is resumed. The adapter's cutOffPage is recomputed whenever the page tree or
 * a required page changes, and it limits how far the user can go.
 */
package pl.dranonia.xenoamp

import android.Manifest
import android.accounts.AccountManager
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import com.orhanobut.logger.Logger

import de.greenrobot.event.EventBus

import nl.komponents.kovenant.task

import nurik.wizard.model.AbstractWizardModel
import nurik.wizard.model.ModelCallbacks
import nurik.wizard.model.Page
import nurik.wizard.ui.PageFragmentCallbacks
import nurik.wizard.ui.ReviewFragment
import nurik.wizard.ui.StepPagerStrip

import pl.dranonia.android.kitkatOrNewer
import pl.dranonia.clients.soundcloud.SoundCloud
import pl.dranonia.clients.spotify.SpotifyClient
import pl.dranonia.clients.gmusic.PlayClient
import pl.dranonia.io.FS8Tracks
import pl.dranonia.io.FSGoogle
import pl.dranonia.io.FSsubsonic
import pl.dranonia.io.XenoFile
import pl.dranonia.xenoamp.adapter.AdapterKredenszjali
import pl.dranonia.xenoamp.event.EventOAuth
import pl.dranonia.xenoamp.event.EventProsbyOZgodeNaGooglePlay
import pl.dranonia.xenoamp.event.EventWybraniaKontaGoogle
import pl.dranonia.xenoamp.fragment.DialogFragmentAccountChooser
import pl.dranonia.xenoamp.fragment.DialogFragmentRoomEQName
import pl.dranonia.xenoamp.fragment.DialogFragmentSimpleUserPass
import pl.dranonia.xenoamp.model.XenoWizardModel

/**
 * Serves as the page-fragment callbacks, the review callbacks and the model listener, so the model
 * and its fragments reach it for page lookup, change notices and edit-after-review requests.
 */
class WizardActivity : AppCompatActivity(), PageFragmentCallbacks,
        ReviewFragment.Callbacks, ModelCallbacks {
    /**
     * Request code (109, 110 or 111) of the last successful calibration result, handed to the
     * naming dialog; it stays -1 until such a result arrives.
     */
    private var calibrationReqCode = -1

    /**
     * Set in onActivityResult and consumed in onResumeFragments, so the dialog is shown only once
     * fragments have resumed; if both are set, room is handled first and the headphone one waits
     * for a later resume.
     */
    private var pokażDialogRoomEq = false
    private var pokażDialogHpEq = false

    /**
     * Equalizer array read from the "equalizers" extra of a calibration result; it is null when
     * the extra is missing.
     */
    private var tablica: IntArray? = null

    private val mWizardModel = XenoWizardModel(this)
    /**
     * Set by onEditScreenAfterReview so that the page selection it causes skips resetting
     * mEditingAfterReview and refreshing the bottom bar.
     */
    private var mConsumePageSelectedEvent: Boolean = false

    private var mPager: ViewPager? = null

    private var mPagerAdapter: MyPagerAdapter? = null

    private var mStepPagerStrip: StepPagerStrip? = null
    private var mNextButton: Button? = null
    private var mPrevButton: Button? = null

    /**
     * Snapshot of the model's page sequence: pager positions 0 to size-1 map to it, and position
     * size is the review step.
     */
    private var mCurrentPageSequence: List<Page>? = null
    /**
     * True while a page opened from the review is being edited; Next then reads Summary and jumps
     * back to the last reachable page.
     */
    private var mEditingAfterReview: Boolean = false

    /**
     * Key of the page last reported by onPageDataChanged, and blank when nothing is pending; only
     * the latest change is kept, so if two pages change before a swipe, only the second is
     * applied.
     */
    var byłaZmianaNa: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so that inflated views pick it up.
        setTheme(XenoAmp.selectedTheme)

        super<AppCompatActivity>.onCreate(savedInstanceState)

        setContentView(R.layout.activity_wizard)

        // Saved answers are loaded before the listener is registered and the sequence is read, so
        // the first page tree reflects them.
        if (savedInstanceState != null) {
            mWizardModel.load(savedInstanceState.getBundle("model"))
        }

        mWizardModel.registerListener(this)

        mPager = findViewById(R.id.pager) as ViewPager
        mPagerAdapter = MyPagerAdapter(supportFragmentManager)


        mStepPagerStrip = findViewById(R.id.strip) as StepPagerStrip
        mStepPagerStrip!!.setOnPageSelectedListener(object : StepPagerStrip.OnPageSelectedListener {
            override fun onPageStripSelected(position: Int) {
                var position = position
                // Clamps a tapped step to the last adapter page: with 5 pages the strip shows 6
                // steps, but cutOffPage 2 gives a count of 3, so tapping step 5 moves to page 2.
                position = Math.min(mPagerAdapter!!.count - 1, position)
                if (mPager!!.currentItem != position) {
                    mPager!!.currentItem = position
                }
            }
        })

        mNextButton = findViewById(R.id.next_button) as Button
        mPrevButton = findViewById(R.id.prev_button) as Button

        mPager!!.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                // Choices are applied on the first selection after a change, wherever the pager
                // moves; the changed page is found by its key, not by position.
                if (!byłaZmianaNa.isBlank()) {
                    val page = mWizardModel.findByKey(byłaZmianaNa)

                    // Only the 16 and 64 choices touch brokenVol; if neither is present, the flag
                    // keeps its previous value.
                    if (page.key == XenoWizardModel.VOL_PAGE_KEY) {
                        if (page.contains(XenoWizardModel.VOL_PAGE_16)) {
                            XenoAmp.brokenVol = true
                            Logger.d("WIZARD: 16-step volume")
                        } else if (page.contains(XenoWizardModel.VOL_PAGE_64)) {
                            XenoAmp.brokenVol = false
                            Logger.d("WIZARD: 64-step volume")
                        }
                    }

                    if (page.key == XenoWizardModel.CLIP_PAGE_KEY) {
                        if (page.contains(XenoWizardModel.CLIP_PAGE_PREVENT)) {
                            XenoAmp.volumeGuard = true
                            Logger.d("WIZARD: noclip")
                        } else if (page.contains(XenoWizardModel.CLIP_PAGE_DONTCARE)) {
                            XenoAmp.volumeGuard = false
                            Logger.d("WIZARD: vol guard off")
                        }
                    }

                    // The two jack flags are set independently, and each one is cleared when its
                    // choice is absent.
                    if (page.key == XenoWizardModel.JACK_PAGE_KEY) {
                        if (page.contains(XenoWizardModel.JACK_PAGE_IN)) {
                            XenoAmp.stopWithoutJack = true
                            Logger.d("WIZARD: resume with jack")
                        } else {
                            XenoAmp.stopWithoutJack = false
                        }

                        if (page.contains(XenoWizardModel.JACK_PAGE_OUT)) {
                            XenoAmp.resumeWithJack = true
                            Logger.d("WIZARD: pause without jack")
                        } else {
                            XenoAmp.resumeWithJack = false
                        }
                    }

                    // SMB and UPnP flags are rewritten on every pass, inverted from the checkbox.
                    // The other sources only start work when checked, and they start again each
                    // time this page is applied after a change.
                    if (page.key == XenoWizardModel.SOURCES_PAGE_KEY) {
                        if (page.contains(XenoWizardModel.SOURCES_PAGE_SMB)) {
                            XenoAmp.noSamba = false
                            Logger.d("WIZARD: SMB enabled")
                        } else {
                            XenoAmp.noSamba = true
                            Logger.d("WIZARD: SMB disabled")
                        }

                        if (page.contains(XenoWizardModel.SOURCES_PAGE_UPNP)) {
                            XenoAmp.noDlna = false
                            Logger.d("WIZARD: UPnP enabled")
                        } else {
                            XenoAmp.noDlna = true
                            Logger.d("WIZARD: UPnP disabled")
                        }

                        // A single Google account is posted straight away and handled by the
                        // EventWybraniaKontaGoogle handler below; with zero or several accounts,
                        // the chooser opens with their names (an empty array when there are none).
                        if (page.contains(XenoWizardModel.SOURCES_PAGE_GMUSIC)) {
                            XenoAmp.wyżebżżePermisję(this@WizardActivity, Manifest.permission.GET_ACCOUNTS, 1)

                            val googleAccounts = AccountManager.get(this@WizardActivity).getAccountsByType("com.google")
                            if (googleAccounts.size == 1) {
                                EventBus.getDefault().post(EventWybraniaKontaGoogle(googleAccounts[0].name))
                            } else {
                                val nazywyKont: Array<String> = Array(googleAccounts.size, { "" })
                                googleAccounts.forEachIndexed { i, account -> nazywyKont[i] = account.name }

                                DialogFragmentAccountChooser.newInstace(nazywyKont).show(supportFragmentManager, DialogFragmentAccountChooser.TAG)
                            }
                        }

                        if (page.contains(XenoWizardModel.SOURCES_PAGE_SOUNDCLOUD)) {
                            // Runs off the main thread in a Kovenant task, and the returned
                            // promise is discarded.
                            task { SoundCloud().getToken() }
                        }

                        if (page.contains(XenoWizardModel.SOURCES_PAGE_SPOTIFY)) {
                            task { SpotifyClient.oauth.obtainAuthCode() }
                        }

                        if (page.contains(XenoWizardModel.SOURCES_PAGE_SUBSONIC)) {
                            // The Subsonic and 8tracks dialogs share one TAG and differ only in
                            // prompt and root directory.
                            DialogFragmentSimpleUserPass.newInstace(R.string.wizardSubsonicPrompt, FSsubsonic.FSDIR_SUBSONIC_ROOT).show(supportFragmentManager, DialogFragmentSimpleUserPass.TAG)
                        }

                        if (page.contains(XenoWizardModel.SOURCES_PAGE_8TRACKS)) {
                            DialogFragmentSimpleUserPass.newInstace(R.string.wizard8TracksPrompt, FS8Tracks.FSDIR_8TRACKS_ROOT).show(supportFragmentManager, DialogFragmentSimpleUserPass.TAG)
                        }
                    }

                    if (page.key == XenoWizardModel.CALIB_PAGE_KEY) {

                        // When the switch choice is also present, headphone calibration uses
                        // request code 110, otherwise 109; onActivityResult treats both codes
                        // alike. If HP and room are both chosen, both activities are started back
                        // to back.
                        val calibBezBluetootha = page.contains(XenoWizardModel.CALIB_PAGE_SWITCH)

                        if (page.contains(XenoWizardModel.CALIB_PAGE_HP)) startActivityForResult(Intent(this@WizardActivity, XenoHpCalibActivity::class.java),
                                if (calibBezBluetootha) 110 else 109)

                        if (page.contains(XenoWizardModel.CALIB_PAGE_ROOM)) startActivityForResult(Intent(this@WizardActivity, XenoRoomCalibActivity::class.java),
                                111)
                    }

                    // Cleared only after handling, so later swipes do not reapply the same change.
                    byłaZmianaNa = ""
                }

                // The strip follows the pager even when the event is consumed.
                mStepPagerStrip!!.setCurrentPage(position)

                // A consumed selection leaves mEditingAfterReview true and keeps the bottom bar
                // set by onEditScreenAfterReview.
                if (mConsumePageSelectedEvent) {
                    mConsumePageSelectedEvent = false
                    return
                }

                mEditingAfterReview = false
                updateBottomBar()
            }
        })

        mNextButton!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Position equal to the sequence size is the review step, so Next there closes the
                // wizard.
                if (mPager!!.currentItem == mCurrentPageSequence!!.size) {
                    finish() // Done!
                } else {
                    if (mEditingAfterReview) {
                        // Goes to the last adapter page, which is the review unless a required
                        // page is still incomplete, in which case it is that cutoff page.
                        mPager!!.currentItem = mPagerAdapter!!.count - 1
                    } else {
                        mPager!!.currentItem = mPager!!.currentItem + 1
                    }
                }
            }
        })

        mPrevButton!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                mPager!!.currentItem = mPager!!.currentItem - 1
            }
        })

        // Runs before the adapter is attached, so the sequence and cutOffPage are set when the
        // pager first asks for the count.
        onPageTreeChanged()
        mPager!!.adapter = mPagerAdapter

        updateBottomBar()
    }

    override fun onResume() {
        super.onResume()

        // Registered between onResume and onPause only, so events posted while the activity is
        // paused are not delivered to it.
        EventBus.getDefault().register(this)
    }

    override fun onPause() {
        super.onPause()

        EventBus.getDefault().unregister(this)
    }

    override fun onResumeFragments() {
        super.onResumeFragments()

        // Both dialogs reuse the single tablica and calibrationReqCode, so they reflect whichever
        // result arrived last.
        if (pokażDialogRoomEq) {
            pokażDialogRoomEq = false
            tablica?.let {
                DialogFragmentRoomEQName.newInstace(it, calibrationReqCode, R.string.calibDefaultRoom).show(supportFragmentManager, DialogFragmentRoomEQName.TAG)
            }
        } else if (pokażDialogHpEq) {
            pokażDialogHpEq = false
            tablica?.let {
                DialogFragmentRoomEQName.newInstace(it, calibrationReqCode, R.string.calibDefaultHp).show(supportFragmentManager, "DialogWizardHP")
            }
        }

    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        if (kitkatOrNewer()) {
            super.onWindowFocusChanged(hasFocus)
            // The immersive flags are reapplied on every focus gain, because the system can clear
            // them when focus moves, for example to a dialog.
            if (hasFocus && !XenoAmp.disableImmersive) {
                val decorView = window.decorView
                decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                        or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)


            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        mWizardModel.unregisterListener(this)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super<AppCompatActivity>.onSaveInstanceState(outState)
        // Saved under "model", the same key that onCreate reads back.
        outState.putBundle("model", mWizardModel.save())
    }

    /**
     * Called by the model when its page set changes, and once from onCreate.
     */
    override fun onPageTreeChanged() {
        mCurrentPageSequence = mWizardModel.currentPageSequence
        recalculateCutOffPage()
        mStepPagerStrip!!.setPageCount(mCurrentPageSequence!!.size + 1) // + 1 = review step
        mPagerAdapter!!.notifyDataSetChanged()
        updateBottomBar()
    }

    private fun updateBottomBar() {
        val position = mPager!!.currentItem
        // On the review step, Next becomes a styled Done button; on other steps, its look is reset
        // to the theme's medium text appearance.
        if (position == mCurrentPageSequence!!.size) {
            mNextButton!!.setText(R.string.Done)
            mNextButton!!.setBackgroundResource(R.drawable.finish_background)
            mNextButton!!.setTextAppearance(this, R.style.TextAppearanceFinish)
        } else {
            mNextButton!!.setText(if (mEditingAfterReview)
                R.string.Summary
            else
                R.string.Next)
            mNextButton!!.setBackgroundResource(R.drawable.selectable_item_background)
            val v = TypedValue()
            theme.resolveAttribute(android.R.attr.textAppearanceMedium, v, true)
            mNextButton!!.setTextAppearance(this, v.resourceId)
            // Next is disabled on the cutoff page: with cutOffPage 2, positions 0 to 2 are
            // reachable, and on position 2 Next stays off until that required page is completed.
            mNextButton!!.isEnabled = position != mPagerAdapter!!.cutOffPage
        }

        // INVISIBLE rather than GONE keeps the button's space, so the layout does not shift on the
        // first page.
        mPrevButton!!.visibility = if (position <= 0) View.INVISIBLE else View.VISIBLE
    }

    override fun onGetModel(): AbstractWizardModel {
        return mWizardModel
    }

    override fun onEditScreenAfterReview(key: String) {
        // Searches from the end, so the last page with a matching key wins. The consume flag is
        // set before moving the pager so that the listener keeps the edit state.
        for (i in mCurrentPageSequence!!.indices.reversed()) {
            if (mCurrentPageSequence!![i].key == key) {
                mConsumePageSelectedEvent = true
                mEditingAfterReview = true
                mPager!!.currentItem = i
                updateBottomBar()
                break
            }
        }
    }

    /**
     * Only records the key here, because the choices are applied on the next page selection. Only
     * required pages can move the cutoff, and the adapter and bar are refreshed only when it
     * actually moved.
     */
    override fun onPageDataChanged(badana: Page) {
        byłaZmianaNa = badana.key
        if (badana.isRequired) {
            if (recalculateCutOffPage()) {
                mPagerAdapter!!.notifyDataSetChanged()
                updateBottomBar()
            }
        }
    }

    override fun onGetPage(key: String): Page {
        return mWizardModel.findByKey(key)
    }

    /**
     * Returns true when cutOffPage changed. Example: pages [A required and done, B required and
     * not done, C] give cutOffPage 1, so the count is 2; with everything completed, it is size+1
     * and the review becomes reachable.
     */
    private fun recalculateCutOffPage(): Boolean {
        // Cut off the pager adapter at first required page that isn't completed
        var cutOffPage = mCurrentPageSequence!!.size + 1
        for (i in mCurrentPageSequence!!.indices) {
            val page = mCurrentPageSequence!![i]
            if (page.isRequired && !page.isCompleted) {
                cutOffPage = i
                break
            }
        }

        if (mPagerAdapter!!.cutOffPage != cutOffPage) {
            mPagerAdapter!!.cutOffPage = cutOffPage
            return true
        }

        return false
    }

    /**
     * Inner class, so it reads the activity's current mCurrentPageSequence on every call.
     */
    inner class MyPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
        private var mPrimaryItem: Fragment? = null

        /**
         * Negative values are stored as Integer.MAX_VALUE; all other values are kept as given.
         */
        var cutOffPage: Int = 0
            set(cop) {
                field = if (cop < 0)
                    Integer.MAX_VALUE
                else
                    cop

            }

        /**
         * Any position at or beyond the sequence size gets a fresh ReviewFragment.
         */
        override fun getItem(i: Int): Fragment {
            if (i >= mCurrentPageSequence!!.size) {
                return ReviewFragment()
            }

            return mCurrentPageSequence!![i].createFragment()
        }

        /**
         * Only the primary fragment is kept; all others report POSITION_NONE, so
         * notifyDataSetChanged rebuilds them from the current sequence.
         */
        override fun getItemPosition(`object`: Any): Int {
            if (`object` === mPrimaryItem) {
                // Re-use the current fragment (its position never changes)
                return PagerAdapter.POSITION_UNCHANGED
            }

            return PagerAdapter.POSITION_NONE
        }

        override fun setPrimaryItem(container: ViewGroup, position: Int, `object`: Any) {
            super.setPrimaryItem(container, position, `object`)
            // Remembered so getItemPosition can recognise the fragment on screen.
            mPrimaryItem = `object` as Fragment
        }

        override fun getCount(): Int {
            // Example: with 4 pages, cutOffPage 1 gives 2 pages, while cutOffPage 5 gives 5 pages,
            // the review included.
            return Math.min(cutOffPage + 1, mCurrentPageSequence!!.size + 1)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Calibration codes store the array and raise a dialog flag only on RESULT_OK with a
        // non-null extra. Codes 114 and 115 pass the "oauthCode" extra, or an empty string, to
        // Spotify or SoundCloud whatever the result code is; all other codes are ignored.
        when (requestCode) {
            109, 110 -> {
                if (resultCode == RESULT_OK) {
                    tablica = data?.getIntArrayExtra("equalizers")

                    tablica?.let {
                        pokażDialogHpEq = true
                        calibrationReqCode = requestCode
                    }
                }
            }
            111 -> {
                if (resultCode == RESULT_OK) {
                    tablica = data?.getIntArrayExtra("equalizers")

                    tablica?.let {
                        pokażDialogRoomEq = true
                        calibrationReqCode = requestCode
                    }
                }
            }
            114 -> {
                task {
                    // Returns authCode as the task's value, though the promise is not used here.
                    SpotifyClient.oauth.authFromCallback(data?.getStringExtra("oauthCode") ?: "")
                    SpotifyClient.oauth.authCode
                }
            }
            115 -> {
                task {
                    val soundCloud = SoundCloud()
                    soundCloud.initialToken = data?.getStringExtra("oauthCode") ?: ""
                    soundCloud.getToken()
                }
            }
        }
    }

    /**
     * When e.data is false, opens OauthActivity for the event's service. The result returns to
     * onActivityResult under e.rc, where only 114 and 115 are acted on.
     */
    fun onEventMainThread(e: EventOAuth) {

        if (!e.data) {
            val oauthIntent = Intent(this, OauthActivity::class.java)
            oauthIntent.action = "pl.dranonia.xenoamp.SoundCloudAuth"
            oauthIntent.putExtra("authPage", e.authPage)
            oauthIntent.putExtra("serviceName", e.serviceName)
            oauthIntent.putExtra("color", e.color)
            startActivityForResult(oauthIntent, e.rc)
        }
    }

    fun onEventMainThread(e: EventProsbyOZgodeNaGooglePlay) {
        // The event's intent is started with code 108, which onActivityResult does not handle.
        startActivityForResult(e.data.intent, 108)
    }

    /**
     * Adds the chosen account name under the Google directory through addIfNew2, then checks
     * authorization in a background task whose result is not used.
     */
    fun onEventMainThread(on: EventWybraniaKontaGoogle) {
        AdapterKredenszjali.addIfNew2(XenoFile(FSGoogle.dirServiceGoogle), on.data, "*********", true)
        task { PlayClient.isAuthorized() }
    }


}
