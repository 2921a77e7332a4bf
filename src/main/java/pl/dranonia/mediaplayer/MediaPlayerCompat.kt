/*
 * Wraps one of three playback engines behind one player API, picked from the path given to the
 * constructor: a SpotifyMediaPlayer, the Android MediaPlayer, or IjkMediaPlayer. After
 * construction exactly one of the three player fields is non-null. Every control method calls all
 * three through safe calls, so only the live one acts. Listeners are kept in fields and wrapped,
 * so callbacks hand back this wrapper rather than the engine; they should be set before prepare so
 * the Ijk engine's asynchronous prepare is caught.
 */
package pl.dranonia.mediaplayer

import android.content.Context
import com.crashlytics.android.Crashlytics
import com.orhanobut.logger.Logger
import java.io.IOException
import pl.dranonia.io.FSSpotify
import pl.dranonia.xenoamp.XenoAmp
import tv.danmaku.ijk.media.player.IMediaPlayer
import tv.danmaku.ijk.media.player.IjkMediaPlayer

class MediaPlayerCompat {

    /**
     * Computed once at the end of the constructor, so exactly one flag is true; swappa replaces
     * the players later without touching these flags.
     */
    val isNative: Boolean
    val isFf: Boolean
    val isSpot: Boolean

    internal var andMp: android.media.MediaPlayer? = null
    internal var ffMp: tv.danmaku.ijk.media.player.IjkMediaPlayer? = null
    internal var spotMp: pl.dranonia.mediaplayer.SpotifyMediaPlayer? = null
    /**
     * While this is non-null, setOnCompletionListener only stores the listener, and swappa takes
     * this instance's players and listeners.
     */
    internal var next: MediaPlayerCompat? = null

    constructor(path: String) {
        // The Spotify prefix is tested first, so such paths never reach the https or
        // engine-preference branches.
        if (path.startsWith(FSSpotify.FSDIR_SPOTIFY_TENTRY)) {
            spotMp = SpotifyMediaPlayer()
        } else if (path.startsWith("https:/")) {
            andMp = android.media.MediaPlayer()
            ffMp = null
            spotMp = null
        } else if (XenoAmp.enginePref) {
            // Only Error is caught, not Exception; on it the Android player is built instead, so
            // isFf ends up false.
            try {
                ffMp = IjkMediaPlayer()
                // start-on-prepared 0 keeps Ijk from playing once prepared, so playback waits for
                // start(); vn 1 skips video decoding.
                ffMp?.setOption(4, "start-on-prepared", 0)
                ffMp?.setOption(4, "vn", 1)
                andMp = null
                spotMp = null
            } catch (e: Error) {
                Logger.d("[MPC] Problem creating FFMpegMediaPlayer -> fallback to native")
                andMp = android.media.MediaPlayer()
                ffMp = null
                spotMp = null
            }
        } else {
            andMp = android.media.MediaPlayer()
            ffMp = null
            spotMp = null
        }
        isNative = andMp != null
        isFf = ffMp != null
        isSpot = spotMp != null
    }


    /**
     * Asks the Android or Ijk player first, narrowing Ijk's Long to Int; only when that gives null
     * is Spotify asked. For a Spotify path both others are null, pos stays null and the Spotify
     * position is used; with no answer or an illegal state the result is 0.
     */
    val currentPosition: Int
        get() {

            try {
                var pos: Int? = null


                if (andMp != null)
                    pos = andMp?.currentPosition
                else if (ffMp != null)
                    pos = ffMp?.currentPosition?.toInt()

                if (pos == null) {

                    if (spotMp != null)
                        pos = spotMp?.currentPosition
                }

                return pos ?: 0
            } catch(e: java.lang.IllegalStateException) {
                return 0
            }
        }

    /**
     * Resolved in the same order as currentPosition, with false standing in for null or an illegal
     * state.
     */
    val isPlaying: Boolean
        get() {
            try {
                var bool: Boolean? = null

                if (andMp != null)
                    bool = andMp?.isPlaying
                else if (ffMp != null)
                    bool = ffMp?.isPlaying

                if (bool == null) {
                    if (spotMp != null)
                        bool = spotMp?.isPlaying
                }

                return bool ?: false
            } catch (e: java.lang.IllegalStateException) {
                return false
            }
        }

