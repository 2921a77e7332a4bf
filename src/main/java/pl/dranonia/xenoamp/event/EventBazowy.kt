package pl.dranonia.xenoamp.event

/**
 * Klasa bazowa dla eventów. Jest generyczna, więc z eventem można
 * przekazać dane w polu `data`.
 */
open class EventBazowy<T>(init: T) {
    /**
     * The setter is internal, so only code in this module can replace data once the event exists.
     */
    var data: T = init
        internal set

    /**
     * Prefixes data with the concrete class name, so log lines show which event it was.
     */
    override fun toString(): String =
            this.javaClass.name + ", EventData=[[[${this.data}]]]"
}
