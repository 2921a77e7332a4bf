/*
 * Shows lyrics for the track the bound XenoAmpService is playing. The fragment binds to the
 * service and registers on EventBus in onStart, and undoes both in onStop; in between, the service
 * connection and metadata events both feed zmieńLiryksy. zmieńLiryksy fills the toolbar, artist
 * and title, then either shows lyrics carried in the metadata or starts szukaj. szukaj asks the
 * wikia API in a background task, then loads the returned page into a WebView, shows the result as
 * text, or only hides the progress bar.
 */
package pl.dranonia.xenoamp.fragment

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.support.v4.app.Fragment
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView

import de.greenrobot.event.EventBus

import nl.komponents.kovenant.task
import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi

import pl.dranonia.android.withView
import pl.dranonia.net.Rest
import pl.dranonia.utility.Deserialize
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.helper.XenoUtility
import pl.dranonia.xenoamp.xenoservice.LocalBinder
import pl.dranonia.xenoamp.xenoservice.XenoAmpService

class LyricsFragment : Fragment(), ServiceConnection
{
    // Set when the connection is made and cleared on disconnect.
    internal var serwis: XenoAmpService? = null

    // True from the bind request in onStart until onStop unbinds, so each bind is unbound at most
    // once.
    private var związany = false

    override fun onServiceConnected(className: ComponentName, service: IBinder)
    {
        // The binder must be the service's LocalBinder; any other binder type throws a
        // ClassCastException here.
        val binder = service as LocalBinder<*>
        serwis = binder.service as XenoAmpService

        // Fills the views with the current track as soon as the connection exists; null metadata
        // leaves them unchanged.
        zmieńLiryksy(serwis!!.metadata)
    }

    override fun onServiceDisconnected(className: ComponentName)
    {
        serwis = null
    }

    override fun onStart()
    {
        super.onStart()

        // After a restart the earlier service reference may still be held, so the views are
        // refreshed before the new binding completes.
        if (serwis != null)
        {
            zmieńLiryksy(serwis!!.metadata)
        }

        // Binding happens only while attached to an activity; otherwise the flag stays false and
        // onStop does not unbind.
        activity?.let {a ->
            a.bindService(Intent(a, XenoAmpService::class.java), this, Context.BIND_AUTO_CREATE)
            związany = true
        }

        // Paired with the unregister in onStop; EventBus calls the onEventMainThread methods below
        // on the main thread.
        EventBus.getDefault().register(this)
    }

    override fun onStop()
    {
        super.onStop()

        EventBus.getDefault().unregister(this)

        // Unbinding is attempted only while a binding made in onStart is registered; an
        // IllegalArgumentException from a connection that is no longer registered is ignored.
        try
        {
            if (związany)
            {
                // The flag is cleared before unbinding, so it stays false even if unbindService
                // throws.
                związany = false
                activity?.let {a -> a.unbindService(this@LyricsFragment) }
            }
        }
        catch (e: IllegalArgumentException)
        {
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        val i = inflater.inflate(R.layout.fragment_lyrics, container, false)

        i.withView<Toolbar>(R.id.lyricsAB)
        {
            setNavigationIcon(R.mipmap.ic_action_back)
            XenoUtility.colorizeToolbar(this, XenoUtility.getColorFromResources(activity, R.attr.textColorPrimary))
            // The back icon pops the back stack; an IllegalStateException from the fragment
            // manager is swallowed, so the click then does nothing.
            setNavigationOnClickListener {
                try
                {
                    activity?.let { a ->
                        a.supportFragmentManager?.let { sfm ->
                            sfm.popBackStack()
                        }
                    }
                }
                catch (e: IllegalStateException)
                {
                } }
        }

        return i
    }

    fun zmieńLiryksy(m: MediaMetadataCompat?)
    {
        if (m == null)
        {
            return
        }

        withView<Toolbar>(R.id.lyricsAB) { title = activity?.getString(R.string.mainMenuLyrics)}
        withView<TextView>(R.id.artist) { text = m.getString(MediaMetadataCompat.METADATA_KEY_ARTIST)}
        withView<TextView>(R.id.title) { text = m.getString(MediaMetadataCompat.METADATA_KEY_TITLE)}

        // The display subtitle carries the lyrics text; when it is missing or blank, the lyrics
        // are searched for online.
        val tekst = m.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE)

        if (tekst.isNullOrBlank())
        {
            szukaj(m)
        }
        else
        {
            // -1 is MATCH_PARENT for both dimensions, so the scroll view fills the layout.
            withView<ScrollView>(R.id.textView) { layoutParams = LinearLayout.LayoutParams(-1, -1) }
            withView<TextView>(R.id.tekst) { text = tekst}
        }
    }

