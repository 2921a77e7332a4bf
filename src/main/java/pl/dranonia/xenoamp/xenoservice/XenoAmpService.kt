/*
 * Commands reach the service three ways: bound clients call the action methods through
 * LocalBinder, the notification's buttons start it with pl.dranonia.xenoamp.* intent actions, and
 * media buttons and system controllers come through SesjaCallback. All three end in the same
 * action methods. Queue moves, player preparing and rating writes run as tasks on engineCtx, while
 * the session gets each new state on the main looper, which is why ustawStan is synchronized.
 * While playing, a one-second tick refreshes the reported position and ends cue tracks on time.
 * Each state change or new metadata also goes out as a broadcast to the widgets and as a rebuilt
 * foreground notification.
 */
package pl.dranonia.xenoamp.xenoservice

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.media.AudioManager
import android.media.ToneGenerator
import android.media.audiofx.BassBoost
import android.media.audiofx.Equalizer
import android.media.audiofx.Virtualizer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.provider.MediaStore
import android.support.v4.app.NotificationCompat
import android.support.v4.app.NotificationManagerCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.RatingCompat
import android.support.v4.media.VolumeProviderCompat
import android.support.v4.media.app.NotificationCompat.MediaStyle
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import co.metalab.asyncawait.async
import com.orhanobut.logger.Logger
import de.greenrobot.event.EventBus
import nl.komponents.kovenant.Kovenant
import nl.komponents.kovenant.task
import pl.dranonia.android.broadcastReceiver
import pl.dranonia.io.FSXeno
import pl.dranonia.mediaplayer.MediaPlayerCompat
import pl.dranonia.xenoamp.NewMainActivity
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.XenoAmp
import pl.dranonia.xenoamp.XenoLockActivity
import pl.dranonia.xenoamp.adapter.AdapterProfili
import pl.dranonia.xenoamp.covers.KwerendaGraficzna
import pl.dranonia.xenoamp.covers.Pokazywacz
import pl.dranonia.xenoamp.dsp.DSPProfilePot
import pl.dranonia.xenoamp.dsp.GraphicEqualizer
import pl.dranonia.xenoamp.dsp.PotentiometerGroup
import pl.dranonia.xenoamp.event.BuggyVolumeEvent
import pl.dranonia.xenoamp.event.EventDodaniaProfiluDsp
import pl.dranonia.xenoamp.event.EventPodaniaOBip
import pl.dranonia.xenoamp.event.EventPodaniaOGraniePlaylisty
import pl.dranonia.xenoamp.event.EventPodaniaOZapisPlaylisty
import pl.dranonia.xenoamp.event.EventZabiciaSerwisu
import pl.dranonia.xenoamp.event.EventZmianyProfiluDsp
import pl.dranonia.xenoamp.event.EventZmianyWPlayliscie
import pl.dranonia.xenoamp.helper.ViperUtils
import pl.dranonia.xenoamp.helper.XenoApiTesters
import pl.dranonia.xenoamp.helper.XenoUtility
import pl.dranonia.xenoamp.structures.Entry
import pl.dranonia.xenoamp.structures.Playable
import pl.dranonia.xenoamp.structures.PlayableCue
import pl.dranonia.xenoamp.structures.Playlist
import pl.dranonia.xenoamp.structures.XenoEntry
import java.io.File
import java.io.FileOutputStream

/**
 * Playback service. The queue is XenoAmp.enginowa; pierwszyMp plays while drugiMp waits prepared
 * with the next entry. State, metadata and volume go through a MediaSession, whose own controller
 * posts them on EventBus (MediaControllerEventForwarder).
 */
class XenoAmpService : Service() {

    /**
     * Whether playback is wanted. actionNext, actionPrev and przenieśDrugi pass it on, so a skip
     * keeps playing or stays paused. Pause and stop clear it.
     */
    internal var shouldPlay = false
    /**
     * Replaced by a fresh handler on each prepareSleepTimer, after its pending pause is dropped.
     */
    internal var deepSleepHandler: Handler? = null
    internal var androidEqualizer: Equalizer? = null
    private var wzmacniaczBasu: BassBoost? = null
    private var wirtualizer: Virtualizer? = null
    /**
     * Audio session the three effects are attached to, -1 before the first. applyEffects rebuilds
     * them only when the playing player's session differs.
     */
    private var sesjaEfektów = -1
    /**
     * Queue moves, preparing and rating writes run as tasks here, away from the caller's thread.
     */
    internal val engineCtx = Kovenant.createContext(EngineContextConfig)
    internal val pierwszyMp = AggregateMediaPlayer()
    internal val drugiMp = AggregateMediaPlayer()

