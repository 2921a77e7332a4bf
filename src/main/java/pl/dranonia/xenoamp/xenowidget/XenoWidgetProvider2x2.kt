/*
 * Adds nothing to XenoWidgetProvider, but its own class keeps its widget ids separate.
 */
package pl.dranonia.xenoamp.xenowidget

class XenoWidgetProvider2x2 : XenoWidgetProvider()
