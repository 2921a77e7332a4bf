/*
 * Empty type filling GracenoteResponse's album field; it carries no data.
 */
package pl.dranonia.clients.gracenote

class GracenoteAlbum
