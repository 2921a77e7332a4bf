/*
 * Drives a UPnP AVTransport renderer through the Cling control point that XenoUpnpService holds.
 * The object keeps one shared target service, and every callback it builds reads that service when
 * the callback is created, so ustawSerwis or listowanie must run first. listowanie picks the
 * service and prepares a playlist in the background. The query callbacks write the renderer's
 * replies into the shared fields stan, plSize, plProg and elapsedTime, which callers then read.
 * The command builders return callbacks that the caller passes to the control point's execute.
 */
package pl.dranonia.mediaplayer.Cling

import com.orhanobut.logger.Logger
import nl.komponents.kovenant.Deferred
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred
import nl.komponents.kovenant.task
import org.fourthline.cling.controlpoint.ActionCallback
import org.fourthline.cling.model.ModelUtil
import org.fourthline.cling.model.action.ActionInvocation
import org.fourthline.cling.model.message.UpnpResponse
import org.fourthline.cling.model.meta.RemoteService
import org.fourthline.cling.model.meta.Service
import org.fourthline.cling.support.avtransport.callback.GetCurrentTransportActions
import org.fourthline.cling.support.avtransport.callback.GetDeviceCapabilities
import org.fourthline.cling.support.avtransport.callback.GetMediaInfo
import org.fourthline.cling.support.avtransport.callback.GetPositionInfo
import org.fourthline.cling.support.avtransport.callback.GetTransportInfo
import org.fourthline.cling.support.avtransport.callback.Pause
import org.fourthline.cling.support.avtransport.callback.Play
import org.fourthline.cling.support.avtransport.callback.Seek
import org.fourthline.cling.support.avtransport.callback.SetAVTransportURI
import org.fourthline.cling.support.avtransport.callback.Stop
import org.fourthline.cling.support.model.DeviceCapabilities
import org.fourthline.cling.support.model.MediaInfo
import org.fourthline.cling.support.model.PositionInfo
import org.fourthline.cling.support.model.SeekMode
import org.fourthline.cling.support.model.TransportAction
import org.fourthline.cling.support.model.TransportInfo
import org.fourthline.cling.support.model.TransportState
import org.fourthline.cling.support.model.TransportStatus
import pl.dranonia.xenoamp.structures.Playlist
import pl.dranonia.xenoamp.structures.PlaylistFiled
import pl.dranonia.xenoamp.xenoservice.XenoUpnpService
import java.io.IOException

object ClingMediaPlayer {
    /**
     * Set only by transportInfo: 0 no media, 1 stopped, 2 paused, 3 playing, 6 transitioning, 7
     * error status. It keeps its last value when a reply matches none of these.
     */
    var stan = 0
    /**
     * Filled by positionInfo from the reply's absCount, or 0 when the reply or field is null.
     * plProg at 41 works the same way from relCount.
     */
    var plSize = 0
    var plProg = 0
    /**
     * Whole seconds elapsed in the current track, taken from trackElapsedSeconds by positionInfo,
     * or 0 when missing.
     */
    var elapsedTime: Long = 0
    /**
     * Read whenever a callback is constructed, so changing it affects only callbacks built
     * afterwards.
     */
    var service: RemoteService? = null
    /**
     * Name under which przygotujListeDlaUPnp saves the playlist it rebuilds.
     */
    var UPNPLISTNAME = "__UPNP__"
    // Where renderers fetch that list: XenoStreaming's /upnp.m3u8 on this device (a setting)
    var UPNPLISTURL = "http://192.168.1.249:41075/upnp.m3u8"

    fun ustawSerwis(remoteService: RemoteService?) {
        service = remoteService
    }

    fun listowanie(wzór: PlaylistFiled) {
        //------------Wyselekcjonuj serwis AVTRansport------------------
        for (remoteDevice in XenoUpnpService.remoteDevices)
            for (serwis in remoteDevice.services) {
                // diwajs and sereslal exist only to be logged for each device and service pair.
                val diwajs = remoteDevice.details.friendlyName
                val sereslal = serwis.serviceType.type
                Logger.d("Diwajs:$diwajs, serwis: $sereslal")
                // Each matching service overwrites service and starts its own background task.
                // After the loop, service holds the last AVTransport found. If nothing matches,
                // service keeps its earlier value and no task runs.
                if (serwis.serviceType.type == "AVTransport") {
                    service = serwis
                    // A successful task is ignored, and a failed one is only logged. Nothing is
                    // returned, so the caller cannot tell when the list is ready.
                    task {przygotujListeDlaUPnp(wzór)}.success{  }.fail { e -> Logger.e(e, "Nie udało się przygotować listy UPnP") }
                }
            }
         //------------Wyselekcjonuj serwis AVTRansport------------------
    }

