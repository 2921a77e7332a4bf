/*
 * Inherits everything, and its distinct class name gives it its own set of widget ids.
 */
package pl.dranonia.xenoamp.xenowidget

class XenoWidgetProvider4x3 : XenoWidgetProvider()
