package pl.dranonia.xenoamp.event

/**
 * Zmiana aktywnej listy; niesie indeks nowej listy.
 */
class EventZmianyAktywnejListy(newCurrent: Int) : EventBazowy<Int>(newCurrent)
