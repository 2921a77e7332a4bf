/*
 * Event carrying the changed Playable as data, with the changed tag field kept separately and read
 * through dajPole.
 */
package pl.dranonia.xenoamp.event

import pl.dranonia.xenoamp.structures.Playable

/**
 * Zdarzenie zmiany tagów, razem z polem, które się zmieniło.
 */
class EventZmianyTagow(init: Playable<*>, private val pole: EventZmianyTagow.Pola) : EventBazowy<Playable<*>>(init)
{
    /**
     * The field is fixed at construction, unlike data, which has an internal setter.
     */
    fun dajPole() = pole

    enum class Pola
    {
        TYTUL,
        ALBUM,
        AARTIST,
        ARTIST,
        YEAR,
        GENRE,
        TRACK,
        DISK,
        RATING,

        STYTUL,
        SALBUM,
        SAARTIST,
        SARTIST
    }
}