    /**
     * The Spotify player is never asked, so a Spotify-backed instance always reports -1.
     */
    val audioSessionId: Int
        get() {
            var integer: Int? = null
            if (andMp != null)
                integer = andMp?.audioSessionId
            else if (ffMp != null)
                integer = ffMp?.audioSessionId

            return integer ?: -1
        }

    private var completionListener: OnCompletionListener? = null
    private var preparedListener: OnPreparedListener? = null
    private var errorListener: OnErrorListener? = null


    /**
     * The wrappers read preparedListener when the event fires, not when they are installed, so
     * they forward to whatever listener the field holds at that moment.
     */
    fun setOnPreparedListener(listener: OnPreparedListener?) {
        preparedListener = listener
        if (preparedListener == null) {
            andMp?.setOnPreparedListener(null)
            ffMp?.setOnPreparedListener(null)
            // The Spotify player is given an empty lambda rather than null to clear it.
            spotMp?.setOnPreparedListener { }
        } else {
            andMp?.setOnPreparedListener(object : android.media.MediaPlayer.OnPreparedListener {
                override fun onPrepared(mp: android.media.MediaPlayer) {
                    if (preparedListener != null)
                        preparedListener?.onPrepared(this@MediaPlayerCompat)
                }
            })
            ffMp?.setOnPreparedListener(object : IMediaPlayer.OnPreparedListener {
                override fun onPrepared(iMediaPlayer: tv.danmaku.ijk.media.player.IMediaPlayer?) {
                    if (preparedListener != null)
                        preparedListener?.onPrepared(this@MediaPlayerCompat)
                }
            })
            spotMp?.setOnPreparedListener {
                if (preparedListener != null)
                    preparedListener?.onPrepared(this@MediaPlayerCompat)
            }
        }
    }

    fun setOnErrorListener(listener: OnErrorListener?) {
        errorListener = listener
        if (errorListener == null) {
            andMp?.setOnErrorListener(null)
            ffMp?.setOnErrorListener(null)
            spotMp?.setOnErrorListener { _ ->  }
        } else {
            andMp?.setOnErrorListener(object : android.media.MediaPlayer.OnErrorListener {
                override fun onError(mp: android.media.MediaPlayer, i: Int, i1: Int): Boolean {
                    // With no listener this returns false, meaning the error was not handled.
                    return errorListener?.onError(this@MediaPlayerCompat, i, i1) ?: false
                }
            })
            ffMp?.setOnErrorListener(object : IMediaPlayer.OnErrorListener {
                override fun onError(iMediaPlayer: tv.danmaku.ijk.media.player.IMediaPlayer?, i: Int, i1: Int): Boolean {
                    return errorListener?.onError(this@MediaPlayerCompat, i, i1) ?: false
                }
            })
            // The Spotify player reports one integer; it is forwarded as the first code, with 0 as
            // the second.
            spotMp?.setOnErrorListener { integer ->
                if (errorListener != null)
                    errorListener?.onError(this@MediaPlayerCompat, integer, 0)
            }
        }

    }

    /**
     * The listener is always stored, but it is wired into the engines only when no next instance
     * is pending.
     */
    fun setOnCompletionListener(listener: OnCompletionListener) {
        completionListener = listener
        if (next == null)
            setCompletionInternal()
    }

    /**
     * Only the Android and Ijk players take a wake mode; the Spotify player is left alone, as in
     * setAudioStreamType.
     */
    fun setWakeMode(context: Context, partialWakeLock: Int) {
        andMp?.setWakeMode(context, partialWakeLock)
        ffMp?.setWakeMode(context, partialWakeLock)
    }

    @Throws(IllegalArgumentException::class, SecurityException::class, IllegalStateException::class, IOException::class)
    fun setDataSource(spath: String) {
        andMp?.setDataSource(spath)
        ffMp?.setDataSource(spath)
        spotMp?.setDataSource(spath)
    }

    fun setAudioStreamType(streamMusic: Int) {
        andMp?.setAudioStreamType(streamMusic)
        ffMp?.setAudioStreamType(streamMusic)
    }

