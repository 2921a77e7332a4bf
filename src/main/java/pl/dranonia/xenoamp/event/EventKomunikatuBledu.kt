package pl.dranonia.xenoamp.event

/**
 * Zdarzenie z kodem komunikatu błędu.
 */
class EventKomunikatuBledu(init: Int) : EventBazowy<Int>(init)
