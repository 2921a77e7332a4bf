/*
 * Browses UPnP ContentDirectory servers through Cling. getDir() splits a path into device UID and
 * object id, finds the device, and calls dodajClingi(), which sends asynchronous Browse actions.
 * Paging continues by recursion from the success callback. getDir() blocks on a CountDownLatch of
 * one until listing ends, fails or cannot start. Containers become directory entries whose paths
 * come back through entry() and getDir(), and MusicTrack items become playables.
 */
package pl.dranonia.io

import com.orhanobut.logger.Logger
import java.util.concurrent.CountDownLatch
import org.fourthline.cling.controlpoint.ActionCallback
import org.fourthline.cling.model.action.ActionInvocation
import org.fourthline.cling.model.message.UpnpResponse
import org.fourthline.cling.model.meta.RemoteService
import org.fourthline.cling.model.meta.Service
import org.fourthline.cling.support.contentdirectory.DIDLParser
import org.fourthline.cling.support.model.item.MusicTrack
import org.fourthline.cling.model.types.UnsignedIntegerFourBytes
import pl.dranonia.xenoamp.structures.EnterableContainerClingDirectory
import pl.dranonia.xenoamp.structures.EnterableContainerClingServer
import pl.dranonia.xenoamp.structures.PlayableCling
import pl.dranonia.xenoamp.structures.PlaylistFiled
import pl.dranonia.xenoamp.structures.XenoEntry
import pl.dranonia.xenoamp.xenoservice.XenoUpnpService

class FSupnp : FSComponent() {
    companion object {
        /**
         * Paths have the form root + device UID + "/" + object id + "/", and a path that does not
         * end with "/" is treated as a track.
         */
        var FSDIR_UPNP_ROOT = "upnp:/"
    }

    @Override
    override fun services(ścieżka: XenoFile): Boolean {
        return ścieżka.isIn(FSDIR_UPNP_ROOT)
    }

    override fun entry(ście: XenoFile): XenoEntry {
        // Object id 0 is the root container of a ContentDirectory, so a path ending in it stands
        // for the whole server.
        if (ście.path.endsWith("/0/")) {//jestem INNY, jestem serwerem
            return EnterableContainerClingServer(ście)
        } else if (ście.path.endsWith("/")) {//nie jestem INNY, nie jestem serwerem, jestem katalogiem
            return EnterableContainerClingDirectory(ście)
        } else {
            return PlayableCling(ście)
        }


    }

    override fun getDir(directory: XenoFile, filter: XenoFileFilter?): FSDirResult {
        val playlistaCL = PlaylistFiled(directory)

        // Example: "upnp:/abc/0/" gives tymczUID "abc/0/", UID "abc", powtórka 4 and object id
        // substring(4, 5) = "0". The path needs a "/" after the UID and a trailing "/", otherwise
        // substring throws.
        var tymczUID = directory.path.substring(FSDIR_UPNP_ROOT.length)
        val tymczUID1 = tymczUID.substring(0, tymczUID.indexOf("/"))
        val powtórka = tymczUID1.length + 1
        val tymczUID2 = tymczUID.substring(powtórka, tymczUID.length - 1)
        //szuka serwera do którego się podłączyć


        val latch = CountDownLatch(1)
        XenoUpnpService.getDeviceByUID(tymczUID1)?.let {
            for (t in it.services) {
                if (t.serviceType.getType().equals("ContentDirectory")) {


                    // Starts at index 0 with pages of 200. The call returns at once, and later
                    // pages are requested from the callback thread.
                    dodajClingi( latch,  playlistaCL, t, tymczUID2, tymczUID1, 0, 200)


                    try {
                        // Blocks the caller until listing ends. If interrupted, the list is
                        // returned with whatever has arrived so far.
                        latch.await()
                        Logger.d("Koniec zapadki")
                    } catch (e: InterruptedException) {
                        Logger.e(e, "Problem z zapadką UPnP")
                    }


                    // Only the first ContentDirectory service is browsed. With no device or no
                    // such service, nothing waits and an empty list is returned.
                    break
                }
            }
        }


        return FSDirResult(playlistaCL, false)
    }



    /**
     * Sends one Browse request for the children of object nołd from index odkąd, asking for ile
     * entries. On success it appends entries to zwrotka and requests the next page using the same
     * latch.
     */
    internal fun dodajClingi(latch:CountDownLatch, zwrotka: PlaylistFiled, service: RemoteService, nołd: String, urządzenie: String, odkąd: Int, ile: Int) {
        if (service.serviceType.getType().equals("ContentDirectory")) {// musimy sie upewnic, ze to jest serwis
            val myAction = ActionInvocation(service.getAction("Browse"))
            //zapełnianie akcji
            myAction.setInput("ObjectID", nołd)
            myAction.setInput("BrowseFlag", "BrowseDirectChildren")
            myAction.setInput("Filter", "*")
            myAction.setInput("StartingIndex", UnsignedIntegerFourBytes(odkąd.toLong()))
            myAction.setInput("RequestedCount", UnsignedIntegerFourBytes(ile.toLong()))
            myAction.setInput("SortCriteria", null)

            //wykonanie akcji przez servicesy
            if (XenoUpnpService.service?.controlPoint == null) {
                latch.countDown()
            }
            XenoUpnpService.service?.let {
                it.controlPoint?.let {
                    it.execute(object : ActionCallback(myAction) {

                        override fun success(invocation: ActionInvocation<out Service<*, *>>) {
                            try {
                                // Items that are not MusicTrack are not added, but every returned
                                // object counts for paging.
                                val droga = DIDLParser().parse(invocation.getOutput("Result").toString())
                                Logger.d("Kontenerów:" + droga.containers.size)
                                for (`object` in droga.containers) {
                                    // The trailing "/" makes entry() treat the container as a
                                    // directory, or as a server when its id is 0.
                                    var xFile = XenoFile(FSDIR_UPNP_ROOT + urządzenie + "/" + `object`.id + "/")
                                    var enterableCont = EnterableContainerClingDirectory(xFile, `object`.title)
                                    zwrotka.add(enterableCont)
                                }
                                Logger.d("Itemów:" + droga.items.size)
                                for (`object` in droga.items) {
                                    if (`object` is MusicTrack) {
                                        // Tracks are built from the device UID and the parsed
                                        // item.
                                        zwrotka.add(PlayableCling(urządzenie, `object`))
                                    }
                                }
                                val naOferma = droga.containers.size + droga.items.size
                                Logger.d("Dostałem nowych:" + naOferma)
                                // Paging stops on an empty page or one larger than requested.
                                // Otherwise the next request starts after the returned entries: start
                                // 0 with 200 returned asks next from 200.
                                if (naOferma > ile || naOferma == 0) {
                                    latch.countDown()
                                } else {
                                    Logger.d("Pobieram dalej")
                                    // Each further page is a new asynchronous action started
                                    // inside this callback, reusing the same list and latch.
                                    dodajClingi(latch, zwrotka, service, nołd, urządzenie, odkąd + naOferma, ile)
                                }
                            } catch (e: Exception) {
                                Logger.e(e, "Problem z listowaniem UPnP")
                                latch.countDown()
                            }

                        }

                        // A failed page ends the listing, and entries from earlier pages stay in
                        // the list.
                        override fun failure(invocation: ActionInvocation<out Service<*, *>>?, operation: UpnpResponse?, defaultMsg: String?) {
                            latch.countDown()
                        }
                    })
                }
            }
        }
    }
}
