/*
 * Shows a dialog for editing one AdapterKredenszjali entry, chosen by the "position" argument that
 * newInstace stores. onCreateDialog inflates the form and fills each field from saved state if
 * present, else from the entry. It hides fields by the entry's url prefix and wires four action
 * buttons that start XenoSyncService work, run authorization tasks or remove the entry, each then
 * closing the dialog. OK writes the fields back through update2, and onSaveInstanceState keeps
 * unsaved edits across recreation.
 */
package pl.dranonia.xenoamp.fragment

import android.app.Dialog
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatDialogFragment
import android.text.SpannableStringBuilder
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText

import nl.komponents.kovenant.task

import pl.dranonia.android.bundleOf
import pl.dranonia.clients.soundcloud.SoundCloud
import pl.dranonia.clients.spotify.SpotifyClient
import pl.dranonia.io.FS8Tracks
import pl.dranonia.io.FSSpotify
import pl.dranonia.io.FSsoundCloud
import pl.dranonia.io.XenoFile
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.adapter.AdapterKredenszjali
import pl.dranonia.xenoamp.xenoservice.XenoSyncService

class DialogFragmentCredentialEditor : AppCompatDialogFragment()
{
    companion object
    {
        var TAG = "userAccountEditor"
        // Puts the list position into the arguments bundle; onCreateDialog reads it back under the
        // same "position" key.
        fun newInstace(position:Int):DialogFragmentCredentialEditor
        {
            var editor = DialogFragmentCredentialEditor()
            editor.arguments = bundleOf("position" to position)
            return editor
        }
    }

    /**
     * Form views bound in onCreateDialog; onSaveInstanceState and the OK handler read them, so
     * onCreateDialog must have assigned them first.
     */
    lateinit var path: EditText
    lateinit var user: EditText
    lateinit var pass: EditText
    lateinit var sync: CheckBox

    override
    /**
     * Stores the live field contents under the same four keys onCreateDialog reads, so text typed
     * before a rotation is restored instead of the entry's stored values.
     */
    fun onSaveInstanceState(outState: Bundle)
    {
        super.onSaveInstanceState(outState)
        outState.putString("user", user.text.toString())
        outState.putString("pass", pass.text.toString())
        outState.putString("path", path.text.toString())
        outState.putBoolean("sync", sync.isChecked)
    }

