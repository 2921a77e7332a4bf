/*
 * Boolean-carrying event; data is public to read but settable only inside the module.
 */
package pl.dranonia.xenoamp.event

class EventStanuBocznego(init: Boolean) : EventBazowy<Boolean>(init)
