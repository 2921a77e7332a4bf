/*
 * Plays Spotify tracks through the Spotify SDK behind a MediaPlayer-like interface: callers set a
 * data source, prepare, start, pause, seek and release, and receive prepared, error and completion
 * callbacks. The companion object is the SDK's audio controller, shared by all instances. Decoded
 * PCM frames from the SDK go into a ring buffer, and a single-worker Kovenant context moves them
 * into one AudioTrack built for the current sample rate and channel count. Each instance registers
 * with one lazily built SpotifyPlayer and turns its events into isPlaying, duration and completion
 * calls.
 */
package pl.dranonia.mediaplayer

import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Build

import com.orhanobut.logger.Logger.d
import com.spotify.sdk.android.player.AudioController
import com.spotify.sdk.android.player.AudioRingBuffer
import com.spotify.sdk.android.player.Config
import com.spotify.sdk.android.player.ConnectionStateCallback
import com.spotify.sdk.android.player.Error
import com.spotify.sdk.android.player.Metadata
import com.spotify.sdk.android.player.PlaybackState
import com.spotify.sdk.android.player.Player
import com.spotify.sdk.android.player.PlayerEvent
import com.spotify.sdk.android.player.Spotify
import com.spotify.sdk.android.player.SpotifyPlayer

import de.greenrobot.event.EventBus

import nl.komponents.kovenant.Kovenant
import nl.komponents.kovenant.buildDispatcher
import nl.komponents.kovenant.task

import pl.dranonia.clients.spotify.SpotifyClient
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.XenoAmp
import pl.dranonia.xenoamp.event.EventAuthSpotify
import pl.dranonia.xenoamp.event.EventKomunikatuBledu

