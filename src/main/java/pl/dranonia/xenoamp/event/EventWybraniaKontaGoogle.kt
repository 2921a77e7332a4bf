package pl.dranonia.xenoamp.event

/**
 * Nazwa wybranego konta Google.
 */
class EventWybraniaKontaGoogle(init: String) : EventBazowy<String>(init)
