/*
 * Sets up the app process in onCreate: crash reporting, leak detection, Realm, Kovenant and the
 * file-system backends mounted into XenoFile, and it stores the application context in the
 * companion object. Companion members that read context, including every preference-backed
 * property, only work once onCreate has assigned it. The companion holds request codes and intent
 * keys, typed views over the default SharedPreferences, tutorial and permission helpers, and a
 * cached connectivity snapshot. startStopNetworkDependantServices refreshes that snapshot and then
 * starts or stops the streaming and UPnP services from it. The end of onCreate registers
 * ScanIntentReceiver for connectivity broadcasts.
 */
package pl.dranonia.xenoamp

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.preference.PreferenceManager
import android.support.multidex.MultiDexApplication
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AppCompatActivity

import com.crashlytics.android.Crashlytics
import com.orhanobut.logger.Logger
import com.squareup.leakcanary.LeakCanary

import io.fabric.sdk.android.Fabric
import io.realm.Realm

import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStreamReader

import nl.komponents.kovenant.android.KovenantAndroid

import pl.dranonia.io.FS8Tracks
import pl.dranonia.io.FSDropBox
import pl.dranonia.io.FSFanburst
import pl.dranonia.io.FSGoogle
import pl.dranonia.io.FSHttp
import pl.dranonia.io.FSLocal
import pl.dranonia.io.FSSamba
import pl.dranonia.io.FSSpotify
import pl.dranonia.io.FSXeno
import pl.dranonia.io.FSXenoRadio
import pl.dranonia.io.FScue
import pl.dranonia.io.FSm3u
import pl.dranonia.io.FSpls
import pl.dranonia.io.FSsoundCloud
import pl.dranonia.io.FSsubsonic
import pl.dranonia.io.FSupnp
import pl.dranonia.io.XenoFile
import pl.dranonia.utility.preference.Preference
import pl.dranonia.xenoamp.covers.Pokazywacz
import pl.dranonia.xenoamp.fragment.BrowserFragment
import pl.dranonia.xenoamp.fragment.DialogFragmentPermissionInfo
import pl.dranonia.xenoamp.fragment.NewSheetRowFragment
import pl.dranonia.xenoamp.fragment.SheetFragment
import pl.dranonia.xenoamp.fragment.WPSFragment
import pl.dranonia.xenoamp.helper.XenoApiTesters
import pl.dranonia.xenoamp.helper.XenoUtility
import pl.dranonia.xenoamp.structures.PlaylistFactory
import pl.dranonia.xenoamp.structures.PlaylistaEnginowa
import pl.dranonia.xenoamp.sync.BIOSSynchronizer
import pl.dranonia.xenoamp.sync.DownloadScheduler
import pl.dranonia.xenoamp.xenoservice.ScanIntentReceiver
import pl.dranonia.xenoamp.xenoservice.XenoStreaming
import pl.dranonia.xenoamp.xenoservice.XenoSyncService
import pl.dranonia.xenoamp.xenoservice.XenoUpnpService

