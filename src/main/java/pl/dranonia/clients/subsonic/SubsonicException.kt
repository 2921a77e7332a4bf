/*
 * Open base for the Subsonic exceptions here, usable with or without a message.
 */
package pl.dranonia.clients.subsonic

open class SubsonicException : Exception {

    constructor() : super() {}

    constructor(message: String) : super(message) {}

    companion object {
        private const val serialVersionUID = -2063357069886897752L
    }
}
