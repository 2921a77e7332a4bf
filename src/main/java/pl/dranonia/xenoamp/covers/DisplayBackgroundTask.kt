/*
 * Marks the old token invalid, then suspends until pokazywacz.init is awaited, and only if the new
 * token is still valid asks pokazywacz to show the query's image in the view.
 */
package pl.dranonia.xenoamp.covers

import android.widget.ImageView
import co.metalab.asyncawait.AsyncController
import co.metalab.asyncawait.asReference

private class DisplayBackgroundTask(private val pokazywacz: Pokazywacz, private val kwe: KwerendaGraficzna, private val oldToken: ValidityToken, private val nowyToken: ValidityToken, private val iv: ImageView) {
    suspend operator fun AsyncController.invoke() {
        await(pokazywacz.init, displayBackgroundInit())
        // The new token can be invalidated while this task is suspended, so the view is left alone
        // in that case.
        if (nowyToken.valid) {
            pokazywacz.newZapuść(iv.asReference(), kwe, nowyToken)
        }
    }

    private fun displayBackgroundInit(): () -> Unit = { oldToken.valid = false }
}
