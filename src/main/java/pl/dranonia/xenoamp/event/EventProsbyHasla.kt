package pl.dranonia.xenoamp.event

import pl.dranonia.io.XenoFile

/**
 * Prośba o hasło do pliku.
 */
class EventProsbyHasla(init: XenoFile) : EventBazowy<XenoFile>(init)
