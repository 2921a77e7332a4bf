/*
 * Builds the settings screen from the new_prefs XML and wires each preference to an action:
 * profile lists, service restarts, a directory chooser, a cover image picker, web links, dialogs
 * and version info. The same class also serves nested screens. onNavigateToScreen creates a new
 * instance rooted at the tapped screen's key, so onCreatePreferences runs again with only that
 * subtree loaded, which is why every lookup is null-checked. Two results arrive later: the
 * directory chooser calls onSelect, and the image pick comes back through onActivityResult with
 * request code 104. Both write to shared state on XenoAmp and refresh what the screen shows.
 */
package pl.dranonia.xenoamp.fragment

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.support.v7.app.AlertDialog
import android.support.v7.preference.EditTextPreference
import android.support.v7.preference.ListPreference
import android.support.v7.preference.Preference
import android.support.v7.preference.PreferenceFragmentCompat
import android.support.v7.preference.PreferenceScreen
import android.text.Html
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.widget.TextView

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.inscription.ChangeLogDialog
import com.orhanobut.logger.Logger

import de.greenrobot.event.EventBus

import ir.sohreco.androidfilechooser.FileChooserDialog

import java.io.BufferedReader
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStreamReader

import pl.dranonia.io.XenoFile
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.WizardActivity
import pl.dranonia.xenoamp.XenoAmp
import pl.dranonia.xenoamp.adapter.AdapterProfili
import pl.dranonia.xenoamp.covers.Pokazywacz
import pl.dranonia.xenoamp.event.EventKomunikatuBledu
import pl.dranonia.xenoamp.helper.ViperUtils
import pl.dranonia.xenoamp.helper.XenoUtility
import pl.dranonia.xenoamp.helper.onInviteClicked
import pl.dranonia.xenoamp.sync.EventSynchronizer
import pl.dranonia.xenoamp.xenoservice.XenoSyncService

/**
 * Implements FileChooserDialog.ChooserListener so it can pass itself to the directory chooser,
 * which then reports the chosen path through onSelect.
 */
