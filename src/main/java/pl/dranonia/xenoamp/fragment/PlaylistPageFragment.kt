/*
 * Shows the playlist of one directory in a list. It starts an asynchronous build of a
 * PlaylistFiled for ścieżka with the chosen sort and shows a progress bar while the build runs. On
 * the UI thread it then either installs an AdapterTrakowDlaPozostalych or reports the failure in a
 * Snackbar. The pending promise is kept in kreator so onDestroyView can cancel it. While resumed,
 * the fragment listens on the default EventBus for active-list and playlist changes and recolours
 * the visible rows.
 */
package pl.dranonia.xenoamp.fragment

import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.RelativeLayout
import com.orhanobut.logger.Logger
import de.greenrobot.event.EventBus
import jcifs.smb.SmbException
import nl.komponents.kovenant.CancelablePromise
import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi
import pl.dranonia.android.withView
import pl.dranonia.io.XenoFile
import pl.dranonia.threading.asyncCreator
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.XenoPokazywaczActivity
import pl.dranonia.xenoamp.adapter.AdapterTrakowDlaPozostalych
import pl.dranonia.xenoamp.adapter.PlaylistIndex
import pl.dranonia.xenoamp.event.EventProsbyHasla
import pl.dranonia.xenoamp.event.EventZmianyAktywnejListy
import pl.dranonia.xenoamp.event.EventZmianyWPlayliscie
import pl.dranonia.xenoamp.exception.CredentialsException
import pl.dranonia.xenoamp.helper.UczlowieczaczBledowSamby
import pl.dranonia.xenoamp.helper.XenoUtility
import pl.dranonia.xenoamp.structures.Entry
import pl.dranonia.xenoamp.structures.PlaylistFiled
import pl.dranonia.xenoamp.structures.XenoEntry

class PlaylistPageFragment : Fragment()
{
	/**
	 * Set by newInstance on first creation and by onCreate from saved state afterwards. Reading it
	 * before either has happened throws UninitializedPropertyAccessException.
	 */
	lateinit var
	ścieżka:XenoEntry

	lateinit var
	sort:PlaylistFiled.SortType

	/**
	 * Held so onDestroyView can cancel a build that is still running when the view goes away. It
	 * stays null until the first onCreateView.
	 */
	private var kreator: CancelablePromise<PlaylistFiled,Exception>? = null

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		savedInstanceState?.apply {
			ścieżka = Entry(getString("sciezka"))
			// The sort is stored by ordinal, so reordering the SortType constants would map a
			// saved ordinal to a different sort on restore.
			sort = PlaylistFiled.SortType.values()[getInt("sort")]
		}
	}

	override fun onSaveInstanceState(outState: Bundle) {
		super.onSaveInstanceState(outState)

		outState.apply {
			putString("sciezka", ścieżka.path)
			putInt("sort", sort.ordinal)
		}
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		val view = inflater.inflate(R.layout.fragment_playlist_row, container, false)

		withView<ProgressBar>(R.id.progress) {
			visibility = View.VISIBLE
		}

		asyncCreator(ścieżka as XenoFile, sort).apply { kreator = this }
					.successUi {
						// The result can arrive after the fragment is detached or its view is
						// destroyed, and then there is nothing to fill.
						if (activity == null || this@PlaylistPageFragment.view == null) return@successUi
						withView<ProgressBar>(R.id.progress) {
							visibility = View.GONE
						}

						withView<RecyclerView>(R.id.playlistWidget) {
							val llm = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
							setLayoutManager(llm)
							val adapter = AdapterTrakowDlaPozostalych(activity as XenoPokazywaczActivity, this, it)
							setAdapter(adapter)
						}
					}
					.failUi {
						if (activity == null || this@PlaylistPageFragment.view == null) return@failUi
						withView<ProgressBar>(R.id.progress) {
							visibility = View.GONE
						}

						// A CredentialsException also posts EventProsbyHasla with the failing
						// path, asking for a password to be entered.
						when(it) {
							is CredentialsException -> {
								EventBus.getDefault().post(EventProsbyHasla(it.path))
								view?.let {
									Snackbar.make(it, R.string.errorAccessDenied, Snackbar.LENGTH_LONG).show()
								}
							}
							is SmbException -> {
								view?.let { v ->
									Snackbar.make(v, UczlowieczaczBledowSamby.dekoduj(it), Snackbar.LENGTH_LONG).show()
								}
								Logger.e(it, "Smb exception:")
							}
							else -> {
								// Snackbar.make throws IllegalArgumentException when it finds no
								// suitable parent for the view, and that case is ignored here.
								try{
									view?.apply {
										Snackbar.make(this, R.string.errorOpenDir, Snackbar.LENGTH_LONG).show()
									}
								} catch(ex: IllegalArgumentException) {
								}
							}
						}
					}

		return view
	}

	override fun onResume() {
		super.onResume()

		with(EventBus.getDefault()) {
			register(this@PlaylistPageFragment)
			// Events posted while the fragment was paused were missed, so the last sticky playlist
			// change is replayed at once to bring the colours up to date.
			getStickyEvent(EventZmianyWPlayliscie::class.java)?.let { onEventMainThread(it) }
		}
	}

	override fun onPause() {
		super.onPause()

		// Pairs with the register call in onResume, so events reach the fragment only between
		// resume and pause.
		EventBus.getDefault().unregister(this)
	}

	override fun onDestroyView() {
		kreator?.cancel(InterruptedException())
		XenoUtility.unbindDrawables(view)
		super.onDestroyView()
	}

	private fun przekoloruj() {
		withView<RecyclerView>(R.id.playlistWidget) {
			// Only rows on screen are recoloured. Child views are indexed from the first visible
			// position, so position i maps to child i minus that position. For example, with first
			// visible position 5, position 7 is child 2. When getChildAt returns null for a
			// missing child, that position is skipped.
			val llm = layoutManager as LinearLayoutManager
			(llm.findFirstVisibleItemPosition()..llm.findLastVisibleItemPosition()+1).forEach { i ->
				getChildAt(i - llm.findFirstVisibleItemPosition())?.apply {
					withView<RelativeLayout>(this, R.id.calosc) {
						XenoUtility.setColors(activity, this, PlaylistIndex.activePlaylistContains((adapter as AdapterTrakowDlaPozostalych).getItem(i)))
					}
				}
			}
		}
	}

	fun onEventMainThread(e: EventZmianyAktywnejListy) {
		przekoloruj()
	}

	fun onEventMainThread(e: EventZmianyWPlayliscie) {
		przekoloruj()
	}

	companion object {
		/**
		 * The sort defaults to TRACKNO when none is given.
		 */
		fun newInstance(a: XenoEntry, st:PlaylistFiled.SortType = PlaylistFiled.SortType.TRACKNO): PlaylistPageFragment = PlaylistPageFragment().apply { ścieżka = a ; sort = st }
	}
}
