/*
 * Event type carrying a single Boolean in the inherited data field.
 */
package pl.dranonia.xenoamp.event

class EventAuthSpotify(init: Boolean) : EventBazowy<Boolean>(init)
