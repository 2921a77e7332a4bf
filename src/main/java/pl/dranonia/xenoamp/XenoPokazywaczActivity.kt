package pl.dranonia.xenoamp

import android.os.Bundle
import android.support.v7.app.AppCompatActivity

import pl.dranonia.xenoamp.covers.Pokazywacz

/**
 * Base of the activities whose adapters and fragments show covers: owns the one image loader they
 * share, alive from onCreate to onDestroy.
 */
open class XenoPokazywaczActivity : AppCompatActivity() {
    val obtainer = Pokazywacz()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The subclass sets its theme before super.onCreate, so the text colour comes from it.
        obtainer.setIconColor(this)
    }

    override fun onDestroy() {
        obtainer.onDestroy()
        super.onDestroy()
    }
}
