package pl.dranonia.xenoamp

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.webkit.WebView
import android.webkit.WebViewClient

import com.orhanobut.logger.Logger

/**
 * Shows a service's authorisation page ("authPage") and returns the xeno:// redirect it ends on,
 * whole, under XenoAmp.OAUTH_RESULT; the clients take the code out of it themselves.
 */
class OauthActivity : AppCompatActivity() {

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(XenoAmp.selectedTheme)
        super.onCreate(savedInstanceState)
        title = intent.getStringExtra("serviceName") ?: ""

        val przeglądarka = WebView(this)
        przeglądarka.settings.javaScriptEnabled = true
        przeglądarka.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                if (!url.startsWith("xeno:")) return false
                Logger.d("[OAUTH] Powrót z autoryzacji")
                setResult(RESULT_OK, Intent().putExtra(XenoAmp.OAUTH_RESULT, url))
                finish()
                return true
            }
        }
        setContentView(przeglądarka)
        przeglądarka.loadUrl(intent.getStringExtra("authPage") ?: "")
    }
}
