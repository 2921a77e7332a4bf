package pl.dranonia.xenoamp.event

/**
 * Zdarzenie podania komendy zagrania BIP.
 */
class EventPodaniaOBip(init: Boolean) : EventBazowy<Boolean>(init)
