/*
 * Represents a track on a UPnP media server as a playable item, addressed by a path made of the
 * UPnP root, the device UID and the object ID. The secondary constructor builds that path from a
 * MusicTrack already at hand. Otherwise obtainModel parses the path and asks the device's
 * ContentDirectory for the track's metadata, blocking until a reply or a failure arrives.
 * convertForeignToRealm then copies album, first artist, title, duration and genres into the
 * library fields, and the media URL and album-art path are read lazily from the same model.
 */
package pl.dranonia.xenoamp.structures

import android.view.Menu
import com.orhanobut.logger.Logger
import io.realm.RealmList
import java.io.FileNotFoundException
import java.util.concurrent.CountDownLatch
import org.fourthline.cling.model.ModelUtil
import org.fourthline.cling.model.action.ActionInvocation
import org.fourthline.cling.model.message.UpnpResponse
import org.fourthline.cling.support.contentdirectory.callback.Browse
import org.fourthline.cling.support.model.BrowseFlag
import org.fourthline.cling.support.model.DIDLContent
import org.fourthline.cling.support.model.DIDLObject
import org.fourthline.cling.support.model.item.AudioItem
import org.fourthline.cling.support.model.item.Item
import org.fourthline.cling.support.model.item.MusicTrack
import pl.dranonia.io.FSupnp
import pl.dranonia.io.XenoFile
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.database.RGenre
import pl.dranonia.xenoamp.covers.KwerendaGraficzna
import pl.dranonia.xenoamp.xenoservice.XenoUpnpService

class PlayableCling (p : XenoFile) : Playable<MusicTrack>(p){
	/**
	 * Example: uid "abc" and track id "12" give the root followed by "abc/12", which obtainModel
	 * splits back into its two parts.
	 */
	constructor(uid:String, m: MusicTrack) : this (XenoFile(FSupnp.FSDIR_UPNP_ROOT+uid+"/"+m.id)) {
		model = m
	}

	override var model: MusicTrack? = null

	override fun convertForeignToRealm() {
		createEmptyRealm(this)

		model?.let {
			album = it.album?:""
			sAlbum = it.album?:""
			// The first artist's name fills the artist, album artist and their s-prefixed copies
			// alike.
			artist = it.firstArtist.name?:""
			sArtist = it.firstArtist.name?:""
			albumArtist = it.firstArtist.name?:""
			sAlbumArtist = it.firstArtist.name?:""
			title = it.title?:""
			sTitle = it.title?:""
			// UPnP gives the duration as H:MM:SS(.F); whole seconds are kept.
			duration = (ModelUtil.fromTimeString(it.firstResource.duration) * 1000).toInt()
			// Any exception while building genres is swallowed, so the fields set above still
			// stand.
			try { genres = RealmList(*it.genres.map { g -> RGenre(g) }.toTypedArray()) } catch (e:Exception) { /*ignore*/ }
		}
	}

	/**
	 * Splits the path into device UID and object ID; everything after the first slash is the
	 * object ID.
	 */
	override fun obtainModel() {
		val path = path

		// path layout: <upnp root><device uid>/<object id>
		val skrot = path.substring(FSupnp.FSDIR_UPNP_ROOT.length)
		// If the remainder holds no slash, indexOf gives -1 and the substring call below throws.
		val indeksSlasha = skrot.indexOf("/")
		val deviceUid = skrot.substring(0, indeksSlasha)
		val objectId = skrot.substring(deviceUid.length + 1)

		val urządzenie = XenoUpnpService.getDeviceByUID(deviceUid) ?: throw Exception("UPnP not found")


		// A count of one: the first reply or failure from any ContentDirectory service releases
		// the wait.
		val latch = CountDownLatch(1)

		var result:Item? = null

		urządzenie.services.filter { it.serviceType.type == "ContentDirectory" }.forEach {
			XenoUpnpService.service?.controlPoint?.execute(object : Browse(it, objectId, BrowseFlag.METADATA) {
				override fun updateStatus(status: Status) {
				}

				override fun received(invocation: ActionInvocation<*>, dh: DIDLContent) {
					// Keeps only the first audio item in the reply; if there is none, result
					// stays null.
					result = dh.items.filterIsInstance<AudioItem>().firstOrNull()
					latch.countDown()
				}

				override fun failure(invocation: ActionInvocation<*>, operation: UpnpResponse, defaultMsg: String) {
					Logger.d("error:" + defaultMsg)
					latch.countDown()
				}
			})
		}
		try {
			// Blocks the calling thread until a Browse callback counts down; an interrupt ends the
			// wait early and leaves result as it stands.
			latch.await()
			Logger.d("Koniec zapadki")
		} catch (e: InterruptedException) {
		}
		// No audio item, or one that is not a MusicTrack, ends in FileNotFoundException.
		model = (result as? MusicTrack?) ?: throw FileNotFoundException("UPnP track not found")
	}

	/**
	 * Taken from the model on first use; a missing resource gives an empty string.
	 */
	private val mediaUrl: String by LateinitPlayableModel(this, { it?.firstResource?.value?:"" })

	override val mediaPath: String
		get() = mediaUrl

	private val iconPath: XenoFile by LateinitPlayableModel(this, {
		XenoFile(it?.getFirstPropertyValue(DIDLObject.Property.UPNP.ALBUM_ART_URI::class.java).toString())
	})

	override fun createXGQ(): KwerendaGraficzna {
		val x = KwerendaGraficzna.forPlayable(this, iconPath, permanent = true, tagowalne = false, browsowalne = true)
		return x
	}

	override fun dajTypBazy(): XenoEntry.StorageType = XenoEntry.StorageType.MAIN

	override fun menuCorrector(menu: Menu) {
		super.menuCorrector(menu)
		menu.removeItem(R.id.showInFolder)
		menu.removeItem(R.id.trackTagEdit)
	}

	override fun description()=""
}
