/*
 * Event carrying a single Typy constant, so one event class covers every kind of tutorial trigger.
 */
package pl.dranonia.xenoamp.event

/**
 * Zdarzenie wyzwalające kroki samouczka.
 */

class EventTriggeraTutoriala(init: EventTriggeraTutoriala.Typy) : EventBazowy<EventTriggeraTutoriala.Typy>(init)
{
    /**
     * Reordering these constants changes their ordinal values, and renaming them changes their
     * name strings.
     */
    enum class Typy
    {
        RATED,
        PROGRESTOUCHED,
        MUSICCHOSEN,
        VOLUMECHANGED,
        CIRCLEMENUOPENED,
        CIRCLEMENUCLOSED,
        TRACKFWD,
        TRACKBACK,
        PAUSED,
        STARTED,
        COVERDOUBLECLICKED,
        MUSICTRACKSOPENED,
        MUSICCONTEXTOPENED,
        NOTMUSICFRAGMENT,
        LEWYOTWARTY,
        LEWYZAMKNIETY,
        SZUFLAOTW,
        SZUFLAZAMK,
        DNDWLIŚCIE,
        MENUTRACKWYBRANE,
        PLAYLISTABWYBRANE,
        ZMIANAAKTYWNEJ,
        BACKIUP,
        TRACKSELECTED,
        TOGGLED,
        EQSUWAK
    }
}