    override
    fun onCreateDialog(savedInstanceState: Bundle?): Dialog
    {
        // Each value is null when there is no saved state, so the setters below fall back to the
        // entry; on first show user is null and aktualny.user is used, after recreation the saved
        // text wins.
        val user   = savedInstanceState?.getString("user")
        val pass   = savedInstanceState?.getString("pass")
        val path   = savedInstanceState?.getString("path")
        val sync = savedInstanceState?.getBoolean("sync")

        // Missing arguments fall back to position 0, and Bundle.getInt also yields 0 for an absent
        // key.
        val i = arguments?.getInt("position") ?: 0

        // aktualny supplies the field defaults, and its url decides which fields are hidden and
        // which branch each button takes.
        var aktualny = AdapterKredenszjali.getItem(i)

        // themed context so the inflated views pick up the dialog style
        val ctw = ContextThemeWrapper(activity!!, R.style.AppCompatAlertDialogStyle);

        val wholeView = LayoutInflater.from(ctw).inflate(R.layout.userpass_edit_dialog, null)
        this@DialogFragmentCredentialEditor.user = wholeView.findViewById(R.id.user)
        this@DialogFragmentCredentialEditor.user.setText(SpannableStringBuilder(user ?: aktualny.user))

        this@DialogFragmentCredentialEditor.pass = wholeView.findViewById(R.id.password)
        this@DialogFragmentCredentialEditor.pass.setText(SpannableStringBuilder(pass ?: aktualny.pass))

        this@DialogFragmentCredentialEditor.path = wholeView.findViewById(R.id.server)
        this@DialogFragmentCredentialEditor.path.setText(SpannableStringBuilder(path ?: aktualny.url))

        this@DialogFragmentCredentialEditor.sync = wholeView.findViewById(R.id.syncBox)
        this@DialogFragmentCredentialEditor.sync.isChecked = sync ?: aktualny.sync

        // Entries under the SoundCloud or Spotify roots show no login or path fields, leaving only
        // the sync box and buttons.
        if(aktualny.url.startsWith(FSsoundCloud.FSDIR_SOUNDCLOUD_ROOT) || aktualny.url.startsWith(FSSpotify.FSDIR_SPOTIFY_ROOT)) {
            this@DialogFragmentCredentialEditor.user.visibility = View.GONE
            this@DialogFragmentCredentialEditor.pass.visibility = View.GONE
            this@DialogFragmentCredentialEditor.path.visibility = View.GONE
        }

        // 8tracks entries keep user and password visible but hide the path.
        if(aktualny.url.startsWith(FS8Tracks.FSDIR_8TRACKS_ROOT)) {
            this@DialogFragmentCredentialEditor.path.visibility = View.GONE
        }

        // local paths need no login
        if(aktualny.url.startsWith("/")){
            this@DialogFragmentCredentialEditor.user.visibility = View.GONE
            this@DialogFragmentCredentialEditor.pass.visibility = View.GONE
        }

        val deleteButton    = wholeView.findViewById(R.id.deleteButton) as Button
        val syncButton      = wholeView.findViewById(R.id.syncButton) as Button
        val purgeButton     = wholeView.findViewById(R.id.purgeButton) as Button
        val retagButton     = wholeView.findViewById(R.id.retagButton) as Button

        retagButton.setOnClickListener {
            // The when compares the whole url for equality, not a prefix, so only the bare root
            // urls take the authorization branches; any other url, such as "/music", goes to the
            // scan.
            when(aktualny.url){
                FSsoundCloud.FSDIR_SOUNDCLOUD_ROOT -> {
                    // Runs as a Kovenant background task whose result is not awaited, so dismiss
                    // runs immediately.
                    task {
                        var sc = SoundCloud()
                        SpotifyClient.oauth.reset()
                        sc.getToken()
                        sc
                    }
                }
                FSSpotify.FSDIR_SPOTIFY_ROOT -> {
                    task {
                        SpotifyClient.oauth.reset()
                        SpotifyClient.oauth.obtainAuthCode()
                    }
                }

                else -> {
                    // Passes true as the last argument, where the sync button passes false.
                    XenoSyncService.startSyncServiceWithActionPath(XenoSyncService.SCAN_INTENT_ACTION_BYTAG, aktualny.url, true)
                }
            }

            dismiss()
        }

        syncButton.setOnClickListener {
            when(aktualny.url){
                FSsoundCloud.FSDIR_SOUNDCLOUD_ROOT -> {
                    task {
                        var sc = SoundCloud()
                        SpotifyClient.oauth.reset()
                        sc.getToken()
                        sc
                    }
                }
                FSSpotify.FSDIR_SPOTIFY_ROOT -> {
                    task {
                        SpotifyClient.oauth.reset()
                        SpotifyClient.oauth.obtainAuthCode()
                    }
                }

                else -> {

                    XenoSyncService.startSyncServiceWithActionPath(XenoSyncService.SCAN_INTENT_ACTION_BYTAG, aktualny.url, false)
                }
            }

            dismiss()
        }

        purgeButton.setOnClickListener {
            // Asks the sync service to purge by the entry's url, whatever kind of entry it is.
            XenoSyncService.startSyncServiceWithActionPath(XenoSyncService.SCAN_INTENT_ACTION_PURGE, aktualny.url, false)
            dismiss()
        }

        deleteButton.setOnClickListener {
            // Removes the entry by position; the dialog then closes without the OK write-back.
            AdapterKredenszjali.remove2(i)
            dismiss()
        }

        // Not cancelable, so only Cancel, OK or one of the four action buttons closes it; Cancel
        // discards edits.
        val builder = AlertDialog.Builder(activity!!, R.style.AppCompatAlertDialogStyle)
        // OK builds a XenoFile from the path text and passes it, with user and password (empty
        // string if the text is null) and the checkbox state, to update2 at the same position.
        builder.setMessage(getString(R.string.credWindowTitle))
                .setView(wholeView)
                .setCancelable(false)
                .setNegativeButton(R.string.Cancel) {dialog, id -> }
                .setPositiveButton(R.string.OK) {dialog, id ->
                    AdapterKredenszjali.update2(
                            i,
                            XenoFile(this@DialogFragmentCredentialEditor.path.text.toString()),
                            this@DialogFragmentCredentialEditor.user.text?.toString() ?: "",
                            this@DialogFragmentCredentialEditor.pass.text?.toString() ?: "",
                            this@DialogFragmentCredentialEditor.sync.isChecked)
                }

        return builder.create();
    }
}
