/*
 * Shows the stored service credentials in a list backed by AdapterKredenszjali and lets the user
 * add new ones from the action-bar menu. Menu entries either open a user/password or share dialog,
 * start a background OAuth token fetch while adding a placeholder entry at once, or open a
 * directory chooser whose pick arrives in onSelect. Events posted on the default EventBus drive
 * the rest: Google account selection, consent and OAuth requests, and password prompts. The
 * fragment registers for events in onResume and unregisters in onPause, so it only handles events
 * while resumed.
 */
package pl.dranonia.xenoamp.fragment

import android.content.Intent
import android.os.Bundle
import android.support.v7.preference.PreferenceFragmentCompat
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View

import com.orhanobut.logger.Logger

import de.greenrobot.event.EventBus

import ir.sohreco.androidfilechooser.FileChooserDialog

import nl.komponents.kovenant.task

import pl.dranonia.clients.gmusic.PlayClient
import pl.dranonia.clients.soundcloud.SoundCloud
import pl.dranonia.clients.spotify.SpotifyClient
import pl.dranonia.io.FS8Tracks
import pl.dranonia.io.FSGoogle
import pl.dranonia.io.FSSpotify
import pl.dranonia.io.FSsoundCloud
import pl.dranonia.io.FSsubsonic
import pl.dranonia.io.XenoFile
import pl.dranonia.xenoamp.OauthActivity
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.adapter.AdapterKredenszjali
import pl.dranonia.xenoamp.event.EventOAuth
import pl.dranonia.xenoamp.event.EventProsbyHasla
import pl.dranonia.xenoamp.event.EventProsbyOZgodeNaGooglePlay
import pl.dranonia.xenoamp.event.EventWybraniaKontaGoogle

