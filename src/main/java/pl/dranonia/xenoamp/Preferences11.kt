package pl.dranonia.xenoamp

import android.content.Intent
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar

import de.greenrobot.event.EventBus
import pl.dranonia.clients.soundcloud.SoundCloud
import pl.dranonia.xenoamp.event.EventKomunikatuBledu
import pl.dranonia.xenoamp.fragment.NewPrefsFragment
import pl.dranonia.xenoamp.helper.XenoUtility

/**
 * Settings: NewPrefsFragment in R.id.content (nested screens replace it there) under an app bar
 * that also carries the fragments' options menus.
 */
class Preferences11 : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(XenoAmp.selectedTheme)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_preferences)

        val pasek = findViewById<Toolbar>(R.id.prefsAB)
        setSupportActionBar(pasek)
        pasek.setTitle(R.string.mainMenuPrefs)
        pasek.setNavigationIcon(R.mipmap.ic_action_back)
        XenoUtility.colorizeToolbar(pasek, XenoUtility.getColorFromResources(this, R.attr.textColorPrimary))
        // Back pops a nested preference screen first and closes the settings after the last one.
        pasek.setNavigationOnClickListener { onBackPressed() }

        if (savedInstanceState == null)
            supportFragmentManager.beginTransaction().replace(R.id.content, NewPrefsFragment()).commit()
    }

    // The app's error messages are shown here while the settings are in front, as on the main screen.
    override fun onResume() {
        super.onResume()
        EventBus.getDefault().register(this)
    }

    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
    }

    fun onEventMainThread(p: EventKomunikatuBledu) {
        Snackbar.make(findViewById(R.id.content), p.data, Snackbar.LENGTH_LONG).show()
    }

    /**
     * The preference fragments start these from the activity: the OAuth pages (114 Spotify, 115
     * SoundCloud, handled as in NewMainActivity) and the default cover pick (104, NewPrefsFragment's).
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            114 -> Thread(NewMainActivitySpotifyCallback(data)).start()
            115 -> {
                val soundCloud = SoundCloud()
                soundCloud.initialToken = data?.getStringExtra(XenoAmp.OAUTH_RESULT) ?: ""
                Thread(NewMainActivityTokenRefresh(soundCloud)).start()
            }
            104 -> (supportFragmentManager.findFragmentById(R.id.content) as? NewPrefsFragment)?.onActivityResult(requestCode, resultCode, data)
        }
    }
}