class XenoAmp:MultiDexApplication() {
    companion object {

        const val HEADPHONE_CALIB_RC=100
        const val ROOM_CALIB_RC=101
        const val BARCODE_SCAN_RC=103
        const val ACTIVITY_CHOOSE_ICON=104
        const val SPEECH_RECOG_RC=107

        const val GOOGLE_AUTH_RC=108
        const val HEADPHONE_CALIB_WIZARD_RC=109
        const val HEADPHONE_CALIB_WIZARD_SWITCH_RC=110
        const val ROOM_CALIB_WIZARD_RC=111
        const val BRACHACZ_RC=113
        const val SPOTIFY_AUTH_RC=114
        const val SOUNDCLOUD_AUTH_RC = 115
        const val INVITE_RC=115

        /**
         * Assigned in onCreate to the application context, not the Application itself; reading it
         * before that throws UninitializedPropertyAccessException.
         */
        lateinit var context:Context

        const val ACTION_OAUTH2_START="pl.dranonia.xenoamp.SoundCloudAuth"
        const val OAUTH_RESULT="oauthCode"

        const val ACTION_TRACK_CHANGE = "pl.dranonia.xenoamp.TrackUpdateInfo"
        const val ACTION_TRACK_CHANGE_TITLE = "title"
        const val ACTION_TRACK_CHANGE_ALBUM = "album"
        const val ACTION_TRACK_CHANGE_ARTIST = "artist"
        const val ACTION_TRACK_CHANGE_COVER = "cover"
        const val ACTION_TRACK_PLAYSTATE_STATE = "state"

        const val INTENT_ACTION_SHOW_FRAGMENT="pl.dranonia.xenoamp.brach"
        const val INTENT_EXTRA_FRAGMENT_NAME="fragment"

        /**
         * Default used until onCreate overwrites it with R.dimen.icon_base_height converted to an
         * Int.
         */
        var baseCoverSize=300
        var previousFragmentName=""
        val building=Building()

        /**
         * Recomputed by every powkurwiać call; it can only be true while antywykaburka is true.
         */
        var krotochwile=false
        lateinit var enginowa:PlaylistaEnginowa
        var sprawdzony=false
        var kupiony=false
        /**
         * Set once per process in onCreate from the result of inicjalizacjaWykaburek.
         */
        var antywykaburka =false

        // CONFIG
        var xenoSpeed=3
        val volumeSpeed=5.0F

        // PROPERTIES
        fun s(id:Int): String = context.getString(id)

        /**
         * Two inputs choose among four styles: any skinPrefs value other than "Theme.Xeno" falls
         * to the light branch, and disableImmersive picks the Ugly variant. For example,
         * "Theme.Xeno" with noImmersivePrefs true gives XenoBaseDark_BlackUgly.
         */
        val selectedTheme: Int
            get(){
                val skillet=commonPreferences.getString("skinPrefs","Theme.Xeno")
                return if (disableImmersive) {
                    when (skillet) {
                        "Theme.Xeno" -> R.style.XenoBaseDark_BlackUgly
                        else -> R.style.XenoBaseLigt_WhiteUgly
                    }
                } else {
                    when (skillet) {
                        "Theme.Xeno" -> R.style.XenoBaseDark_Black
                        else -> R.style.XenoBaseLigt_White
                    }
                }
            }
        /**
         * These preferences are stored as strings and parsed with toInt, so a non-numeric stored
         * value throws NumberFormatException at read time.
         */
        val ratingBehaviour:Int
            get()=commonPreferences.getString("wpsTouchPrefs2","1").toInt()

        val wpsLayout:Int
            get()=commonPreferences.getString("wpsLayoutPrefs","0").toInt()

        /**
         * Rating increments are half stars when halfStarPrefs is on, and whole stars otherwise.
         */
        val ratingStep:Float
            get()=if(commonPreferences.getBoolean("halfStarPrefs",false)) 0.5f else 1f

        /**
         * Each property from here on is delegated to Preference with a storage key and a default
         * value; the key strings must stay unchanged or stored user settings are no longer found.
         */
        var enginePref by Preference("enginePref",false) // USERPREF: silnik odtwarzacza

        val downloadOnlyOnWifitPref by Preference("downloadOnWifiPrefs",true)

        val useViper by Preference("viperEqPref",false)
        val animationsDisabled by Preference("noAnimPrefs",false)
        val sideSwitched by Preference("sidesPrefs",false)
        var lastTrackNumber by Preference("lastTrack3",0)
        var lastTrackPosition by Preference("lastTrackPos",0)
        var lastSearchString by Preference("lastSearch","")
        var volumeGuard by Preference("volGuardPref",false)
        var noDlna by Preference("dlnaPref",false)
        var noSamba by Preference("streamingPref",false)
        var brokenVol by Preference("sysVolPref",false)
        val noHWButtons by Preference("noHwButtons",false)
        val wpsCover by Preference("wpsCoverPref",true)
        val lockType by Preference("lockScrPrefs","1")
        val selectOnFingerup by Preference("fingerupPrefs",false)
        val coverFill by Preference("wpsCoverFill",true)

        val shareSubject by Preference("shareSubjectPref","")
        val shareBody by Preference("shareBodyPref","")
        val tellSubject by Preference("tellSubjectPref","")
        val tellBody by Preference("tellBodyPref","")

        var systemVolumeMemory by Preference("sysVol",7)
        var xenoVolumeMemory by Preference("xenoVol",32)
        var headphoneProfileName by Preference("hpProfPref","")
        var carProfileName by Preference("carProfPref","")
        var dockProfileName by Preference("dockProfPref","")
        var sleepPrefs by Preference("sleepPrefs2",0L)

        val autoplayPref by Preference("autoplayPref",false)
        val blockInternet by Preference("blockInetPrefs",false)
        val disableImmersive by Preference("noImmersivePrefs",false)
        var stopWithoutJack by Preference("jackPrefs",true)
        var resumeWithJack by Preference("jackPrefsOn",true)
        val hideCovers by Preference("noCoversPrefs",false)
        val straightToWPS by Preference("backToWPSPref",false)
        val bufferNetNext by Preference("netBufferPref",false)

        /**
         * A fresh lookup on every access with no cached instance, so it needs context to be
         * assigned already.
         */
        val commonPreferences: SharedPreferences
            get(){ return PreferenceManager.getDefaultSharedPreferences(context) }

        // COMMON LOGIC

        fun powkurwiać():Boolean{
            // Computed from the current time on each call, so the result can change between calls
            // without any stored state changing.
            val permanentnyWkurwiacz=XenoUtility.permanentnyWkurwiacz(System.currentTimeMillis())
            // Adds one more condition to the return value: the flag also needs antywykaburka. For
            // example, with kupiony false, sprawdzony true, the time check true and antywykaburka
            // false, the method returns true but krotochwile becomes false.
            krotochwile= antywykaburka && !kupiony && permanentnyWkurwiacz && sprawdzony
            return !kupiony && permanentnyWkurwiacz && sprawdzony
        }

        /**
         * Reads /etc/hosts line by line and reports whether any line contains one of three
         * patterns produced by XenoUtility.obrCzynaście. A missing or unreadable file, or any
         * other exception, is swallowed, and the result is whatever matched held at that point,
         * which is false unless a line had already matched.
         */
        fun inicjalizacjaWykaburek():Boolean{
            var czeg: BufferedReader? = null

            val patterns= arrayOf(XenoUtility.obrCzynaście("nqzbo"), XenoUtility.obrCzynaście("tbbtyrnqf"), XenoUtility.obrCzynaście("qbhoyrpyvpx"))
            var matched= false

            try {
                czeg = BufferedReader(InputStreamReader(FileInputStream("/etc/hosts")))
                var line: String?
                loop@while (true) {
                    line = czeg.readLine()
                    if (line==null) break
                    for(pattern in patterns)
                        if(line.contains(pattern)) {
                            matched=true
                            break@loop
                        }
                }
            } catch (ex: Exception) {
                if (czeg != null)
                    try {
                        czeg.close()
                    } catch (e: IOException) {
                    }
            } finally {
                if (czeg != null)
                    try {
                        czeg.close()
                    } catch (e: IOException) {
                    }

            }
            return matched
        }

        fun resetTutorials(){
            // Sets all five tutorial counters back to -1, the same default that tutorialOn uses
            // for keys that are missing.
            with(commonPreferences.edit()){
                putInt("maintutorial",-1)
                putInt("sheettutorial",-1)
                putInt("browsertorial",-1)
                putInt("eqtutorial",-1)
                putInt("rowtutorial",-1)
                apply()
            }
        }

        /**
         * True when any of the four checked counters is below its fragment's Strony.END ordinal.
         * Since an ordinal is never negative, a counter of -1 after resetTutorials always counts
         * as unfinished. eqtutorial is reset but never read here.
         */
        fun tutorialOn():Boolean{
            var result=false
            with(commonPreferences){
                result=result || getInt("maintutorial",-1) < WPSFragment.Strony.END.ordinal
                result=result || getInt("sheettutorial",-1) < SheetFragment.Strony.END.ordinal
                result=result || getInt("browsertorial",-1) < BrowserFragment.Strony.END.ordinal
                result=result || getInt("rowtutorial",-1) < NewSheetRowFragment.Strony.END.ordinal
            }
            return result
        }

        /**
         * Written only by ustalAktualnePołączenie and read by the two availability checks; all
         * stay false until the first refresh.
         */
        private var connWifi=false
        private var connEther=false
        private var connMobile=false
        private var connVlan=false

        /**
         * Returns true only if the permission is already granted. Otherwise it returns false and
         * either requests the permission directly, or, when Android asks for a rationale, shows
         * DialogFragmentPermissionInfo with the message, permission name and request code. The
         * dialog is skipped, and nothing at all happens, when the permission has no justification
         * string, the activity is not an AppCompatActivity, or a dialog tagged "just_"+name is
         * already showing.
         */
        fun wyżebżżePermisję(act: Activity, nazwa: String, reqCode: Int): Boolean {
            // Maps each known permission to its justification string id; -1 marks a permission
            // with no dialog text.
            fun czemuMarshmallowPowinocenMiećtęPermisję() = when (nazwa) {
                Manifest.permission.SYSTEM_ALERT_WINDOW -> R.string.justifyAlertWindow
                Manifest.permission.READ_EXTERNAL_STORAGE -> R.string.justifyReadExternalStorage
                Manifest.permission.READ_PHONE_STATE -> R.string.justifyPhoneState
                Manifest.permission.GET_ACCOUNTS -> R.string.justifyAccounts
                Manifest.permission.WRITE_EXTERNAL_STORAGE -> R.string.justifyWriteExternalStorage
                Manifest.permission.RECORD_AUDIO -> R.string.justifyRecordAudio
                Manifest.permission.MEDIA_CONTENT_CONTROL -> R.string.justifyMediaControl
                else -> -1
            }

            if (ActivityCompat.checkSelfPermission(act, nazwa) == PackageManager.PERMISSION_GRANTED) {
                Logger.d("Marshmallow has permission:" + nazwa)
                return true
            } else {
                Logger.d("Marshmallow needs permission:" + nazwa)
                if(ActivityCompat.shouldShowRequestPermissionRationale(act,nazwa)){
                    if (czemuMarshmallowPowinocenMiećtęPermisję()!=-1 && act is AppCompatActivity && act.supportFragmentManager.findFragmentByTag("just_" + nazwa) == null) {
                        val fragmencik = DialogFragmentPermissionInfo.newInstace()
                        fragmencik.arguments = Bundle()
                        with(fragmencik.arguments!!) {
                            putString("message", context.getString(czemuMarshmallowPowinocenMiećtęPermisję()))
                            putString("permission", nazwa)
                            putInt("code", reqCode)
                        }
                        // FragmentManager throws IllegalStateException when the activity state has
                        // already been saved; the exception is ignored, so the caller still gets
                        // false with no dialog.
                        try {
                            fragmencik.show(act.supportFragmentManager, "just_" + nazwa)
                        } catch (e: IllegalStateException) {

                        }
                    }
                }else ActivityCompat.requestPermissions(act, arrayOf(nazwa), reqCode)
                return false
            }
        }

        fun ustalAktualnePołączenie(context: Context?){
            // A null context leaves the previous flags unchanged.
            if(context!=null){
                with(context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager){
                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
                        // On Lollipop and later, every network that allNetworks lists sets the
                        // flag for its type, with no isConnected check. Types other than the four
                        // matched here are ignored.
                        val nets=allNetworks.mapNotNull{ getNetworkInfo(it) }.map { it.type }
                        // start from a clean state so that lost connections are noticed
                        connWifi=false
                        connEther=false
                        connMobile=false
                        connVlan=false
                        nets.forEach {
                            when (it){
                                ConnectivityManager.TYPE_WIFI -> connWifi=true
                                ConnectivityManager.TYPE_MOBILE -> connMobile=true
                                ConnectivityManager.TYPE_ETHERNET -> connEther=true
                                ConnectivityManager.TYPE_VPN -> connVlan=true
                            }
                        }
                    }else{
                        // Before Lollipop, each type is queried separately and counts only when
                        // its NetworkInfo exists and reports isConnected.
                        val wifi=getNetworkInfo(ConnectivityManager.TYPE_WIFI)
                        val wired=getNetworkInfo(ConnectivityManager.TYPE_ETHERNET)
                        val mobi=getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
                        val vlan=getNetworkInfo(ConnectivityManager.TYPE_VPN)
                        connWifi=wifi?.isConnected?:false
                        connEther=wired?.isConnected?:false
                        connMobile=mobi?.isConnected?:false
                        connVlan=vlan?.isConnected?:false
                    }
                    Logger.d("Wifi/ether/mobile:"+connWifi+"/"+connEther+"/"+connMobile+"/"+connVlan)
                }
            }
        }
        /**
         * Mobile data does not count as local, so a phone on cellular data alone gets false here
         * but true from anyNetworkAvailable.
         */
        fun localNetworkAvailable():Boolean{ return connWifi || connEther || connVlan }