class SpotifyMediaPlayer : ConnectionStateCallback, Player.NotificationCallback, SpotifyPlayer.InitializationObserver,
    Player.OperationCallback {

    /**
     * Changed only by ustawZeStanu. duration is changed only by ustawZMetadanych.
     */
    var currentPosition = 0
    var duration = 0
    /**
     * Set true on a play notification. Set false on pause, on a playback error, or from a
     * PlaybackState.
     */
    var isPlaying = false
    /**
     * The track id is taken from the part after the first "?" (see justQuery).
     */
    private var dataSource : String = ""
    /**
     * Stays true until the first TrackChanged event after setDataSource, so that event is not
     * reported as a completion.
     */
    private var newTrack = true

    /**
     * Set true only by pause(). It decides whether xstart resumes or plays the track from the
     * start.
     */
    private var shouldResume = false
    var released: Boolean = false

    companion object: AudioController{
        /**
         * Shared volume. It is applied when an AudioTrack is created and by setVolume on any
         * instance.
         */
        private var vol: Float = 1.0f

        // single worker that moves buffered frames to the AudioTrack
        val engineCtx = Kovenant.createContext{
            // With concurrentTasks = 1, drain tasks run one at a time, so two writes to the
            // AudioTrack never overlap and pendingFrames has one user at a time.
            workerContext.dispatcher = buildDispatcher {
                concurrentTasks = 1
                name = "XenoEngineContext"
                pollStrategy { yielding(1); blocking() }   // an idle worker waits for the next task, not ends
            }
        }

        /**
         * Null after a flush or a format change, until the next delivered data creates a new
         * track.
         */
        internal var mAudioTrack: AudioTrack? = null

        private var mChannels = 0
        private var mSampleRate = 0
        internal val mAudioBuffer = AudioRingBuffer(10240 * 8)
        /**
         * Scratch array of 2048 shorts. Each drain task peeks at most this many into it.
         */
        internal var pendingFrames: ShortArray = ShortArray(2048)
        /**
         * Guards replacing, releasing and writing mAudioTrack across the SDK thread and the drain
         * worker.
         */
        private val mPlayingMutex = Any()

        /**
         * Built once, when the companion is first used, with the auth code obtained at that
         * moment.
         */
        val konfig = Config(XenoAmp.context,SpotifyClient.oauth.obtainAuthCode() ,"YOUR_SPOTIFY_CLIENT_ID")
        val builder = SpotifyPlayer.Builder(konfig)

        var currPlayer : SpotifyPlayer? = null

        /**
         * The audio controller is set before build, so the single player delivers decoded audio to
         * onAudioDataDelivered.
         */
        fun getPlayer(): SpotifyPlayer {
            if(currPlayer==null) {
                builder.setAudioController(this)
                currPlayer = builder.build()
            }

            return currPlayer!!
        }

        /**
         * Exceptions are swallowed. If destroyPlayer throws, currPlayer stays set; otherwise the
         * next getPlayer builds a fresh player.
         */
        fun onDestroy(){
            try {
                if (currPlayer != null) Spotify.destroyPlayer(currPlayer)
                currPlayer = null
            }catch(e: Exception){

            }
        }

        /**
         * When the format changes, the track is released, then recreated if absent. A drain of
         * already buffered frames is scheduled, and the result is how many of numFrames the ring
         * buffer accepted. Example: a switch from 44100 to 48000 Hz releases the old track and
         * builds a 48000 Hz one.
         */
        override fun onAudioDataDelivered(frames: ShortArray, numFrames: Int, sampleRate: Int, channels: Int): Int{
            // Both fields start at 0, so the first delivery always counts as a format change;
            // releasing a null track does nothing.
            if (mSampleRate != sampleRate || mChannels != channels) {
                synchronized(mPlayingMutex) {
                    mAudioTrack?.release()
                    mAudioTrack = null
                }
                mSampleRate = sampleRate
                mChannels = channels
            }

            if (mAudioTrack == null) {
                createAudioTrack(sampleRate, channels)
            }

            try {
                // The task runs asynchronously, so it drains whatever the buffer holds when it
                // runs, which may include frames written at the return below.
                task(engineCtx){
                    // peek copies without removing, and only framesWritten are removed. Example:
                    // 2048 peeked and 1024 accepted leaves 1024 for the next drain.
                    val availableFrames = mAudioBuffer.peek(pendingFrames)
                    if (availableFrames > 0) {
                        val framesWritten = writeFramesToAudioOutput(pendingFrames, availableFrames)
                        mAudioBuffer.remove(framesWritten)
                    }
                }
            }catch(e: Exception){
                d("Exception:"+e)
            }

            return mAudioBuffer.write(frames, numFrames)
        }

        /**
         * Buffered audio is dropped and the track destroyed. The next delivery recreates it.
         */
        override fun onAudioFlush() {
            mAudioBuffer.clear()

            synchronized(mPlayingMutex) {
                mAudioTrack?.pause()
                mAudioTrack?.flush()
                mAudioTrack?.release()
                mAudioTrack = null
            }
        }

        /**
         * Both act outside the mutex and do nothing when no track exists.
         */
        override fun onAudioPaused() {
            mAudioTrack?.pause()
        }

        override fun onAudioResumed() {
            mAudioTrack?.play()
        }

        override fun start() {
        }
        override fun stop() {
        }

        /**
         * Mono and stereo are supported. 0 or more than 2 channels throws, and the exception
         * leaves onAudioDataDelivered because this call is outside its try.
         */
        private fun createAudioTrack(sampleRate: Int, channels: Int) {
            d("Spotify creating AudioTrack")
            val channelConfig: Int

            if (channels == 0) {
                throw IllegalStateException("Input source has 0 channels")
            } else if (channels == 1) {
                channelConfig = AudioFormat.CHANNEL_OUT_MONO
            } else if (channels == 2) {
                channelConfig = AudioFormat.CHANNEL_OUT_STEREO
            } else {
                throw IllegalArgumentException("Unsupported input source has " + channels + " channels")
            }

            // Twice the platform minimum, in bytes, for 16-bit PCM.
            val bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT) * 2

            synchronized(mPlayingMutex) {
                mAudioTrack = AudioTrack(
                        AudioManager.STREAM_MUSIC,
                        sampleRate,
                        channelConfig,
                        AudioFormat.ENCODING_PCM_16BIT,
                        bufferSize,
                        AudioTrack.MODE_STREAM)

                // A track that failed to initialize is released and left null, so the next
                // delivery tries to create it again.
                if (mAudioTrack != null && mAudioTrack!!.state == AudioTrack.STATE_INITIALIZED) {
                    // AudioTrack.setVolume(Float) exists from API 21. Older versions set both
                    // channels separately.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                        mAudioTrack?.setVolume(vol)
                    }else{
                        mAudioTrack?.setStereoVolume(vol, vol)
                    }
                    mAudioTrack?.play()
                } else {
                    mAudioTrack?.release()
                    mAudioTrack = null
                }
            }
        }

        /**
         * Returns 0 unless the track is playing, so nothing is removed from the ring buffer while
         * paused. Negative error codes from write are clamped to 0.
         */
        internal fun writeFramesToAudioOutput(frames: ShortArray, numFrames: Int): Int {
            synchronized(mPlayingMutex) {
                return if (isAudioTrackPlaying) {
                    maxOf(mAudioTrack?.write(frames, 0, numFrames) ?: 0, 0)
                } else {
                    0
                }
            }
        }

        private val isAudioTrackPlaying: Boolean
            get() = mAudioTrack != null && mAudioTrack!!.playState == AudioTrack.PLAYSTATE_PLAYING
    }
    fun setOnPreparedListener(callbackFunction: () -> Unit){
        onPreparedFunction = callbackFunction
    }
    fun setOnErrorListener(callbackFunction: (Int) -> Unit){
        onErrorFunction = callbackFunction
    }
    fun setOnCompletionListener(callbackFunction: () -> Unit){
        onCompletionFunction = callbackFunction
    }

    /**
     * Every constructed instance adds itself to the shared player. release() removes it again.
     */
    init{
        d("Constructing SpotifyMediaPlayer")
        getPlayer().addConnectionStateCallback(this)
        getPlayer().addNotificationCallback(this)
    }

    private var onPreparedFunction: () -> Unit = {}
    private var onErrorFunction: (Int) -> Unit = {}
    private var onCompletionFunction: () -> Unit = {}

    /**
     * A repeated URI returns early and keeps the pause and new-track state.
     */
    fun setDataSource(uri: String) {
        if (dataSource == uri)
            return

        dataSource = uri
        shouldResume = false
        newTrack = true
    }

    /**
     * The player is paused, not rewound. With shouldResume false, the next xstart plays the track
     * again from position 0.
     */
    fun xstop() {
        getPlayer().pause(this)
        shouldResume = false
    }

    fun reset() {
        shouldResume = false
    }

    /**
     * Nothing is loaded here. The prepared callback runs at once, on the calling thread.
     */
    fun prepare() {
        shouldResume = false
        onPreparedFunction.invoke()
    }

    fun seekTo(bookmark: Int) {
        getPlayer().seekToPosition(this, bookmark)
    }

    /**
     * Example: a data source "x?abc" plays "spotify:track:abc". Without a "?", the URI becomes
     * "spotify:track:".
     */
    fun xstart() {
        if (shouldResume) {
            d("Spotify resuming")
            getPlayer().resume(this)
        } else {
            d("Spotify new source")
            getPlayer().playUri(this, "spotify:track:${justQuery(dataSource)}", 0, 0)
        }
    }

    // track id is carried as the query part of the data source
    private fun justQuery(url: String): String {
        // Only the first "?" splits. Everything after it, including any further "?" or "&", is
        // kept.
        val qPosition = url.indexOf("?")

        if (qPosition > -1) {
            return url.substring(qPosition + 1)
        } else {
            return ""
        }
    }

    fun pause() {
        getPlayer().pause(this)
        shouldResume = true
    }

    /**
     * The listeners are replaced with no-ops so late events do nothing. The shared player and
     * AudioTrack are not destroyed.
     */
    fun release() {
        if(!released) {
            d("Spotify releasing")
            getPlayer().pause(this)
            shouldResume = false
            onPreparedFunction = {}
            onCompletionFunction = {}
            onErrorFunction = {}
            getPlayer().removeConnectionStateCallback(this)
            getPlayer().removeNotificationCallback(this)
            released = true
        } else {
            d("Spotify already released")
        }
    }

    /**
     * The second argument is unused. vol goes to both channels and to tracks created later.
     */
    fun setVolume(suma: Float, suma2: Float){
        vol = suma
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            mAudioTrack?.setVolume(vol)
        }else{
            mAudioTrack?.setStereoVolume(vol, vol)
        }
    }

    override fun onInitialized(spotifyPlayer: SpotifyPlayer) {
        d("Spotify initialized")
    }

    /**
     * Initialization failure of the player is reported as a failed Spotify authorization.
     */
    override fun onError(throwable: Throwable?) {
        d("Couldn't initialize spotify player")
        EventBus.getDefault().post(EventAuthSpotify(false))
    }

    /**
     * The enum ordinal of the SDK error is passed on as the error code.
     */
    override fun onPlaybackError(error: Error) {
        d("SpotifyMediaPlayer - onPlaybackError=${error.name}")
        isPlaying = false
        onErrorFunction.invoke(error.ordinal)
    }

    override fun onPlaybackEvent(playerEvent: PlayerEvent) {
        d("SpotifyMediaPlayer - onPlaybackEvent=${playerEvent.name}")
        when (playerEvent) {
            PlayerEvent.kSpPlaybackNotifyPlay -> {
                isPlaying = true
            }
            PlayerEvent.kSpPlaybackNotifyPause -> {
                isPlaying = false
            }
            PlayerEvent.kSpPlaybackNotifyMetadataChanged -> {
                val metadata = getPlayer().metadata
                ustawZMetadanych(metadata)
            }
            // Example: setDataSource, then xstart, then playUri fires TrackChanged, which only
            // clears newTrack. The next TrackChanged invokes the completion callback.
            PlayerEvent.kSpPlaybackNotifyTrackChanged -> {
                if(newTrack) newTrack = false
                else onCompletionFunction.invoke()
            }
            else -> {}
        }
    }

    /**
     * A null state gives position 0 and not playing. positionMs is truncated to Int.
     */
    fun ustawZeStanu(playbackState: PlaybackState?){
        currentPosition = playbackState?.positionMs?.toInt() ?: 0
        isPlaying = playbackState?.isPlaying ?: false
    }

    /**
     * A missing current track throws a NullPointerException, which is caught, and duration becomes
     * 0.
     */
    fun ustawZMetadanych(m: Metadata){
        duration = try{
            m.currentTrack!!.durationMs.toInt()
        } catch(e: NullPointerException){
            0
        }
    }

    /**
     * The operation callback for pause, resume, playUri and seek. Failures are only logged.
     */
    override fun onError(error: Error?) {
        d("Spotify error: ${error?.name}")
    }
    override fun onSuccess() {
        d("Spotify success")
    }

    override fun onConnectionMessage(message: String?) {
        d("Spotify msg $message")
    }

    /**
     * Known login errors also post a user message. A failed authorization is posted in every case,
     * including a null error.
     */
    override fun onLoginFailed(error: Error?) {
        if(error!=null) {
            d("Spotify login failed with: ${error.name}!")
            when(error){
                Error.kSpErrorNeedsPremium -> EventBus.getDefault().post(EventKomunikatuBledu(R.string.spotifyNeedPremium))
                Error.kSpErrorAPIRateLimited -> EventBus.getDefault().post(EventKomunikatuBledu(R.string.spotifyAPIRateLimited))
                Error.kSpErrorApplicationBanned -> EventBus.getDefault().post(EventKomunikatuBledu(R.string.spotifyBanned))
                Error.kSpErrorCorruptTrack -> EventBus.getDefault().post(EventKomunikatuBledu(R.string.spotifyCorrupt))
                Error.kSpErrorNotActiveDevice -> EventBus.getDefault().post(EventKomunikatuBledu(R.string.spotifyUnactiveDevice))
                Error.kSpErrorTravelRestriction -> EventBus.getDefault().post(EventKomunikatuBledu(R.string.spotifyTravelBan))
                else -> {}
            }
        }
        EventBus.getDefault().post(EventAuthSpotify(false))
    }

    /**
     * Logs in again right away with a newly obtained auth code.
     */
    override fun onLoggedOut() {
        d("Spotify logged out")
        getPlayer().login(SpotifyClient.oauth.obtainAuthCode())
    }

    /**
     * Also calls login again with a new auth code after a successful login.
     */
    override fun onLoggedIn() {
        d("Spotify logged in")
        getPlayer().login(SpotifyClient.oauth.obtainAuthCode())
    }

    override fun onTemporaryError() {
        d("Spotify temporary error")
    }

}