    // Throws on an empty title; otherwise it sends the request without reading the response and
    // returns an empty string.
    fun pobierzTTLyrics(title: String, artist: String): String
    {
        if (XenoUtility.isEmpty(title)) { throw Exception() }

        val m = hashMapOf("Flags" to "0", "Title" to title)
        if (!artist.isBlank()) { m.put("Artist", artist) }

        Rest.getResponse("GET", "http", "ttlrccnc.qianqian.com", "/dll/lyricsvr.dll?sh", m, urlEncode = true)

        return ""
    }

    // Target for the JSON object the API returns; only lyrics and url are read.
    class WikiaSong
    {
        var artist = ""
        var song = ""
        var lyrics = ""
        var url = ""
    }

    // An empty title throws, which ends in szukaj's failure branch. A lyrics value of exactly "Not
    // found" gives "", otherwise the page url plus the mobile skin parameter, e.g.
    // "<url>?useskin=wikiamobile".
    fun pobierzUrlStrony(title: String, artist: String): String
    {
        if (XenoUtility.isEmpty(title)) { throw Exception() }

        val m = hashMapOf("func" to "getSong", "song" to title, "fmt" to "json")
        if (!artist.isBlank()) { m.put("artist", artist) }

        val r = Rest.getResponse("GET", "https", "lyrics.wikia.com", "/api.php", m, urlEncode = true)

        // With no brace in the body, indexOf gives -1 and substring throws, which fails the task.
        val posBodyZwanegoJsonaStart = r.body.indexOf("{")

        // odpowiedź może mieć tekst przed właściwym JSON-em
        val rr = r.body.substring(posBodyZwanegoJsonaStart)
        val od = Deserialize.json(rr, WikiaSong::class.java)

        if (od.lyrics == "Not found")
        {
            return ""
        }
        else
        {
            //otwórz tę strone w webview
            return od.url + "?useskin=wikiamobile"
        }
    }

    fun szukaj(meta: MediaMetadataCompat)
    {
        withView<ProgressBar>(R.id.progress) { visibility = View.VISIBLE }
        // A new search clears the previous track's lyrics and page; the page's client goes too, so
        // the blank page does not hide the bar.
        withView<TextView>(R.id.tekst) { text = "" }
        withView<WebView>(R.id.webView) { webViewClient = WebViewClient(); loadUrl("about:blank") }

        // The block runs off the main thread; successUi and failUi run on the UI thread.
        task {
            val a = meta.getString(MediaMetadataCompat.METADATA_KEY_ARTIST) ?: ""
            // A missing title fails the call below, so the progress bar is hidden by failUi.
            val t = meta.getString(MediaMetadataCompat.METADATA_KEY_TITLE)

            pobierzUrlStrony(t, a)
        } successUi e@ { zwrotka: String ->
            if (zwrotka.startsWith("http:") || zwrotka.startsWith("https:"))
            {
                withView<WebView>(R.id.webView) {
                    // Hides the bar once the page has loaded; the fragment's view is named
                    // explicitly because onPageFinished has its own view parameter.
                    webViewClient = object : WebViewClient () {
                        override fun onPageFinished(view: WebView, url: String)
                        {
                            this@LyricsFragment.view?.let { v ->
                                v.withView<ProgressBar>(R.id.progress) {
                                    visibility = View.GONE
                                }
                            }
                        }
                    }

                    layoutParams = LinearLayout.LayoutParams(-1, -1)

                    val settings = this.settings
                    // JavaScript is enabled for the loaded page.
                    settings.javaScriptEnabled = true
                    loadUrl(zwrotka)
                }
            }
            else if (zwrotka.isNullOrBlank())
            {
                // An empty result means no lyrics were found; the text and page stay blank from
                // the start of szukaj.
                view?.let { v ->
                    v.withView<ProgressBar>(R.id.progress) {
                        visibility = View.GONE
                    }
                }
            }
            else
            {
                // Any other result is shown as plain text in the full-size scroll view.
                withView<ScrollView>(R.id.textView) { layoutParams = LinearLayout.LayoutParams(-1, -1) }
                withView<TextView>(R.id.tekst) { text = zwrotka}

                view?.let { v ->
                    v.withView<ProgressBar>(R.id.progress) {
                        visibility = View.GONE
                    }
                }
            }
        } failUi { withView<ProgressBar>(R.id.progress) { visibility = View.GONE }}
    }


    // Metadata posted on EventBus arrives here and refreshes the views.
    fun onEventMainThread(e: MediaMetadataCompat)
    {
        zmieńLiryksy(e)
    }

    fun onEventMainThread(e: MediaControllerCompat.PlaybackInfo)
    {

    }
}
