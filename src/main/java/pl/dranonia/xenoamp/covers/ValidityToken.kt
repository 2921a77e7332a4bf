/*
 * Mutable holder of a validity flag, true by default, and an old icon name.
 */
package pl.dranonia.xenoamp.covers

data class ValidityToken(var valid: Boolean = true, var oldIconName: String = "")