    fun przygotujListeDlaUPnp(wzór: PlaylistFiled) {
        //------------Utwórz listę upnp.m3u8------------------------------------------------
        val upnp = Playlist(UPNPLISTNAME)
        // Clearing before addAll replaces the entries rather than appending them, so the saved
        // list always mirrors wzór.
        upnp.clear()
        upnp.addAll(wzór)
        upnp.requestSave()
        //------------Utwórz listę upnp.m3u8------------------------------------------------
        XenoUpnpService.service?.controlPoint?.execute(setUri(upnp.get(0).path, ""))
    }

    fun wyślijListęDoRenderera() {
        //------------Wyslij playliste do Renderera-------------------------
        val playlistHTTPAddress = UPNPLISTURL
        // Unlike przygotujListeDlaUPnp, this points the renderer at the whole playlist URL and
        // tags it with the metadata string "Playlist".
        XenoUpnpService.service?.controlPoint?.execute(setUri(playlistHTTPAddress, "Playlist"))
        //------------Wyslij playliste do Renderera-------------------------
    }

    fun dajStan(): Int {
        // The control point runs the callback asynchronously. The value returned therefore comes
        // from the last reply already received, and this request updates stan later.
        XenoUpnpService.service?.controlPoint?.execute(transportInfo)
        return stan
    }

    /**
     * A promise-based form of setUri. It resolves with the invocation, or rejects with an
     * IOException that carries Cling's default failure message. If the control point is
     * unavailable, nothing is executed and the promise stays pending.
     */
    fun setUriPromise(uri: String, metadata: String): Promise<Any?, Exception> {
        val deferred: Deferred<Any?, Exception> = deferred<Any?, Exception>()
        XenoUpnpService.service?.controlPoint?.execute(object : SetAVTransportURI(service, uri, metadata) {
            override fun success(invocation: ActionInvocation<out Service<*, *>>?) {
                Logger.d("Gotowe.")
                deferred.resolve(invocation)
            }

            override fun failure(invo: ActionInvocation<out Service<*, *>>?, resp: UpnpResponse?, error: String?) {
                val s = createDefaultFailureMessage(invo, resp)
                deferred.reject(IOException(s))
            }
        })
        return deferred.promise
    }


    /**
     * Fire-and-forget form: success and failure are only logged, so callers that need the outcome
     * should use setUriPromise.
     */
    fun setUri(uri: String, metadata: String): ActionCallback {
        return object : SetAVTransportURI(service, uri, metadata) {
            override fun success(invocation: ActionInvocation<out Service<*, *>>?) {
                Logger.d("Gotowe.")
            }

            override fun failure(invo: ActionInvocation<out Service<*, *>>?, resp: UpnpResponse?, error: String?) {
                Logger.e("%s", createDefaultFailureMessage(invo, resp))
            }
        }
    }

    fun getDeviceCapabilities(): ActionCallback {
        return object : GetDeviceCapabilities(service) {
            /**
             * The reported capabilities are ignored.
             */
            override fun received(invo: ActionInvocation<out Service<*, *>>?, capa: DeviceCapabilities?) {}
            override fun failure(invo: ActionInvocation<out Service<*, *>>?, resp: UpnpResponse?, error: String?) {
                createDefaultFailureMessage(invo, resp)
            }
        }
    }

    fun getMediaInfo(): ActionCallback {
        // A new callback is built on every call, bound to the service current at that moment.
        return object : GetMediaInfo(service) {
            override fun received(invo: ActionInvocation<out Service<*, *>>?, mi: MediaInfo?) {
                val cu = mi?.currentURI
                val md = mi?.currentURIMetaData
                val md2 = mi?.mediaDuration
                val md3 = mi?.numberOfTracks
            }

            override fun failure(invo: ActionInvocation<out Service<*, *>>?, resp: UpnpResponse?, error: String?) {
                createDefaultFailureMessage(invo, resp)
            }
        }
    }