    /**
     * Hands bound clients this service; XenoLockActivity casts it back.
     */
    private val binder = LocalBinder(this)
    private lateinit var sesja: MediaSessionCompat
    private lateinit var kontroler: MediaControllerCompat
    /**
     * Main-looper handler for session state posts, the per-second tick, cue endings and the beep
     * release.
     */
    private val tykacz = Handler(Looper.getMainLooper())
    /**
     * Does nothing once playback has left PLAYING. Otherwise it re-reports the position, which
     * through ustawStan posts the next tick a second later.
     */
    private val tik = Runnable { if (playbackState?.state == PlaybackStateCompat.STATE_PLAYING) { odświeżStan(); końcówkaCue() } }
    // The screen going off while playing brings up the lock-screen control (lockScrPrefs "1")
    private val wyłączenieEkranu = broadcastReceiver { _, _ ->
        if (playbackState?.state == PlaybackStateCompat.STATE_PLAYING && XenoAmp.lockType == "1")
            // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service context.
            startActivity(Intent(this, XenoLockActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
    /**
     * True only while a headphone unplug is what paused playback. Play, pause and stop clear it,
     * so a later manual pause is not undone by plugging in again.
     */
    private var pauzaOdSłuchawek = false
    // Headphones unplugged pause playback (jackPrefs); plugged back in, what they paused plays on (jackPrefsOn)
    private val słuchawki = broadcastReceiver { _, i ->
        if (i.action == AudioManager.ACTION_AUDIO_BECOMING_NOISY) {
            if (XenoAmp.stopWithoutJack && playbackState?.state == PlaybackStateCompat.STATE_PLAYING) {
                // actionPause clears pauzaOdSłuchawek, so the flag must be set after it, as on the
                // next line.
                actionPause()
                pauzaOdSłuchawek = true
            }
        } else if (i.getIntExtra("state", 0) == 1) {
            // A HEADSET_PLUG with state 1 means plugged in.
            if (pauzaOdSłuchawek && XenoAmp.resumeWithJack) actionPlay()
            // Cleared whether or not playback resumed, so only the first plug after the unplug can
            // resume.
            pauzaOdSłuchawek = false
        }
    }

    // The app's own 64-step volume, used unless system volume steps are chosen (brokenVol)
    private val głośność = object : VolumeProviderCompat(VolumeProviderCompat.VOLUME_CONTROL_ABSOLUTE, 64, XenoAmp.xenoVolumeMemory) {
        override fun onSetVolumeTo(volume: Int) {
            // Clamped to the provider's 0..64 range, e.g. 63 plus a step of 2 gives 64.
            currentVolume = volume.coerceIn(0, maxVolume)
            // Stored so the level is restored on the next start (the provider's initial value and
            // przywróćGłośnośćXenonową read it).
            XenoAmp.xenoVolumeMemory = currentVolume
            // The level takes effect as a gain on the playing player, not on the system stream.
            pierwszyMp.applyVolumeGainAndGuard()
        }

        // direction is the session's step, e.g. volume 10 with direction -1 becomes 9.
        override fun onAdjustVolume(direction: Int) = onSetVolumeTo(currentVolume + direction)
    }

    /**
     * Last state built by ustawStan; the receivers, the lock screen and the notification read it.
     */
    var playbackState: PlaybackStateCompat? = null
        private set
    /**
     * Last metadata given to ustawMetadane. AggregateMediaPlayer.start compares it by identity to
     * spot a track handed over from drugiMp.
     */
    var metadata: MediaMetadataCompat? = null
        private set
    /**
     * Local or remote, depending on what przywróćGłośnośćXenonową set on the session.
     */
    val playbackInfo: MediaControllerCompat.PlaybackInfo?
        get() = kontroler.playbackInfo
    val sessionToken: MediaSessionCompat.Token
        get() = sesja.sessionToken
    /**
     * Cover query of the playing entry, null while nothing is loaded.
     */
    val currentXGQ: KwerendaGraficzna?
        get() = pierwszyMp.playable?.createXGQ()

    /**
     * One group per supported effect, rebuilt on every profile change and read by applyEffects and
     * the volume guard.
     */
    val audioEffects = ArrayList<PotentiometerGroup>()

    /** DSP profile name; setting it rebuilds audioEffects from that profile. */
    var currentProfile: String? = null
        set(value) {
            field = value
            // A null or unknown name passes null to each group's applyProfile.
            val profil = value?.let { AdapterProfili.getItem(it) }
            audioEffects.clear()
            // Only effects the device supports get a group, so getAudioEffectByUid may return null
            // for any uid.
            if (XenoApiTesters.canUseEqualizer) audioEffects.add(Korektor(profil?.EQUA))
            if (XenoApiTesters.canUseBassBoost) audioEffects.add(Pokrętła("BASX", profil?.BASX))
            if (XenoApiTesters.canUseVirtualizer) audioEffects.add(Pokrętła("VIRT", profil?.VIRT))
            // Re-applied at once on the playing player, the gain too, since the guard depends on
            // the equalizer bands.
            pierwszyMp.applyEffects()
            pierwszyMp.applyVolumeGainAndGuard()
        }

    /**
     * First group with this uid; null when that effect is unsupported.
     */
    fun getAudioEffectByUid(uid: String): PotentiometerGroup? = audioEffects.firstOrNull { it.uid == uid }

    // ViPER4Android's replies to ViperUtils: a usable driver is taken over with the setting on, then enabled and given the bands
    private val odpowiedziVipera = broadcastReceiver { _, i ->
        when (i.action) {
            ViperUtils.ACTION_QUERY_DRIVERSTATUS_RESULT -> {
                ViperUtils.setViperDriverStatusReturned(true)
                ViperUtils.isViperDriverUsable = i.getBooleanExtra("driver_ready", false)
                ViperUtils.setViperDriverEnabled(i.getBooleanExtra("enabled", false))
                // The driver is taken over only when the setting is on; the equalizer query's
                // reply supplies the band list that applyEffects sizes ViPER's bands from.
                if (XenoAmp.useViper && ViperUtils.isViperDriverUsable) { ViperUtils.queryViperEqualizerInfo(); ViperUtils.viperTakeoverEffect() }
            }
            ViperUtils.ACTION_QUERY_EQUALIZER_RESULT -> {
                ViperUtils.setViperEqualizerReturned(true)
                // A reply without the extra gives an empty band list.
                ViperUtils.setViperEqualizerFreqsFromArray(i.getFloatArrayExtra("equalizer_bandfreq") ?: FloatArray(0))
            }
            ViperUtils.ACTION_TAKEOVER_EFFECT_RESULT -> {
                ViperUtils.viperTakeoverEffectReturned = true
                ViperUtils.setViperEffectControlGranted(i.getBooleanExtra("granted", false))
            }
        }
        // Runs after each of the three replies, so whatever a later reply brings is applied too.
        if (XenoAmp.useViper) { ViperUtils.viperEnable(); pierwszyMp.applyEffects() }
    }

    override fun onCreate() {
        super.onCreate()
        XenoApiTesters.tryAndSetupAndroidEqParams()
        XenoAmp.startStopNetworkDependantServices(this)   // the network state and the services that need it from the start, not only from its next change
        // The channel must exist on API 26+ before onStartCommand's startForeground posts on
        // KANAŁ.
        if (Build.VERSION.SDK_INT >= 26)
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
                    NotificationChannel(KANAŁ, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW))

        sesja = MediaSessionCompat(this, "XenoAmp")
        // Without these flags the session gets neither media buttons nor transport controls.
        sesja.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS)
        sesja.setCallback(SesjaCallback())
        // Only an active session receives media buttons.
        sesja.isActive = true
        // A controller of its own session, whose callback relays state and metadata onto EventBus.
        kontroler = MediaControllerCompat(this, sesja)
        kontroler.registerCallback(MediaControllerEventForwarder())
        // Needs sesja, so it must follow the session's creation.
        przywróćGłośnośćXenonową()
        // Builds audioEffects from the first profile. No player exists yet, so applyEffects
        // returns at once.
        currentProfile = AdapterProfili.getName(0)

        registerReceiver(słuchawki, IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY).apply { addAction(AudioManager.ACTION_HEADSET_PLUG) })
        EventBus.getDefault().register(this)
        registerReceiver(wyłączenieEkranu, IntentFilter(Intent.ACTION_SCREEN_OFF))
        // Registered before the driver query below, so its reply cannot arrive unheard.
        registerReceiver(odpowiedziVipera, IntentFilter(ViperUtils.ACTION_QUERY_DRIVERSTATUS_RESULT).apply {
            addAction(ViperUtils.ACTION_QUERY_EQUALIZER_RESULT); addAction(ViperUtils.ACTION_TAKEOVER_EFFECT_RESULT) })
        if (XenoAmp.useViper) ViperUtils.queryViperDriverStatus()
        PlaylistAutoplayRequest()
    }

