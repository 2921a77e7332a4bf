/*
 * Mutable holder for a folder's folder and tune counts, plus tags, artists and albums text.
 */
package pl.dranonia.xenoamp.model

class FolderTrivia (var folders: Int = 0,
                    var tunes: Int = 0,
                    var tags: String = "",
                    var artists: String = "",
                    var albums: String = "")