    val positionInfo: ActionCallback
        get() = object : GetPositionInfo(service) {
            override fun received(invo: ActionInvocation<out Service<*, *>>?, pi: PositionInfo?) {
                plSize = pi?.absCount?:0
                val absTeim = pi?.absTime
                val elapsedPer = pi?.elapsedPercent
                plProg = pi?.relCount?:0
                val relTime = pi?.relTime
                val duration = pi?.trackDuration
                val tdSec = pi?.trackDurationSeconds
                elapsedTime = pi?.trackElapsedSeconds?:0
                val lepiej = pi?.trackMetaData
                val remSec = pi?.trackRemainingSeconds
                val uri = pi?.trackURI
            }

            override fun failure(invo: ActionInvocation<out Service<*, *>>?, resp: UpnpResponse?, error: String?) {
                createDefaultFailureMessage(invo, resp)
            }
        }
    val transportInfo: ActionCallback
        get() = object : GetTransportInfo(service) {
            override fun received(invo: ActionInvocation<out Service<*, *>>?, ti: TransportInfo?) {
                val cs = ti?.currentSpeed
                // The status check runs first, and the state check below can overwrite it.
                // Example: ERROR_OCCURRED with STOPPED ends with stan=1. The value 7 survives only
                // when the state is none of the five listed.
                when (ti?.currentTransportStatus) {
                    TransportStatus.ERROR_OCCURRED -> stan = 7
                    else -> {
                    }
                }
                when (ti?.currentTransportState) {
                    TransportState.NO_MEDIA_PRESENT -> stan = 0
                    TransportState.STOPPED -> stan = 1
                    TransportState.PAUSED_PLAYBACK -> stan = 2
                    TransportState.PLAYING -> stan = 3
                    TransportState.TRANSITIONING -> stan = 6
                    else -> {}
                }
            }

            override fun failure(invo: ActionInvocation<out Service<*, *>>?, resp: UpnpResponse?, error: String?) {
                createDefaultFailureMessage(invo, resp)
            }
        }
    val transportActions: ActionCallback
        get() = object : GetCurrentTransportActions(service) {
            override fun received(invo: ActionInvocation<out Service<*, *>>?, actions: Array<TransportAction>?) {}
            override fun failure(invo: ActionInvocation<out Service<*, *>>?, resp: UpnpResponse?, error: String?) {
                createDefaultFailureMessage(invo, resp)
            }
        }

    fun pause(): ActionCallback {
        return object : Pause(service) {
            override fun failure(invo: ActionInvocation<out Service<*, *>>?, resp: UpnpResponse?, error: String?) {
                createDefaultFailureMessage(invo, resp)
            }
        }
    }

    /**
     * target is divided by 1000 with integer truncation and sent as a clock-style time, e.g.
     * 90500 becomes "00:01:30".
     */
    fun seek(target: Int): ActionCallback {
        // Kotlin division truncates toward zero, so a negative target like -500 also becomes 0
        // seconds.
        return object : Seek(service, SeekMode.ABS_TIME, ModelUtil.toTimeString((target / 1000).toLong())) {
            override fun failure(invo: ActionInvocation<out Service<*, *>>?, resp: UpnpResponse?, error: String?) {
                createDefaultFailureMessage(invo, resp)
            }
        }
    }

    fun trackSelect(target: Int): ActionCallback {
        // Sends the track count as a plain decimal string, for example target 3 is sent as "3" in
        // ABS_COUNT mode.
        return object : Seek(service, SeekMode.ABS_COUNT, target.toString()) {
            override fun failure(invo: ActionInvocation<out Service<*, *>>?, resp: UpnpResponse?, error: String?) {
                createDefaultFailureMessage(invo, resp)
            }
        }
    }

    fun stop(): ActionCallback {
        // Stop, play and pause send no arguments beyond the service. Each one rebuilds the failure
        // message on error.
        return object : Stop(service) {
            override fun failure(invo: ActionInvocation<out Service<*, *>>?, resp: UpnpResponse?, error: String?) {
                createDefaultFailureMessage(invo, resp)
            }
        }
    }

    fun play(): ActionCallback {
        return object : Play(service) {
            override fun failure(invo: ActionInvocation<out Service<*, *>>?, resp: UpnpResponse?, error: String?) {
                createDefaultFailureMessage(invo, resp)
            }
        }
    }
}