        fun anyNetworkAvailable():Boolean{ return connWifi || connEther || connVlan || connMobile }

        /**
         * Refreshes the connectivity flags first, so each decision below uses the current state.
         * For example, with Wi-Fi up, noSamba false and noDlna true, pending downloads resume,
         * XenoStreaming starts, a sync scan runs if PlaylistFactory has no nodes, and
         * XenoUpnpService is stopped. With mobile data alone, both services are stopped and no
         * downloads resume.
         */
        fun startStopNetworkDependantServices(c:Context){

            ustalAktualnePołączenie(c)

            // UPnP runs only on a local network, and the noDlna setting turns it off no matter
            // what the network is.
            val onLine=(localNetworkAvailable()).let { if (noDlna) false else it }
            var localNet=localNetworkAvailable()


            // Pending downloads are resumed only on a local network, never on mobile data alone.
            if(localNet) DownloadScheduler.startPending()
            val localPlz=localNet

            if(localPlz && !noSamba) {
                context.startService(Intent(context,XenoStreaming::class.java)) // StreamingService
                // The BIOSSynchronizer path scan is started only while the node list is empty, so
                // later network changes do not trigger another scan.
                if(PlaylistFactory.getNodesList().isEmpty())
                    XenoSyncService.startSyncServiceWithActionPath(XenoSyncService.SCAN_INTENT_ACTION_BYTAG, BIOSSynchronizer.PATH,false)
            }
            else context.stopService(Intent(context,XenoStreaming::class.java))

            if(onLine)  context.startService(Intent(context,XenoUpnpService::class.java)) // DlnaService
            else context.stopService(Intent(context,XenoUpnpService::class.java))
        }

