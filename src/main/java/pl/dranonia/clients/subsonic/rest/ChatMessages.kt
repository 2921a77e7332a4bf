/*
 * Wraps the chat message list, which stays null when the response has no "chatMessage" key.
 */
package pl.dranonia.clients.subsonic.rest

class ChatMessages {
    var chatMessage: List<ChatMessage>? = null
}
