package pl.dranonia.xenoamp.event

import pl.dranonia.io.XenoFile

/**
 * Zmiana katalogu.
 */
class EventZmianyKatalogu(init: XenoFile) : EventBazowy<XenoFile>(init)
