/*
 * Shorthand builders for the kinds of SideMenuItem; each sets only the named arguments it needs
 * and leaves the rest at the constructor defaults.
 */
@file:JvmName("SideMenuItemKt")

package pl.dranonia.xenoamp.model

import android.graphics.drawable.Drawable
import android.view.View

fun sideMenuItem(iconDrawable: Drawable, label: String, onClick: (View) -> Unit) : SideMenuItem {
    return SideMenuItem(text = label, action = onClick, iconDrawable = iconDrawable)
}

fun sideMenuSeparator(): SideMenuItem {
    return SideMenuItem(divider = true)
}

fun sideMenuSubheader(label: String): SideMenuItem {
    return SideMenuItem(text = label, subheader = true)
}

fun sideMenuSubheader(labelRes: Int): SideMenuItem {
    // The label is resolved once from the resource id inside the SideMenuItem constructor.
    return SideMenuItem(title = labelRes, subheader = true)
}
