/*
 * Drives the home-screen player widget. Each update builds RemoteViews from the widget's initial
 * layout and wires the previous, play/pause and next buttons to media-button broadcasts and the
 * logo to the main activity. It then fills in the track text, the play state and the cover. A
 * broadcast with the TrackUpdateInfo action redraws every widget of the receiving class, while
 * ordinary updates pass no intent and draw from the Preference-backed fields.
 */
package pl.dranonia.xenoamp.xenowidget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.session.PlaybackState
import android.os.Environment
import android.view.KeyEvent
import android.widget.RemoteViews
import pl.dranonia.io.XenoFile
import pl.dranonia.utility.preference.Preference
import pl.dranonia.xenoamp.NewMainActivity
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.XenoAmp
import pl.dranonia.xenoamp.covers.Pokazywacz
import pl.dranonia.xenoamp.xenoservice.MediaButtonIntentReceiver

/**
 * Implementation of App Widget functionality.
 */

open class XenoWidgetProvider : AppWidgetProvider() {

    /**
     * These fields are read and written through Preference delegates under these keys, not held in
     * plain fields. Updates without track extras show whatever the delegates return.
     */
    private var tytuł by Preference("widgetTitle", "")
    private var wykon by Preference("widgetArtist", "")
    private var album by Preference("widgetAlbum", "")

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager,
                          appWidgetIds: IntArray) {
        // There may be multiple widgets active, so update all of them
        for (appWidgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId, null)
        }
    }

    /**
     * Odbiera intent z BroadcastReceivera
     */
    override fun onReceive(context: Context, intent: Intent) {


        if ("pl.dranonia.xenoamp.TrackUpdateInfo" == intent.action) {
            // Build the widget update

            val appWidgetManager = AppWidgetManager.getInstance(context)
            // javaClass is the runtime subclass, so each sized provider redraws only the widgets
            // bound to it.
            val thisAppWidget = ComponentName(context, javaClass)
            val appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget)
            for (appWidgetId in appWidgetIds) {
                updateAppWidget(context, appWidgetManager, appWidgetId, intent)
            }


        } else {
            // Other broadcasts, including the standard widget update, go to the base class, which
            // dispatches them to onUpdate and the other callbacks.
            super.onReceive(context, intent)
        }
    }

    override fun onDisabled(context: Context) {
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
    }

    fun updateAppWidget(context: Context,
                                 appWidgetManager: AppWidgetManager, appWidgetId: Int, intent: Intent?) {

        val widgetProviderInfo = appWidgetManager.getAppWidgetInfo(appWidgetId)


        // When there is no provider info for the id, nothing is drawn.
        if (widgetProviderInfo != null) {
            val packName = context.packageName
            // Taking the layout from the provider info lets each sized subclass render its own
            // layout with this same code.
            val layout = widgetProviderInfo.initialLayout

            val views = RemoteViews(packName, layout)

            val buttonIntent = Intent("android.intent.action.MEDIA_BUTTON")

            val pak = XenoAmp.context.packageName
            val cl = MediaButtonIntentReceiver::class.java.name

            buttonIntent.component = ComponentName(pak, cl)

            // One intent is reused for all three buttons, since each PendingIntent keeps its own
            // copy when it is created. The distinct request codes 1, 3 and 2 stop
            // FLAG_UPDATE_CURRENT from merging the three buttons into one intent that would carry
            // only the last key event.
            buttonIntent.putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_DOWN,
                    KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE))

            views.setOnClickPendingIntent(R.id.playPause, PendingIntent.getBroadcast(XenoAmp.context,
                    1, buttonIntent, PendingIntent.FLAG_UPDATE_CURRENT))

            buttonIntent.putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_DOWN,
                    KeyEvent.KEYCODE_MEDIA_PREVIOUS)
            )

            views.setOnClickPendingIntent(R.id.prev, PendingIntent.getBroadcast(XenoAmp.context,
                    3, buttonIntent, PendingIntent.FLAG_UPDATE_CURRENT))


            buttonIntent.putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_DOWN,
                    KeyEvent.KEYCODE_MEDIA_NEXT)
            )

            views.setOnClickPendingIntent(R.id.next, PendingIntent.getBroadcast(XenoAmp.context,
                    2, buttonIntent, PendingIntent.FLAG_UPDATE_CURRENT))


            val launcherIntent = Intent(context, NewMainActivity::class.java)

            launcherIntent.action = Intent.ACTION_MAIN
            launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER)


            views.setOnClickPendingIntent(R.id.logo, PendingIntent.getActivity(context, 0,
                    launcherIntent, 0))

            // The state defaults to paused, so an update without a state extra shows the play
            // icon.
            var status = PlaybackState.STATE_PAUSED
            val extras = intent?.extras

            if (intent != null && "pl.dranonia.xenoamp.TrackUpdateInfo" == intent.action && extras != null) {

                // All three labels are replaced together, but only when the extras contain a
                // title.
                if (extras.containsKey("title")) {
                    tytuł = intent.getStringExtra("title")
                    wykon = intent.getStringExtra("artist")
                    album = intent.getStringExtra("album")
                }

                if (extras.containsKey("state")) {
                    status = intent.getIntExtra("state", PlaybackState.STATE_PAUSED)
                }

            }


            views.setTextViewText(R.id.artist, wykon)
            views.setTextViewText(R.id.title, tytuł)
            views.setTextViewText(R.id.album, album)

            // Any state other than playing or paused leaves the button image as the layout defines
            // it.
            if (status == PlaybackState.STATE_PLAYING) {
                views.setImageViewResource(R.id.playPause, R.mipmap.ic_media_pause)

            } else if (status == PlaybackState.STATE_PAUSED) {
                views.setImageViewResource(R.id.playPause, R.mipmap.ic_media_play)

            }


            // The cover is read from .xenocover.png in external storage on every update, so the
            // widget shows whatever that file holds at that moment.
            views.setImageViewBitmap(R.id.logo,
                                            Pokazywacz.getBitmapOrDefaultCover(
                                                    XenoFile(Environment.getExternalStorageDirectory(),
                                                                    ".xenocover.png")))


            // Instruct the widget manager to update the widget
            try {
                // An IllegalStateException here is swallowed, and the widget keeps showing its
                // previous views.
                appWidgetManager.updateAppWidget(appWidgetId, views)
            } catch (e: IllegalStateException) {
            }

        }
    }
}