class CredentialsPrefsFragment : PreferenceFragmentCompat(), FileChooserDialog.ChooserListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fragment instance is kept across configuration changes instead of being recreated.
        setHasOptionsMenu(true)
        setRetainInstance(true)
    }

    override fun onResume() {
        super.onResume()
        EventBus.getDefault().register(this)
    }

    override fun onPause() {
        super.onPause()
        // Any exception from unregistering is swallowed so onPause always finishes.
        try {
            EventBus.getDefault().unregister(this)
        } catch (ex: Exception){

        }
    }

    /**
     * No preference XML is loaded; the list content comes from the adapter installed in
     * onViewCreated.
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        Logger.d("Tutaj")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        var list = listView
        if (list != null) {
            // The preference list's adapter is replaced with the credentials adapter, and a tap on
            // an entry opens the editor for that entry's position.
            list.adapter = AdapterKredenszjali(activity!!)
            (list.adapter as AdapterKredenszjali).listener = (object : AdapterKredenszjali.OnCLickListener{
                override fun onClickedEntry(pos: Int, v: View) {
                    val editor = DialogFragmentCredentialEditor.newInstace(pos)
                    // A failure to show the editor is only printed, so a tap never crashes the
                    // screen.
                    try {
                        editor.show(activity!!.supportFragmentManager, DialogFragmentCredentialEditor.TAG)
                        println("nic")
                    } catch (e: Exception) {
                        println("nic")
                    }
                }
            })
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater?.inflate(R.menu.ab_credentials, menu)
    }

    override fun onSelect(path: String) {
        Logger.d("Wybrany katalog:" + path)
        // The chosen directory becomes an entry with empty user and password.
        AdapterKredenszjali.addIfNew2(XenoFile(path), "", "", true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.credAddSubsonic -> {
                val on = DialogFragmentSimpleUserPass.newInstace(R.string.wizardSubsonicPrompt, FSsubsonic.FSDIR_SUBSONIC_ROOT)
                on.show(activity!!.supportFragmentManager, DialogFragmentSimpleUserPass.TAG)
            }
            R.id.credAddSpotify -> {
                // The token fetch runs on a background task, and the entry is added right away
                // with "oauth" as user and password, without waiting for the fetch to finish.
                task {
                    SpotifyClient.oauth.obtainAuthCode()
                }

                AdapterKredenszjali.addIfNew2(XenoFile(FSSpotify.FSDIR_SPOTIFY_ROOT),"oauth","oauth",false)
            }
            R.id.credAddSoundCloud -> {
                (task {
                    SoundCloud().getToken()
                })

                AdapterKredenszjali.addIfNew2(XenoFile(FSsoundCloud.FSDIR_SOUNDCLOUD_ROOT), "oauth", "oauth", false)
            }
            R.id.credAddLocal -> {
                // The chooser starts at xeno:/ and reports its pick to onSelect, because this
                // fragment is passed in as the listener.
                val dialog = FileChooserDialog.Builder(FileChooserDialog.ChooserType.DIRECTORY_CHOOSER, this)
                        .setInitialDirectory(XenoFile("xeno:/"))
                        .setSelectDirectoryButtonText(getString(R.string.selectDirectory))
                        .build()
                dialog.show(activity!!.supportFragmentManager, null)
            }
            R.id.credAddEight ->{
                val on = DialogFragmentSimpleUserPass.newInstace(R.string.wizard8TracksPrompt, FS8Tracks.FSDIR_8TRACKS_ROOT)
                on.show(activity!!.supportFragmentManager, DialogFragmentSimpleUserPass.TAG)

            }
            R.id.credAddSmb ->{
                // The share dialog opens prefilled with a sample smb address for the user to edit.
                val on = DialogFragmentAddShare.newInstace(XenoFile("smb://server/path"))
                on.show(activity!!.supportFragmentManager, DialogFragmentAddShare.TAG)

            }
            else -> {
                return super.onOptionsItemSelected(item)
            }
        }
        // Every matched item is reported as handled; unknown ids fall through to super.
        return true
    }

    fun onEventMainThread(on: EventWybraniaKontaGoogle) {
        // A result of -1 means no entry matches the Google root, so one is added; otherwise the
        // existing entry is updated in place, with the account name as user and a masked password.
        val pos = AdapterKredenszjali.findLongestMatchPosition(XenoFile(FSGoogle.dirServiceGoogle))
        if (pos == -1)
            AdapterKredenszjali.addIfNew2(XenoFile(FSGoogle.dirServiceGoogle), on.data, "*********", true)
        else
            AdapterKredenszjali.update2(pos, XenoFile(FSGoogle.dirServiceGoogle), on.data, "*********", true)

        // The authorization check runs only if a Google entry is now found, and its result is not
        // used here.
        task {
            if(AdapterKredenszjali.findLongestMatch(XenoFile(FSGoogle.dirServiceGoogle))!=null)
                PlayClient.isAuthorized()
            else
                null
        }
    }

    fun onEventMainThread(on: EventProsbyOZgodeNaGooglePlay) {
        startActivityForResult(on.data.intent, 108)
    }

    fun onEventMainThread(on: EventOAuth) {
        // The OAuth screen is only launched when data is false. It is started from the activity
        // with on.rc, so the result goes to the activity, not to this fragment.
        if(on.data == false) {
            val o = Intent(activity, OauthActivity::class.java)
            o.action = "pl.dranonia.xenoamp.SoundCloudAuth"
            o.putExtra("authPage", on.authPage)
            o.putExtra("serviceName", on.serviceName)
            o.putExtra("color", on.color)

            activity!!.startActivityForResult(o, on.rc)
        }
    }

    fun onEventMainThread(on: EventProsbyHasla){
        // A new share dialog is shown only when none is open under its tag, so repeated password
        // requests don't stack dialogs.
        val t = activity?.supportFragmentManager?.findFragmentByTag(DialogFragmentAddShare.TAG)
        if(t==null){
            val on = DialogFragmentAddShare.newInstace(XenoFile(on.data.path))
            on.show(activity!!.supportFragmentManager, DialogFragmentAddShare.TAG)
        }
    }
}
