/*
 * Wraps either a Fanburst user or a Fanburst directory path as an enterable container. fl and sl
 * start from the path, and obtainModel loads the user only when the path is inside the user
 * directory. setLinesFromModel then overwrites those lines, so it should run after the model is
 * loaded. createXGQ uses the same path check to choose between artist and container artwork. The
 * menu hooks hide two entries and absorb the follow action.
 */
package pl.dranonia.xenoamp.structures

import android.content.Context
import android.view.Menu
import pl.dranonia.clients.fanburst.FanburstClient
import pl.dranonia.clients.fanburst.FanburstUser
import pl.dranonia.io.FSFanburst
import pl.dranonia.io.XenoFile
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.XenoAmp
import pl.dranonia.xenoamp.covers.KwerendaGraficzna

class EnterableContainerFanburst : XenoContainer<FanburstUser> {
	/**
	 * Property initialisers run after the superclass constructor, so path and name are already set
	 * here.
	 */
	override var fl: String = ustawDomyślnąFirst()
	override var sl: String = ustawDomyślnąSecibd()
	override var model: FanburstUser? = null
	override var desc = ""
	override var tl: String = "Fanburst"
	/**
	 * The icon source is built from the current model's avatar_url.
	 */
	private val iconUrl: XenoFile by LateinitNonplayableModel(this) { user: FanburstUser? -> XenoFile(user?.avatar_url ?: "") }

	constructor(s: XenoFile) : super(s)
	/**
	 * The user id goes after a question mark, so a user with id 42 gets FSDIR_FANBURST_USER +
	 * "?42".
	 */
	constructor(pl: FanburstUser) : this(XenoFile(FSFanburst.FSDIR_FANBURST_USER + "?" + pl.id)){
		this.model = pl
	}

	override fun createXGQ(): KwerendaGraficzna {
		return if (isIn(FSFanburst.FSDIR_FANBURST_USER))
			KwerendaGraficzna.forArtist(fl, "", iconUrl)
		else KwerendaGraficzna.forContainer(this, iconUrl, "icon!submenu", false)
	}

	override fun menuCorrector(menu: Menu) {
		super.menuCorrector(menu)
		menu.removeItem(R.id.playlistCache)
		menu.removeItem(R.id.syncIntoDB)
	}

	override fun obróbMenu(parentList: PlaylistFiled, cx: Context, itemid: Int): Boolean {
		// Returning true marks the follow item as handled without doing anything, so the
		// superclass handler never sees it.
		if (itemid == R.id.menuItemFollow){
			return true
		} else return super.obróbMenu(parentList, cx, itemid)
	}

	override fun obtainModel() {
		if (isIn(FSFanburst.FSDIR_FANBURST_USER)){
			model = FanburstClient.getUser(justQuery)
		}
	}

	override fun setLinesFromModel() {
		if (isIn(FSFanburst.FSDIR_FANBURST_USER)) {
			model?.let {
				fl = it.name
			}
			// sl is replaced even when model is null, while fl then keeps its default.
			sl = XenoAmp.s(R.string.spotAlbums)
		} else {
			fl = "? Fanburst ?"
		}
	}

	fun ustawDomyślnąFirst(): String{
		return when {
			// Matching ignores case, unlike the exact path matching in the Google container.
			path.equals(FSFanburst.FSDIR_FANBURST_ROOT, true) -> XenoAmp.context.getString(R.string.plFanburstRoot)
			path.equals(FSFanburst.FSDIR_FANBURST_TRENDING, true) -> XenoAmp.context.getString(R.string.plFanburstTrending)
			else -> name
		}
	}

	fun ustawDomyślnąSecibd(): String{
		return when {
			path.equals(FSFanburst.FSDIR_FANBURST_ROOT, true) -> XenoAmp.context.getString(R.string.plFanburstRootDesc)
			else -> ""
		}
	}
}
