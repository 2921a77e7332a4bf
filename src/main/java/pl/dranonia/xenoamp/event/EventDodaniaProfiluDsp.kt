package pl.dranonia.xenoamp.event

/**
 * Klasa zdarzenia informującego o dodaniu nowego profilu dźwięku,
 * razem z tablicą jego ustawień.
 */
class EventDodaniaProfiluDsp(init: String, private val tablica: IntArray) : EventBazowy<String>(init)
{
    /**
     * Returns the stored array itself, so caller changes also alter this event's settings.
     */
    fun dajTablicę(): IntArray { return tablica }
}
