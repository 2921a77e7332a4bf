/*
 * Configures the drawer's ViewPager with a fragment adapter, a cube-out page transition and a
 * page-change listener. It then selects the page that PlaylistIndex.find returns for the path
 * strona and records that path as PlaylistIndex.activePath.
 */
package pl.dranonia.xenoamp

import android.support.v4.view.ViewPager

import com.orhanobut.logger.Logger

import pl.dranonia.animation.CubeOutTransformer
import pl.dranonia.io.XenoFile
import pl.dranonia.xenoamp.adapter.AdapterIndeksuDlaFragmentowSzuflady
import pl.dranonia.xenoamp.adapter.PlaylistIndex

class PagerSetup(val activity: NewMainActivity, val strona: String) : (ViewPager) -> Unit
{
	override fun invoke(pager: ViewPager)
	{
		val mng = activity.supportFragmentManager
		pager.adapter = AdapterIndeksuDlaFragmentowSzuflady(mng)
		pager.setPageTransformer(false, CubeOutTransformer())
		pager.addOnPageChangeListener(NewMainActivityPageChangeListener(this))
		try
		{
			// activePath is set only after currentItem is assigned. An IllegalStateException or
			// NullPointerException is logged and leaves activePath unchanged.
			val activePathStr = XenoFile(strona)
			val ile = PlaylistIndex.find(activePathStr)
			pager.currentItem = ile
			PlaylistIndex.activePath = activePathStr
		}
		catch(e1: IllegalStateException)
		{
			Logger.d("Zonk w newPlaylistFragment - : Fragement no longer exists for key", e1)
		}
		catch(e2: NullPointerException)
		{
			Logger.d("Problem we fragment menad\u017cerze prz set adapter dla NewPlaylistFragment")
		}

	}
}
