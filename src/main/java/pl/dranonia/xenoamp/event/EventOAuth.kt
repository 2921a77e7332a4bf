package pl.dranonia.xenoamp.event

/**
 * Event for an OAuth authorization page of a service.
 */
class EventOAuth
(
    init: Boolean, val authPage: String, val serviceName: String, val rc: Int,
    val color:Int
)
    : EventBazowy<Boolean>(init)