class NewPrefsFragment : PreferenceFragmentCompat(), FileChooserDialog.ChooserListener
{
    // Runs for the root screen and for each nested screen. rootKey picks the subtree of new_prefs
    // to inflate, and findPreference returns null for keys outside it, so each block below only
    // acts on preferences present in the current subtree.
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?)
    {
        setPreferencesFromResource(R.xml.new_prefs, rootKey)

        // One profile list feeds all four device list preferences. It is used for both labels and
        // values, so the stored value is the profile name itself.
        val listaProfili = AdapterProfili.profileListForPrefs
        (findPreference("dockProfPref") as ListPreference?)?.let {
            val listaCharSequence = listaProfili as Array<CharSequence>
            it.entries = listaCharSequence
            it.entryValues = listaCharSequence
        }
        (findPreference("carProfPref") as ListPreference?)?.let {
            val listaCharSequence = listaProfili as Array<CharSequence>
            it.entries = listaCharSequence
            it.entryValues = listaCharSequence
        }
        (findPreference("hpProfPref") as ListPreference?)?.let {
            val listaCharSequence = listaProfili as Array<CharSequence>
            it.entries = listaCharSequence
            it.entryValues = listaCharSequence
        }
        (findPreference("blueProfPref") as ListPreference?)?.let {
            val listaCharSequence = listaProfili as Array<CharSequence>
            it.entries = listaCharSequence
            it.entryValues = listaCharSequence
        }


        // Which Viper call runs depends on XenoAmp.useViper at the moment of the click. Returning
        // true marks the click as handled.
        findPreference("viperEqPref")?.setOnPreferenceClickListener {
            if (XenoAmp.useViper) {
                        ViperUtils.queryViperDriverStatus()
            } else ViperUtils.viperReleaseEffect()
            true
        }



        // The DLNA and streaming entries both call the same restart of network-dependent services.
        // Any exception is caught and dropped, so the click still counts as handled. Nothing runs
        // when the fragment has no activity.
        findPreference("dlnaPref")?.setOnPreferenceClickListener {
                try {
                    this@NewPrefsFragment.activity?.let {
                        XenoAmp.startStopNetworkDependantServices(it)
                    }
                } catch (e: Exception) {
                }

                true
        }

        findPreference("streamingPref")?.setOnPreferenceClickListener {

                try {
                    this@NewPrefsFragment.activity?.let {
                        XenoAmp.startStopNetworkDependantServices(it)
                    }
                } catch (e: Exception) {
                }

                true

        }


        // Sets the download directory title before the chooser below can change it. onSelect calls
        // the same method again after a new pick.
        pokażAktualnyDownloadDir()

        findPreference("DownloadDirPref")?.setOnPreferenceClickListener {
            // On KitKat and later, if storage is not unlocked, an error event is posted on the
            // default EventBus and the chooser does not open.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !XenoUtility.kitkatStorageUnlocked()) {
                val komunikat = EventKomunikatuBledu(R.string.kitkatStorage)
                EventBus.getDefault().post(komunikat)
            } else {
                val katalogi: FileChooserDialog.ChooserType = FileChooserDialog.ChooserType.DIRECTORY_CHOOSER
                // Passing this as the listener routes the picked directory to onSelect. The
                // chooser starts at XenoFile("xeno:/").
                val dialog = FileChooserDialog.Builder(katalogi, this)
                        .setInitialDirectory(XenoFile("xeno:/"))
                        .setSelectDirectoryButtonText(getString(R.string.selectDirectory))
                        .build()

                // activity!! throws if the fragment is detached when the click arrives.
                dialog.show(this@NewPrefsFragment.activity!!.supportFragmentManager, null)
            }
            true
        }

        val cityPrefa = findPreference("cityPref") as EditTextPreference?
        if (cityPrefa != null)
        {
            // Returning false tells the framework not to persist the new value. The city is stored
            // only through the explicit write to XenoAmp.commonPreferences below.
            cityPrefa.setOnPreferenceChangeListener{ preference: Preference, wartość: Any? ->
                val miasto = wartość as String
                val edytor = XenoAmp.commonPreferences.edit()
                edytor.putString("cityPref", miasto)
                // commit writes synchronously, so the city is stored before the sync service is
                // asked to rescan by tag.
                edytor.commit()
                XenoSyncService.startSyncServiceWithActionPath(XenoSyncService.Companion.SCAN_INTENT_ACTION_BYTAG, EventSynchronizer.Companion.PATH, true)
                false
            }
        }

        findPreference("defCoverPref")?.setOnPreferenceClickListener {
            try {
                // Request code 104 matches the branch in onActivityResult, which decodes the
                // picked image into the default cover.
                val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI)
                    activity?.startActivityForResult(intent, 104)
                true
            } catch (e: Exception) {
                // Starting the picker can throw, for example when no app handles ACTION_PICK. In
                // that case a non-cancelable alert is shown whose OK button only closes it.
                val builder = AlertDialog.Builder(activity!!, R.style.AppCompatAlertDialogStyle)
                builder.setMessage(getString(R.string.dialogChooseIconError))
                        .setCancelable(false)
                        .setPositiveButton(R.string.OK, { dialog, id ->
                        })
                val dialog = builder.create()
                dialog.show()
                false
            }
        }

        val zakupPref = findPreference("buyPref")
        // When XenoAmp.powkurwiać() returns false, the purchase entry is removed. Otherwise a
        // click calls DialogFragmentSprzedawca.pokazany(false) and then shows its dialog.
        if (!XenoAmp.powkurwiać())
        {
            zakupPref?.let {
                preferenceScreen?.removePreference(it)
            }

        }
        else
        {
            zakupPref?.setOnPreferenceClickListener {
                DialogFragmentSprzedawca.pokazany(false)
                DialogFragmentSprzedawca.dajDialog(activity!!).show()
                true
            }
        }


        val poleceniePref = findPreference("invitePref")
        // The invite entry stays only when Play services reports SUCCESS. Any other status, such
        // as missing, outdated or disabled, removes it from the screen.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity!!) != ConnectionResult.SUCCESS)
        {
            poleceniePref?.let {
                preferenceScreen?.removePreference(it)
            }
        }
        else
        {
            poleceniePref?.setOnPreferenceClickListener {
                onInviteClicked((activity as Activity?)!!)
                true
            }
        }

        findPreference("runWizardPref")?.setOnPreferenceClickListener {
                startActivity(Intent(XenoAmp.context, WizardActivity::class.java))

            true
        }



        (findPreference("langPref") as ListPreference?)?.let {
            // Labels and codes come from two separate XenoUtility arrays. They must match in
            // length and order so that label i stores code i.
            it.entries = XenoUtility.getLanguages()
            it.entryValues = XenoUtility.getLanguageCodes()
        }


        findPreference("getHelpPref")?.setOnPreferenceClickListener {
            val intent = Intent("android.intent.action.VIEW", Uri.parse("http://forum.xda-developers.com/showthread.php?t=1822492"))
            startActivity(intent)
            true
        }

        findPreference("faqPref")?.setOnPreferenceClickListener {
            val intent = Intent("android.intent.action.VIEW", Uri.parse("http://player.example/index.php/faq"))
            startActivity(intent)
            true
        }

        findPreference("tutorialPref")?.setOnPreferenceClickListener {

            // Tutorials are reset first, then the hosting activity is finished.
            XenoAmp.resetTutorials()
            activity!!.finish()

            true
        }
        val wersjaPreferencetk = findPreference("versionPref")

        if (wersjaPreferencetk != null) {
            // If the package lookup fails, versionName stays empty and the entry shows a blank
            // title.
            var versionName = ""
            try {
                versionName = XenoAmp.context.getString(R.string.versionInfo) + " " + XenoAmp.context.packageManager.getPackageInfo(XenoAmp.context.packageName, 0).versionName
            } catch (e: PackageManager.NameNotFoundException) {
            }

            wersjaPreferencetk.title = versionName
            wersjaPreferencetk.setOnPreferenceClickListener {
                ChangeLogDialog(activity!!).show()

                true
            }
        }

        findPreference("feedbackPref")?.setOnPreferenceClickListener {
            val emailIntent = Intent(Intent.ACTION_SEND)
            emailIntent.type = "plain/text"
            emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf("feedback@player.example"))
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "[FEEDBACK] XenoAmp")
            var version = ""
            try {
                version = "XenoAmp:" + XenoAmp.context.packageManager.getPackageInfo(XenoAmp.context.packageName, 0).versionName
            } catch (e: PackageManager.NameNotFoundException) {
            }

            // Builds a body made of the device codename, the Android release and the version
            // string, each on its own line. The version line is left empty if the package lookup
            // failed.
            val message = "My device: " + Build.DEVICE + "\nOS: " + Build.VERSION.RELEASE + "\n" + version + "\n"
            emailIntent.putExtra(Intent.EXTRA_TEXT, message)

            startActivity(Intent.createChooser(emailIntent, "Send mail..."))
            true
        }
        // Shows a credits dialog only while attached to an activity. The click returns false
        // either way.
        findPreference("credPref")?.setOnPreferenceClickListener {
            var stringa = ""

            if (activity != null)
            {
                val builder = AlertDialog.Builder(activity as Activity, R.style.AppCompatAlertDialogStyle)
                val inflater = LayoutInflater.from(ContextThemeWrapper(activity, R.style.AppCompatAlertDialogStyle))
                val view = inflater.inflate(R.layout.credits_layout, null)


                builder.setTitle(R.string.creditsTitle)
                builder.setView(view)
                builder.setPositiveButton(R.string.OK) { dialog, id -> }

                val dialog = builder.create()
                val tc = view.findViewById(R.id.cont) as TextView
                try {
                    var copyright = StringBuffer("")

                    // forEachLine removes line terminators, so the lines are joined with no
                    // separator before Html.fromHtml renders the text. If reading fails, the text
                    // stays empty and the dialog still shows.
                    BufferedReader(InputStreamReader(activity!!.assets.open("Data/licenses.txt"))).use { linia ->
                        linia.forEachLine {
                            copyright.append(it)
                        }
                    }

                    stringa = copyright.toString()
                } catch (ex: IOException) {
                    Logger.d("Problem z assetem", ex)


                }
                tc.setText(Html.fromHtml(stringa))
                dialog.show()
            }
            false
        }

        // These four entries only display the current XenoAmp values as their titles. They are
        // read once, when the screen is built.
        findPreference("shareSubjectPref")?.title = XenoAmp.shareSubject
        findPreference("shareBodyPref")?.title = XenoAmp.shareBody

        findPreference("tellSubjectPref")?.title = XenoAmp.tellSubject
        findPreference("tellBodyPref")?.title = XenoAmp.tellBody


    }

    // Opens a nested preference screen as a new fragment in R.id.content. A key of
    // "credentialsPref" gets CredentialsPrefsFragment; any other key gets a new NewPrefsFragment.
    override fun onNavigateToScreen(preferenceScreen: PreferenceScreen) {
        val fragmentManager = fragmentManager
        val transakcja = fragmentManager!!.beginTransaction()

        // Animations are applied only when XenoAmp.animationsDisabled is false.
        if (!XenoAmp.animationsDisabled)
        {
            transakcja.setCustomAnimations(
                    R.anim.xeno_zglebi,
                    R.anim.abc_fade_out)
        }
        val nextFragment = if (preferenceScreen.key == "credentialsPref") CredentialsPrefsFragment() else NewPrefsFragment()
        val args = Bundle()
        // ARG_PREFERENCE_ROOT makes the new fragment's onCreatePreferences receive this key as
        // rootKey.
        args.putString(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT, preferenceScreen.key)
        nextFragment.arguments = args
        transakcja.replace(R.id.content, nextFragment, preferenceScreen.key)
        // The back stack entry is named by the key, so Back pops this screen and returns to the
        // parent.
        transakcja.addToBackStack(preferenceScreen.key)
        transakcja.commit()
    }

    // Chooser callback: stores the path globally in XenoAmp.downloadDir, then shows it as the
    // preference title.
    override fun onSelect(path: String)
    {
        Logger.d("Wybrany katalog:" + path)
        XenoAmp.downloadDir = path
        pokażAktualnyDownloadDir()
    }

    private fun pokażAktualnyDownloadDir()
    {
        findPreference("DownloadDirPref")?.title = XenoAmp.downloadDir
    }

    // Handles only request 104 with RESULT_OK. A cancelled pick or any other code leaves the
    // default cover unchanged.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            104 -> if (resultCode == Activity.RESULT_OK) {
                val obrazek: Uri? = if (data != null) data.data else null

                Logger.d("Wybrana ikonka:" + obrazek)
                // Pokazywacz.kopnijObrazki() runs before the new image is decoded.
                Pokazywacz.kopnijObrazki()


                try {
                    val bitmap = MediaStore.Images.Media.getBitmap(XenoAmp.context.contentResolver, obrazek)
                    // The bitmap is stored under the fixed key "icon!def_album". OutOfMemoryError
                    // is caught, so a very large image is logged instead of crashing the screen.
                    Pokazywacz.przeskalujIskeszujBitmapę(bitmap, "icon!def_album")
                } catch (e: OutOfMemoryError) {
                    Logger.e(e, "New default cover failed:")
                } catch (e: FileNotFoundException) {
                    Logger.e(e, "No such file:")
                } catch (e: IOException) {
                    Logger.e(e, "Other error:")
                }

            }

        }

    }
}