    override fun onBind(intent: Intent): IBinder = binder

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Called on every command, so the service is foreground from its first start. The
        // notification reflects whatever metadata is current.
        startForeground(ID_POWIADOMIENIA, powiadomienie())
        // A sticky restart brings a null intent, which only brings the service to the foreground.
        when (intent?.action) {
            "pl.dranonia.xenoamp.togglepause" ->
                if (playbackState?.state == PlaybackStateCompat.STATE_PLAYING) actionPause() else actionPlay()
            "pl.dranonia.xenoamp.play" -> actionPlay()
            "pl.dranonia.xenoamp.pause" -> actionPause()
            "pl.dranonia.xenoamp.stop" -> actionStop()
            "pl.dranonia.xenoamp.next" -> actionNext()
            "pl.dranonia.xenoamp.previous" -> actionPrev()
        }
        return START_STICKY
    }

    override fun onDestroy() {
        // Saved before the players are released; 0 when nothing is loaded.
        XenoAmp.lastTrackPosition = pierwszyMp.player?.currentPosition ?: 0
        unregisterReceiver(słuchawki)
        EventBus.getDefault().unregister(this)
        unregisterReceiver(wyłączenieEkranu)
        unregisterReceiver(odpowiedziVipera)
        // Drops pending ticks, cue endings and queued session state posts, which would otherwise
        // reach a released session.
        tykacz.removeCallbacksAndMessages(null)
        deepSleepHandler?.removeCallbacksAndMessages(null)
        pierwszyMp.zwolnij()
        drugiMp.zwolnij()
        androidEqualizer?.release()
        wzmacniaczBasu?.release()
        wirtualizer?.release()
        sesja.release()
        engineCtx.stop(block = false)   // takes no new tasks; its worker ends once the queued ones have run
        task(body = SpotifyDestroyTask)
        super.onDestroy()
    }

    fun actionPlay() {
        pauzaOdSłuchawek = false
        // No player (first start, after stop or after a failed prepare): the current entry is
        // prepared on the engine and starts once ready.
        if (pierwszyMp.player == null)
            task(engineCtx) { zmieńPierwszyWrapper(XenoAmp.enginowa.current, true) }
        else {
            shouldPlay = true
            pierwszyMp.start()
        }
    }

    fun actionPause() {
        pauzaOdSłuchawek = false
        shouldPlay = false
        try {
            // A loaded track that is not playing is left as it is (its MediaPlayer takes pause() only once started)
            if (playbackState?.state == PlaybackStateCompat.STATE_PLAYING) pierwszyMp.player?.pause()
        } catch (e: IllegalStateException) {
        }
        // Reported as PAUSED even when nothing was playing, e.g. from BUFFERING.
        ustawStan(PlaybackStateCompat.STATE_PAUSED)
    }

    /** Releases the first player (a stopped MediaPlayer can't be started again), so PLAY prepares the current entry anew. */
    private fun actionStop() {
        pauzaOdSłuchawek = false
        shouldPlay = false
        // A later actionPlay finds no player and prepares the current entry again.
        pierwszyMp.zwolnij()
        ustawStan(PlaybackStateCompat.STATE_STOPPED)
    }

    fun actionNext() {
        task(engineCtx) {
            // When the cursor cannot move forward (end of the queue), playback stops instead.
            if (XenoAmp.enginowa.wprzódKursor())
                zmieńPierwszyWrapper(XenoAmp.enginowa.current, shouldPlay)
            else
                actionStop()
        }
    }

    fun actionPrev() {
        task(engineCtx) {
            // At the start of the queue nothing happens.
            if (XenoAmp.enginowa.wtyłKursor()) zmieńPierwszyWrapper(XenoAmp.enginowa.current, shouldPlay)
        }
    }

    fun actionSeek(ms: Int) {
        // ms counts from the track's start, e.g. a cue track beginning at 120000 seeked to 30000
        // goes to 150000 in the file.
        pierwszyMp.seekTo(ms + pierwszyMp.początek)
    }

    /** One ±1 step of the system volume (brokenVol) or of the app's own volume. */
    fun actionSetVolumeByTick(tick: Int) {
        if (XenoAmp.brokenVol) {
            val am = getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // Flags 0 change the level without showing the system volume UI.
            am.adjustStreamVolume(AudioManager.STREAM_MUSIC, tick, 0)
            // Remembered so the level can be restored later.
            XenoAmp.systemVolumeMemory = am.getStreamVolume(AudioManager.STREAM_MUSIC)
        } else
            głośność.onAdjustVolume(tick)
    }

    fun setRating(ocena: Float) {
        // Taken before the task, so the rating goes to the track playing at the call even if the
        // engine moves on first.
        val p = pierwszyMp.playable ?: return
        task(engineCtx) { p.updateStarRating(ocena) }
    }

    /** Pauses after XenoAmp.sleepPrefs minutes; a new prepared start (PrepareReadyListener) cancels it. */
    fun prepareSleepTimer() {
        // A timer already running is dropped, so only the latest one pauses.
        deepSleepHandler?.removeCallbacksAndMessages(null)
        deepSleepHandler = Handler(Looper.getMainLooper())
        // Minutes to milliseconds, e.g. 30 gives 1 800 000 ms.
        deepSleepHandler?.postDelayed({ actionPause() }, XenoAmp.sleepPrefs * 60000)
    }

    /** Ends the service unless it plays; bound clients unbind on EventZabiciaSerwisu. */
    fun conditionalDisposeService() {
        // A playing service is kept; any other state (paused, stopped, error) lets it end.
        if (playbackState?.state == PlaybackStateCompat.STATE_PLAYING) return
        EventBus.getDefault().post(EventZabiciaSerwisu(true))
        stopForeground(true)
        stopSelf()
    }

    private fun zmieńPierwszyWrapper(p: Playable<*>?, graj: Boolean) {
        // The first player is prepared before the next entry is read for the second.
        pierwszyMp.przygotuj(p, graj)
        // With no current entry the preloaded one is released too.
        zmieńDrugiWrapper(if (p == null) null else XenoAmp.enginowa.dajNastępny())
    }

    /** Preloads the next entry into drugiMp; network entries only with netBufferPref. */
    internal fun zmieńDrugiWrapper(p: Playable<*>?) {
        // przygotuj releases drugiMp's old player first, so the preload always matches the given
        // entry.
        if (p != null && (p.isIn("/") || XenoAmp.bufferNetNext)) drugiMp.przygotuj(p, false) else drugiMp.zwolnij()
    }

    internal fun przywróćGłośnośćXenonową() {
        if (XenoAmp.brokenVol)
            // Volume keys then move the system music stream.
            sesja.setPlaybackToLocal(AudioManager.STREAM_MUSIC)
        else {
            głośność.currentVolume = XenoAmp.xenoVolumeMemory
            // Volume keys and controllers then adjust głośność, starting from the stored level.
            sesja.setPlaybackToRemote(głośność)
        }
    }

    /** A cue track ends where the next one begins (początek + duration), not with the audio file it shares. */
    private fun końcówkaCue() {
        val cue = pierwszyMp.playable as? PlayableCue ?: return
        val mp = pierwszyMp.player ?: return
        // Without a known duration the track ends with its file.
        if (cue.duration <= 0) return
        // E.g. a track starting at 120000 lasting 200000, at position 319500: 500 ms remain, so a
        // tick is posted then, and that check finds 0 or less and ends the track.
        val reszta = cue.początek + cue.duration - mp.currentPosition
        // The completion listener is called directly, because the shared file itself plays on.
        if (reszta <= 0) PrepareCompletionListener(pierwszyMp).onCompletion(mp)
        else if (reszta < 1000) tykacz.postDelayed(tik, reszta.toLong())
    }

    /**
     * Pairs a player with its playable and metadata. Only the wrapper that is pierwszyMp reports
     * to the session and carries effects.
     */
    inner class AggregateMediaPlayer {
        /**
         * Lets the listeners reach the service through the wrapper they are given.
         */
        val service: XenoAmpService get() = this@XenoAmpService
        var player: MediaPlayerCompat? = null
        var playable: Playable<*>? = null
        /** Where the playable begins in its audio file: a cue track's początek, else 0. */
        val początek: Int get() = (playable as? PlayableCue)?.początek ?: 0
        /**
         * Built while preparing, so przenieśDrugi can hand it over without reading the tags again.
         */
        private var metadane: MediaMetadataCompat? = null

        fun przygotuj(p: Playable<*>?, graj: Boolean) {
            // The old player is released before a new one is made, even when the new entry fails.
            zwolnij()
            if (p == null) {
                // Only the first player reports a state; an empty drugiMp just stays empty.
                if (this === pierwszyMp) ustawStan(PlaybackStateCompat.STATE_STOPPED)
                return
            }
            try {
                val ścieżka = p.mediaPath
                val mp = MediaPlayerCompat(ścieżka)
                // Keeps the CPU awake during playback with the screen off.
                mp.setWakeMode(service, PowerManager.PARTIAL_WAKE_LOCK)
                mp.setAudioStreamType(AudioManager.STREAM_MUSIC)
                mp.setOnPreparedListener(PrepareReadyListener(this, graj))
                mp.setOnCompletionListener(PrepareCompletionListener(this))
                mp.setOnErrorListener(PrepareErrorLogger)
                // Set before preparing, so the listeners and the state below already see the new
                // entry.
                player = mp
                playable = p
                metadane = metadaneDla(p)
                if (this === pierwszyMp) {
                    ustawMetadane(metadane)
                    // BUFFERING until the ready listener starts it when graj is set; otherwise
                    // PAUSED with the track loaded.
                    ustawStan(if (graj) PlaybackStateCompat.STATE_BUFFERING else PlaybackStateCompat.STATE_PAUSED)
                }
                mp.setDataSource(ścieżka)
                mp.prepare()
            } catch (e: Exception) {
                Logger.e(e, "[MediaPlayer] Nie da się przygotować: ${p.path}")
                // A failed entry leaves the wrapper empty, so a later actionPlay tries again from
                // scratch.
                zwolnij()
                // Only the first player's failure is shown as ERROR; a failed preload goes
                // unnoticed.
                if (this === pierwszyMp) ustawStan(PlaybackStateCompat.STATE_ERROR)
            }
        }

        /**
         * On an empty wrapper this only clears the fields.
         */
        fun zwolnij() {
            player?.release()
            player = null
            playable = null
            metadane = null
        }

        /** Takes over the prepared player of drugi, releasing its own. */
        fun przenieśDrugi(drugi: AggregateMediaPlayer) {
            // The old first player is released, even if it is still playing.
            player?.release()
            player = drugi.player
            playable = drugi.playable
            metadane = drugi.metadane
            // Cleared, so a later drugiMp.zwolnij or przygotuj cannot release the player now
            // playing.
            drugi.player = null
            drugi.playable = null
            drugi.metadane = null
            // Listeners are rebound to this wrapper so readiness and completion act on the first
            // player, with shouldPlay as it is at hand-over.
            player?.setOnPreparedListener(PrepareReadyListener(this, shouldPlay))
            player?.setOnCompletionListener(PrepareCompletionListener(this))
            // The preload got no effects (applyEffects skips drugiMp), so gain and effects are
            // applied here.
            applyVolumeGainAndGuard()
            applyEffects()
        }

        fun start() {
            player?.start()
            if (this === pierwszyMp) {
                // After a hand-over the session still shows the previous track, so the carried
                // metadata is published on start.
                if (metadata !== metadane) ustawMetadane(metadane)
                ustawStan(PlaybackStateCompat.STATE_PLAYING)
            }
        }

        /** The first player's state then reports the position it was moved to, once the player has taken the seek. */
        fun seekTo(ms: Int) {
            player?.seekTo(ms)
            if (this === pierwszyMp) tykacz.post { odświeżStan() }
        }

        /** Own volume times the track's replay gain; volGuardPref also leaves headroom for the EQ boost. */
        fun applyVolumeGainAndGuard() {
            // Replay gain in dB, 0 with no track or no gain.
            var dB = playable?.getGain(false) ?: 0f
            if (XenoAmp.volumeGuard) {
                // Highest equalizer band; bands at or below zero leave no headroom.
                val podbicie = getAudioEffectByUid("EQUA")?.let { eq -> (0 until eq.size).maxOfOrNull { eq[it] } } ?: 0f
                // Band values are divided by 100 to get dB, e.g. gain -3 with a top band of 600
                // gives -9 dB.
                dB -= podbicie.coerceAtLeast(0f) / 100f
            }
            // -9 dB is 0.355, times volume 48/64 gives 0.266. A positive gain is capped at full,
            // e.g. +6 dB at 64/64 gives 1. With brokenVol the own-volume factor is 1 and the
            // system stream sets the level.
            val g = (Math.pow(10.0, dB / 20.0).toFloat() * (if (XenoAmp.brokenVol) 1f else XenoAmp.xenoVolumeMemory / 64f)).coerceAtMost(1f)
            player?.setVolume(g, g)
        }

        /** Applies audioEffects on the audio session of the playing (first) player. */
        fun applyEffects() {
            // Nothing to attach to without a player.
            val sesjaAudio = player?.audioSessionId ?: return
            // drugiMp never gets effects, and neither does a player whose session is still -1.
            if (this !== pierwszyMp || sesjaAudio == -1) return
            try {
                // New effect objects only for a new audio session; the old ones are released
                // first.
                if (sesjaEfektów != sesjaAudio) {
                    androidEqualizer?.release()
                    wzmacniaczBasu?.release()
                    wirtualizer?.release()
                    androidEqualizer = if (XenoApiTesters.canUseEqualizer) Equalizer(0, sesjaAudio) else null
                    wzmacniaczBasu = if (XenoApiTesters.canUseBassBoost) BassBoost(0, sesjaAudio) else null
                    wirtualizer = if (XenoApiTesters.canUseVirtualizer) Virtualizer(0, sesjaAudio) else null
                    sesjaEfektów = sesjaAudio
                }
                getAudioEffectByUid("EQUA")?.let {
                    androidEqualizer?.enabled = it.isOn()
                    it.forEachIndexed(EqualizerBandApplier(this))
                    // ViPER gets the profile's own bands (EQUV), as many as its driver reports (flat where the profile has none)
                    if (XenoAmp.useViper) AdapterProfili.getItem(currentProfile ?: "")?.EQUV.let { viper ->
                        ViperUtils.viperSetEQBandValue(FloatArray(ViperUtils.eqFreqs.size) { b -> viper?.getOrNull(b)?.value ?: 0f }) }
                }
                getAudioEffectByUid("BASX")?.let {
                    wzmacniaczBasu?.enabled = it.isOn()
                    // The value is cut to a whole Short; strength is set only where the device
                    // supports it.
                    if (XenoApiTesters.bbStrengtSupported) wzmacniaczBasu?.setStrength(it[0].toInt().toShort())
                }
                getAudioEffectByUid("VIRT")?.let {
                    wirtualizer?.enabled = it.isOn()
                    if (XenoApiTesters.virtuStrengtSupported) wirtualizer?.setStrength(it[0].toInt().toShort())
                }
            } catch (e: Exception) {
                Logger.d("[MediaPlayer] Problem z efektami: ${e.message}")
            }
        }
    }

    /** Levenshtein distances of a search result from the wanted title, album and artist. */
    class Levys(val titleDist: Int, val albDist: Int, val artDist: Int)

    // Effect groups that apply a changed value at once
    private inner class Korektor(profil: List<DSPProfilePot>?)
        : GraphicEqualizer(0, XenoApiTesters.androidEqLoLevel, XenoApiTesters.androidEqHiLevel) {
        init {
            uid = "EQUA"
            applyProfile(profil)
        }

        /**
         * Every band change also redoes the gain, since the volume guard follows the highest band.
         */
        override fun set(s: Int, v: Float) {
            super.set(s, v)
            pierwszyMp.applyEffects()
            pierwszyMp.applyVolumeGainAndGuard()
        }
    }

    private inner class Pokrętła(nazwa: String, profil: List<DSPProfilePot>?) : PotentiometerGroup(0) {
        init {
            uid = nazwa
            applyProfile(profil)
        }

        /**
         * Only effects are redone here; these knobs do not enter the gain.
         */
        override fun set(s: Int, v: Float) {
            super.set(s, v)
            pierwszyMp.applyEffects()
        }
    }

    private fun metadaneDla(p: Playable<*>): MediaMetadataCompat {
        p.fullInit()
        // The rating is clamped to 0..5, as newStarRating returns null for values outside the star
        // range.
        return MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, p.path)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, p.title)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, p.artist)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, p.album)
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, p.duration.toLong())
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, "file://" + Pokazywacz.getIconPath(p.createXGQ().icon).path)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, p.getLyrics())
                .putRating(MediaMetadataCompat.METADATA_KEY_RATING, RatingCompat.newStarRating(RatingCompat.RATING_5_STARS, p.starRating.coerceIn(0f, 5f)))
                .build()
    }

    private fun ustawMetadane(m: MediaMetadataCompat?) {
        metadata = m
        sesja.setMetadata(m)
        // Without a system session service (JVM host) the controller never sees metadata, so post it here
        if (m != null && kontroler.metadata == null) EventBus.getDefault().post(m)
        // The widgets show the track's cover from .xenocover.png
        currentXGQ?.let { Pokazywacz.getBitmapOrDefaultCover(Pokazywacz.getIconPath(it.icon)) }?.let { b ->
            runCatching { FileOutputStream(File(Environment.getExternalStorageDirectory(), ".xenocover.png")).use { b.compress(Bitmap.CompressFormat.PNG, 90, it) } }
        }
        // Tells the widgets and the notification about the new track.
        odświeżNaZewnątrz()
    }

    /** State with position (a cue track's from its start, początek) and queue progress (plprog/plsize), refreshed every second while playing;
     *  the session broadcasts it on the main looper only (it is reached from the engine's thread too, hence synchronized). */
    @Synchronized private fun ustawStan(stan: Int) {
        // Only a change of state reaches the widgets and notification; position refreshes do not.
        val zmiana = stan != playbackState?.state
        val dodatki = Bundle()
        dodatki.putInt("pl.dranonia.xenoamp.plprog", XenoAmp.enginowa.cursor)
        dodatki.putInt("pl.dranonia.xenoamp.plsize", XenoAmp.enginowa.size)
        // Position counts from the cue track's start, e.g. player at 150000 with początek 120000
        // reports 30000; a position before the start reports 0.
        val s = PlaybackStateCompat.Builder()
                .setActions(AKCJE)
                .setState(stan, ((pierwszyMp.player?.currentPosition ?: 0) - pierwszyMp.początek).coerceAtLeast(0).toLong(), 1f)
                .setExtras(dodatki)
                .build()
        playbackState = s
        // The session is always updated from the main looper, whichever thread called.
        tykacz.post { sesja.setPlaybackState(s) }
        // The tick is re-armed only for PLAYING, so any other state stops the refreshes.
        tykacz.removeCallbacks(tik)
        if (stan == PlaybackStateCompat.STATE_PLAYING) tykacz.postDelayed(tik, 1000)
        if (zmiana) odświeżNaZewnątrz()
    }

    /** Reports the current state again (its new position); read and written under ustawStan's lock, so a state
     *  that the engine's thread writes meanwhile is not overwritten with the one read before it. */
    @Synchronized private fun odświeżStan() { playbackState?.let { ustawStan(it.state) } }

    // Widgets (TrackUpdateInfo) and the notification
    private fun odświeżNaZewnątrz() {
        val m = metadata
        val zmiana = Intent(XenoAmp.ACTION_TRACK_CHANGE).setPackage(packageName)
                .putExtra(XenoAmp.ACTION_TRACK_PLAYSTATE_STATE, playbackState?.state ?: PlaybackStateCompat.STATE_NONE)
        // Without a track the widgets keep their stored texts (they take a title key as all three texts)
        if (m != null) zmiana.putExtra(XenoAmp.ACTION_TRACK_CHANGE_TITLE, m.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
                .putExtra(XenoAmp.ACTION_TRACK_CHANGE_ARTIST, m.getString(MediaMetadataCompat.METADATA_KEY_ARTIST))
                .putExtra(XenoAmp.ACTION_TRACK_CHANGE_ALBUM, m.getString(MediaMetadataCompat.METADATA_KEY_ALBUM))
        // Limited to this app's package, so only its own widgets get it.
        sendBroadcast(zmiana)
        // Same id as startForeground, so this replaces the foreground notification rather than
        // adding one.
        NotificationManagerCompat.from(this).notify(ID_POWIADOMIENIA, powiadomienie())
    }

    private fun powiadomienie(): Notification {
        val m = metadata
        val gra = playbackState?.state == PlaybackStateCompat.STATE_PLAYING
        // Tapping the notification opens the main activity on WPSFragment.
        val otwórz = Intent(this, NewMainActivity::class.java)
                .setAction(XenoAmp.INTENT_ACTION_SHOW_FRAGMENT)
                .putExtra(XenoAmp.INTENT_EXTRA_FRAGMENT_NAME, "pl.dranonia.xenoamp.fragment.WPSFragment")
        // Previous, play/pause and next are added in that order, so the compact view's indices 0,
        // 1 and 2 show all three.
        return NotificationCompat.Builder(this, KANAŁ)
                .setSmallIcon(R.mipmap.ic_stat_notification)
                .setContentTitle(m?.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
                .setContentText(m?.getString(MediaMetadataCompat.METADATA_KEY_ARTIST))
                .setSubText(m?.getString(MediaMetadataCompat.METADATA_KEY_ALBUM))
                .setContentIntent(PendingIntent.getActivity(this, 0, otwórz, 0))
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .addAction(R.mipmap.ic_media_previous, null, komenda("pl.dranonia.xenoamp.previous"))
                .addAction(if (gra) R.mipmap.ic_media_pause else R.mipmap.ic_media_play, null, komenda("pl.dranonia.xenoamp.togglepause"))
                .addAction(R.mipmap.ic_media_next, null, komenda("pl.dranonia.xenoamp.next"))
                .setStyle(MediaStyle().setMediaSession(sesja.sessionToken).setShowActionsInCompactView(0, 1, 2))
                .build()
    }

    /**
     * All use request code 0, but their intents differ in action, so each button keeps its own
     * PendingIntent.
     */
    private fun komenda(akcja: String): PendingIntent =
            PendingIntent.getService(this, 0, Intent(this, XenoAmpService::class.java).setAction(akcja), 0)

    // The queue itself (ustawNowąListę ignores it): only move to the given entry
    fun onEvent(e: EventPodaniaOGraniePlaylisty) {
        task(engineCtx) {
            // The same queue object: only the cursor moves, and a negative startTrack changes
            // nothing.
            if (e.data === XenoAmp.enginowa) {
                if (e.startTrack >= 0) {
                    XenoAmp.enginowa.cursor = e.startTrack
                    zmieńPierwszyWrapper(XenoAmp.enginowa.current, e.shouldPlay)
                }
            } else
                XenoAmp.enginowa.ustawNowąListę(e.data, e.startTrack) {
                    task(engineCtx) { zmieńPierwszyWrapper(XenoAmp.enginowa.current, e.shouldPlay) }
                }
        }
    }

    // A changed queue (moved, sorted, shuffled) preloads its new next entry, after the cursor has followed the change;
    // a "continue" entry is left to its own preload, which appends its suggestions (else each append would fetch more)
    fun onEvent(e: EventZmianyWPlayliscie) {
        // Posted to the main looper first, then to the engine, so the preload runs after the
        // change has been handled.
        if (e.data === XenoAmp.enginowa) tykacz.post {
            // Preloads only with a player loaded and only when the next entry differs from the one
            // already in drugiMp.
            task(engineCtx) { if (XenoAmp.enginowa.current?.action != XenoEntry.TrackActions.CONT) XenoAmp.enginowa.dajNastępny().let { if (pierwszyMp.player != null && it !== drugiMp.playable) zmieńDrugiWrapper(it) } }
        }
    }

    /**
     * EventBus runs this on a background thread, so the save does not block the poster.
     */
    fun onEventBackgroundThread(e: EventPodaniaOZapisPlaylisty) = PlaylistSaveRunnable(e).run()

    // A rejected volume step goes straight to the music stream, with the system slider
    fun onEvent(e: BuggyVolumeEvent) {
        val am = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // The rejected step e.data is added to the stream's current level.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamVolume(AudioManager.STREAM_MUSIC) + e.data, AudioManager.FLAG_SHOW_UI)
    }

    fun onEventMainThread(e: EventPodaniaOBip) {
        // Tone volume 80 of 100; the 100 ms beep is released after 200 ms, once it has sounded.
        val ton = ToneGenerator(AudioManager.STREAM_MUSIC, 80)
        ton.startTone(ToneGenerator.TONE_PROP_BEEP, 100)
        tykacz.postDelayed({ ton.release() }, 200)
    }

    fun onEventMainThread(e: EventDodaniaProfiluDsp) {
        // The new profile is stored, made current (rebuilding audioEffects), then announced.
        AdapterProfili.add(e.data, e.dajTablicę())
        currentProfile = e.data
        EventBus.getDefault().post(EventZmianyProfiluDsp(e.data))
    }

    /**
     * Routes media buttons and system controllers to the same action methods the binder and
     * intents use.
     */
    private inner class SesjaCallback : MediaSessionCompat.Callback() {
        override fun onPlay() = actionPlay()
        override fun onPause() = actionPause()
        override fun onStop() = actionStop()
        override fun onSkipToNext() = actionNext()
        override fun onSkipToPrevious() = actionPrev()
        /**
         * The session's Long position is narrowed to the Int that actionSeek takes.
         */
        override fun onSeekTo(pos: Long) = actionSeek(pos.toInt())

        // A browsed entry (XenoBrowserService's media id is its path) plays in its folder, from that entry
        override fun onPlayFromMediaId(mediaId: String?, extras: Bundle?) {
            // startTrack -1 is passed with a new Playlist, so onEvent hands it to ustawNowąListę
            // rather than moving the cursor.
            task(engineCtx) { EventBus.getDefault().post(EventPodaniaOGraniePlaylisty(Playlist(Uri.Builder().path(mediaId).build()), true, -1)) }
        }

        override fun onPlayFromSearch(query: String?, extras: Bundle?) {
            // Missing extras count as empty, which falls through to the song search with the bare
            // query.
            val x = extras ?: Bundle()
            when (x.getString(MediaStore.EXTRA_MEDIA_FOCUS)) {
                MediaStore.Audio.Albums.ENTRY_CONTENT_TYPE -> grajNajbliższe(FSXeno.FSDIR_SEARCH_ALBUM, x.getString(MediaStore.EXTRA_MEDIA_ALBUM), AlbumSearchTitle)
                MediaStore.Audio.Artists.ENTRY_CONTENT_TYPE -> grajNajbliższe(FSXeno.FSDIR_SEARCH_ARTIST, x.getString(MediaStore.EXTRA_MEDIA_ARTIST), ArtistSearchTitle)
                MediaStore.Audio.Genres.ENTRY_CONTENT_TYPE -> grajNajbliższe(FSXeno.FSDIR_SEARCH_GENRE, x.getString(MediaStore.EXTRA_MEDIA_GENRE), GenreSearchTitle)
                MediaStore.Audio.Playlists.ENTRY_CONTENT_TYPE -> grajNajbliższe(FSXeno.FSDIR_SEARCH_PLAYLIST, x.getString(MediaStore.EXTRA_MEDIA_PLAYLIST), PlaylistSearchTitle)
                else -> async {
                    // The title falls back to the spoken query, then to an empty text; album and
                    // artist default to empty.
                    searchPlaySong(x.getString(MediaStore.EXTRA_MEDIA_TITLE) ?: query ?: "",
                            x.getString(MediaStore.EXTRA_MEDIA_ALBUM) ?: "", x.getString(MediaStore.EXTRA_MEDIA_ARTIST) ?: "")
                }
            }
        }

        // Plays the search result closest (Levenshtein) to the wanted name
        private fun grajNajbliższe(katalog: String, nazwa: String?, tytuł: (XenoEntry) -> String) {
            // A search with no name for its focus plays nothing.
            val szukane = nazwa ?: return
            task(engineCtx) {
                // E.g. for "Abbey Road" a result titled "Abbey Road" (distance 0) wins over "Abbey
                // Road (Remastered)" (distance 13). No results play nothing.
                Entry("$katalog?$szukane").newListFiles().list.minByOrNull { XenoUtility.getLevenshteinDistance(tytuł(it), szukane) }?.let {
                    EventBus.getDefault().post(EventPodaniaOGraniePlaylisty(Playlist(it), true, 0))
                }
            }
        }
    }

    companion object {
        private const val KANAŁ = "media_playback_channel"
        /**
         * Shared by startForeground and notify, so each update replaces the one foreground
         * notification.
         */
        private const val ID_POWIADOMIENIA = 1
        /**
         * The actions advertised in every state; controllers offer only these, so search and
         * media-id playback must be listed for SesjaCallback to receive them.
         */
        private const val AKCJE = PlaybackStateCompat.ACTION_PLAY or PlaybackStateCompat.ACTION_PAUSE or
                PlaybackStateCompat.ACTION_PLAY_PAUSE or PlaybackStateCompat.ACTION_STOP or
                PlaybackStateCompat.ACTION_SKIP_TO_NEXT or PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS or
                PlaybackStateCompat.ACTION_SEEK_TO or PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH or
                PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID
    }
}
