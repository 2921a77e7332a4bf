/*
 * Reuses XenoWidgetProvider unchanged, and being a separate class keeps its widgets apart from the
 * other sizes.
 */
package pl.dranonia.xenoamp.xenowidget

class XenoWidgetProvider4x4 : XenoWidgetProvider()
