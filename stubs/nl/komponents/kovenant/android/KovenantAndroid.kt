// Stand-in for kovenant-android's KovenantAndroid (served, but its file facade cannot be named from
// Kotlin): the name, kept as a value, hands start/stop on to the served startKovenant/stopKovenant,
// which put Kovenant's UI callbacks on the main looper.
package nl.komponents.kovenant.android

object PrzekaźnikKovenantAndroid {
    fun startKovenant() = nl.komponents.kovenant.android.startKovenant()

    fun stopKovenant(force: Boolean = false) = nl.komponents.kovenant.android.stopKovenant(force)
}

val KovenantAndroid = PrzekaźnikKovenantAndroid
