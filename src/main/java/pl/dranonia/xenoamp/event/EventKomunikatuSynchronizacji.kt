package pl.dranonia.xenoamp.event

/**
 * Event na temat synchronizacji. Bazowy, duży tekst i mały tekst.
 */
class EventKomunikatuSynchronizacji(duża: String, małe: String) : EventBazowy<String>(duża)
{
    /**
     * The small text travels beside the large one held in data; only this module can change it.
     */
    var mała: String = małe
        get
        internal set
}