    fun setVolume(suma: Float, suma2: Float) {
        try {
            andMp?.setVolume(suma, suma2)
            ffMp?.setVolume(suma, suma2)
            spotMp?.setVolume(suma, suma2)
        } catch (e: IllegalStateException) {
            //ignore
        }

    }

    /**
     * If the engine is in an illegal state, the failure is logged, prepare is run and start is
     * retried once. A second failure or an IOException from prepare is only logged, so the caller
     * never sees it.
     */
    fun start() {
        try {
            andMp?.start()
            ffMp?.start()
            spotMp?.xstart()
        } catch (e: IllegalStateException) {
            Crashlytics.logException(e)
            try {
                prepare()
                andMp?.start()
                ffMp?.start()
                spotMp?.xstart()
            } catch (e1: IllegalStateException) {
                Crashlytics.logException(IllegalStateException("Still illegal after prepare in handler"))
            } catch (e1: IOException) {
                Crashlytics.logException(e1)
            }
        }

    }

    fun reset() {
        andMp?.reset()
        ffMp?.reset()
        spotMp?.reset()
    }

    @Throws(IllegalStateException::class, IOException::class)
    fun prepare() {
        andMp?.prepare()
        try {
            ffMp?.prepareAsync()
        } catch (e: Error) {
            Logger.d("FFMPeg native failure!")
            // A native Error from Ijk is turned into IOException so callers handle a single
            // checked type.
            throw IOException()
        }

        spotMp?.prepare()
    }

    fun seekTo(bookmark: Int) {
        andMp?.seekTo(bookmark)
        ffMp?.seekTo(bookmark)
        spotMp?.seekTo(bookmark)
    }

    /**
     * Each engine is stopped in its own try, so an illegal state in one does not skip the others.
     */
    fun stop() {
        try {
            andMp?.stop()
        } catch (e: IllegalStateException) {

        }
        try {
            ffMp?.stop()
        } catch (e: IllegalStateException) {

        }
        try {
            spotMp?.xstop()
        } catch (e: IllegalStateException) {

        }
    }

    /**
     * Unlike stop, pause, reset and release let engine exceptions reach the caller.
     */
    fun pause() {
        andMp?.pause()
        ffMp?.pause()
        spotMp?.pause()
    }

    fun release() {
        andMp?.release()
        ffMp?.release()
        spotMp?.release()
    }

    // Releases the current players and takes over the players and listeners of the next instance
    private fun swappa() {
        Logger.d("[MPC] Swappa")

        // Every reset and release has its own try, so a failed reset still lets release run.
        try {
            andMp?.reset()
        } catch (e: IllegalStateException) {

        }
        try {
            andMp?.release()
        } catch (e: IllegalStateException) {

        }

        try {
            ffMp?.reset()
        } catch (e: IllegalStateException) {

        }
        try {
            ffMp?.release()
        } catch (e: IllegalStateException) {

        }

        try {
            spotMp?.reset()
        } catch (e: IllegalStateException) {

        }
        try {
            spotMp?.release()
        } catch (e: IllegalStateException) {

        }

        // If next is null, all three players and listeners become null.
        spotMp = next?.spotMp
        andMp = next?.andMp
        ffMp = next?.ffMp
        completionListener = next?.completionListener
        preparedListener = next?.preparedListener
        errorListener = next?.errorListener
    }

    /**
     * Each wrapper reads completionListener at completion time and passes this wrapper to it.
     */
    private fun setCompletionInternal() {
        andMp?.setOnCompletionListener(object : android.media.MediaPlayer.OnCompletionListener {
            override fun onCompletion(mp: android.media.MediaPlayer) {
                if (completionListener != null)
                    completionListener?.onCompletion(this@MediaPlayerCompat)
            }
        })
        ffMp?.setOnCompletionListener(object : IMediaPlayer.OnCompletionListener {
            override fun onCompletion(iMediaPlayer: tv.danmaku.ijk.media.player.IMediaPlayer?) {
                if (completionListener != null)
                    completionListener?.onCompletion(this@MediaPlayerCompat)
            }
        })
        spotMp?.setOnCompletionListener {
            if (completionListener != null)
                completionListener?.onCompletion(this@MediaPlayerCompat)
        }
    }

}