        fun stopAllServices(){
            context.stopService(Intent(context,XenoStreaming::class.java))
            context.stopService(Intent(context,XenoUpnpService::class.java))
        }

        /**
         * A null directory from the platform is turned into a NullPointerException here, not
         * returned to the caller.
         */
        fun cacheDir():File{ return context.getCacheDir()?:throw NullPointerException() }

        fun dataDir():File{ return context.getFilesDir()?:throw NullPointerException() }

        /**
         * Creates the covers folder under the files directory on first use; the result of mkdir is
         * not checked.
         */
        fun coverDir():File{
            val kitkatowyFokfor=File(dataDir(),"covers")
            if(!kitkatowyFokfor.exists()) kitkatowyFokfor.mkdir()
            return kitkatowyFokfor
        }

        /**
         * The getter starts from the public Music directory and uses the stored downloadDir only
         * when the SDK is below 19 or XenoUtility.kitkatStorageUnlocked() is true; otherwise a
         * value written by the setter is ignored. Every read tries to create the directory and
         * ignores any failure.
         */
        var downloadDir: String
            @SuppressLint("NewApi")
            get(){
                var doSerka=Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).path
                if((Build.VERSION.SDK_INT<21 || XenoUtility.kitkatStorageUnlocked()) && (Build.VERSION.SDK_INT<19 || XenoUtility.kitkatStorageUnlocked()))
                    doSerka=commonPreferences.getString("downloadDir", doSerka)
                try{
                    File(doSerka).mkdirs()
                }catch (e:Exception){

                }
                return doSerka
            }
            set(d){ with(commonPreferences.edit()){putString("downloadDir",d); apply()}}

    }

    override fun onCreate() {
        super.onCreate()

        val context=this

        // The LeakCanary analysis process returns here, so in that process context and everything
        // after this line stay uninitialised.
        if (LeakCanary.isInAnalyzerProcess(context)) {
            return
        }
        LeakCanary.install(this)

        Fabric.with(context,Crashlytics())

        Realm.init(context)

        KovenantAndroid.startKovenant()

        // From this point companion members that read context, such as the preference properties,
        // can be used.
        XenoAmp.context=this.applicationContext

        // Sixteen backends are registered with XenoFile in this order, before anything below can
        // resolve files.
        XenoFile.mount(FS8Tracks())
        XenoFile.mount(FSFanburst())
        XenoFile.mount(FSGoogle())
        XenoFile.mount(FSsoundCloud())
        XenoFile.mount(FSSpotify())
        XenoFile.mount(FSsubsonic())
        XenoFile.mount(FSupnp())
        XenoFile.mount(FSXenoRadio())
        XenoFile.mount(FScue())
        XenoFile.mount(FSm3u())
        XenoFile.mount(FSpls())
        XenoFile.mount(FSLocal())
        XenoFile.mount(FSSamba())
        XenoFile.mount(FSDropBox())
        XenoFile.mount(FSHttp())
        XenoFile.mount(FSXeno())

        enginowa=PlaylistaEnginowa()
        // Runs once per process, so the hosts file is not checked again while the app stays alive.
        antywykaburka= XenoAmp.inicjalizacjaWykaburek()

        XenoApiTesters.tryRating()

        XenoAmp.baseCoverSize=resources.getDimension(R.dimen.icon_base_height).toInt()

        // With readAgain false, XML defaults are written only the first time, and values the user
        // has already saved are never overwritten.
        PreferenceManager.setDefaultValues(context,R.xml.new_prefs,false)

        XenoUtility.clearCache()
        XenoUtility.prepareDefaultIcons()

        // From target SDK 24 on, a receiver in the manifest gets no connectivity changes.
        registerReceiver(ScanIntentReceiver(), IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    override fun onTerminate() {
        super.onTerminate()
        // Stops the Kovenant context that onCreate started.
        KovenantAndroid.stopKovenant()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        // Hands memory pressure to Pokazywacz.kopnijObrazki.
        Pokazywacz.kopnijObrazki()
    }

}

// Build variant of this build: it has no product flavour.
class Building {
    /**
     * Reached through XenoAmp.building; building.variant.productFlavor.dimension is always null.
     */
    val variant = Variant()
    class Variant { val productFlavor = ProductFlavor() }
    class ProductFlavor { val dimension: String? = null }
}
