/*
 * Loads the playlist at the path in `ście` asynchronously and shows it in a vertical RecyclerView
 * through `AdapterTrackowDlaPlaylistNew`. The path comes from `newInstance` or from the saved
 * bundle. Every `onStart` starts a load and then registers on the EventBus, and `onStop`
 * unregisters. The loaded list is held only softly in `lista`. While registered, events for the
 * path equal to `FSXeno.dirMetaEngine` either reload the list or re-highlight the row at a
 * `PlaylistaEnginowa` cursor.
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
import com.orhanobut.logger.Logger
import de.greenrobot.event.EventBus
import java.lang.ref.SoftReference
import jcifs.smb.SmbException
import nl.komponents.kovenant.CancelablePromise
import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi
import pl.dranonia.android.find
import pl.dranonia.android.withView
import pl.dranonia.io.FSXeno
import pl.dranonia.io.XenoFile
import pl.dranonia.threading.asyncCreator
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.XenoPokazywaczActivity
import pl.dranonia.xenoamp.adapter.AdapterTrackowDlaPlaylistNew
import pl.dranonia.xenoamp.covers.Pokazywacz
import pl.dranonia.xenoamp.event.EventProsbyHasla
import pl.dranonia.xenoamp.event.EventZmianyGranejListy
import pl.dranonia.xenoamp.event.EventZmianyKursora
import pl.dranonia.xenoamp.exception.CredentialsException
import pl.dranonia.xenoamp.helper.UczlowieczaczBledowSamby
import pl.dranonia.xenoamp.helper.XenoUtility
import pl.dranonia.xenoamp.structures.Entry
import pl.dranonia.xenoamp.structures.PlaylistFiled
import pl.dranonia.xenoamp.structures.PlaylistaEnginowa
import kotlin.UninitializedPropertyAccessException

/**
 * Fragment wyświetlający zawartość listy wskazanej ścieżką. Jeśli ścieżka wskazuje na
 * listę silnika, reaguje na eventy zmiany granej listy i kursora.
 */
class DraggablePlaylistPageFragmentNew : Fragment() {
	/**
	 * Assigned only in the success callback, so it throws UninitializedPropertyAccessException
	 * until a load finishes; `get()` returns null once the soft reference is cleared.
	 */
	lateinit var lista: SoftReference<PlaylistFiled>
	lateinit var ście: String
	/**
	 * Replaced by each `listaDoAdaptera` call; kept so `onDestroyView` can cancel a load still in
	 * progress.
	 */
	private var kreator: CancelablePromise<PlaylistFiled, Exception>? = null

	companion object {
		fun newInstance(s: XenoFile): DraggablePlaylistPageFragmentNew {
			val dppfn = DraggablePlaylistPageFragmentNew()
			// The path is not put into the fragment arguments, so after recreation it is restored
			// only from the "sciezka" key written in `onSaveInstanceState`.
			dppfn.ście  = s.path
			return dppfn
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		if (savedInstanceState != null){
			if(savedInstanceState.containsKey("sciezka")){
				// A null stored string leaves the path empty rather than uninitialized.
				ście = savedInstanceState.getString("sciezka") ?: ""
			}
		}
	}

	override fun onSaveInstanceState(outState: Bundle) {
		super.onSaveInstanceState(outState)
		outState.putString("sciezka",ście)
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
		val view = inflater.inflate(R.layout.fragment_playlist_recycler, container, false)
			view.withView<RecyclerView>(R.id.playlistWidget) {
				layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
			}

		return view

	}


	override fun onStop() {
		super.onStop()
		EventBus.getDefault().unregister(this)
	}

	override fun onStart() {
		super.onStart()
		try {
			listaDoAdaptera()
		} catch(e: OutOfMemoryError){
			Pokazywacz.kopnijObrazki()
			val rec =this.view?.find<RecyclerView>(R.id.playlistWidget)
			if(rec == null){
				listaDoAdaptera()
			} else {
				if(rec.adapter == null) {
					listaDoAdaptera()
				} else {
					withView<RecyclerView>(R.id.playlistWidget) {
						tag = ście
					}
				}
			}
		}
		// Registration happens after the load has started, so events arrive only while the
		// fragment is started.
		EventBus.getDefault().register(this)
	}

	override fun onResume() {
		super.onResume()
		try {
			// If the load has not finished, the catch below skips highlighting.
			val filed = lista.get()
			if (filed != null) {
				if (filed is PlaylistaEnginowa) {
					pokolorujAktualny(filed.cursor)
				}
			}
		} catch(e: UninitializedPropertyAccessException){}
	}

	override fun onDestroyView() {
		// Cancels any pending load before the view's drawables are unbound.
		kreator?.cancel(InterruptedException())
		XenoUtility.unbindDrawables(view)
		super.onDestroyView()
	}

	/**
	 * Scrolls to `poz`, then maps each visible adapter position to its child index. For example,
	 * with the first visible row at 10 and `poz` 12, child 2 is coloured as current and the rest
	 * as normal.
	 */
	fun pokolorujAktualny(poz: Int) = this.withView<RecyclerView>(R.id.playlistWidget) {
		val llm = layoutManager as LinearLayoutManager
		llm.scrollToPosition(poz)
		for (i in llm.findFirstVisibleItemPosition()..llm.findLastVisibleItemPosition()) {
			val child = getChildAt(i - llm.findFirstVisibleItemPosition())
			if (child != null) {
				XenoUtility.setColors(activity, child as ViewGroup, i == poz)
			}
		}
	}


	public fun onEventMainThread(e: EventZmianyGranejListy) {
		// Only the engine playlist reloads when the playing list changes.
		if (ście == FSXeno.dirMetaEngine) {
			listaDoAdaptera()
		}
	}

	private fun listaDoAdaptera() {
		this.withView<ProgressBar>(R.id.progress) { visibility = View.VISIBLE }
		// SortType.NONE is requested so tracks come in unsorted order.
		kreator = asyncCreator(Entry(ście), PlaylistFiled.SortType.NONE)

		kreator?.successUi {
			lista = SoftReference(it)
			withView<ProgressBar>(R.id.progress) { visibility = View.GONE }
			withView<RecyclerView>(R.id.playlistWidget) {
				try {
					// A fresh layout manager is set for each loaded list before the adapter is
					// swapped.
					layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
					val activ = activity as XenoPokazywaczActivity
					swapAdapter(AdapterTrackowDlaPlaylistNew(activ,this,it), false)
				} catch(e: RuntimeException){
					throw Error("zly watek tworzenia listy "+ście)
				}
			}

			if (it is PlaylistaEnginowa) {
				pokolorujAktualny(it.cursor)
			}

		}
		kreator?.failUi {
			withView<ProgressBar>(R.id.progress) { visibility = View.GONE }
			// Access errors post a password request for the path carried by the exception and show
			// a generic denied message.
			if (it is CredentialsException) {
				EventBus.getDefault().post(EventProsbyHasla(it.path))
				getView()?.let { Snackbar.make(it, R.string.errorAccessDenied, Snackbar.LENGTH_LONG).show() }
			} else if(it is SmbException){
				getView()?.let { v -> Snackbar.make(v, UczlowieczaczBledowSamby.dekoduj(it),
						Snackbar.LENGTH_LONG).show()}
				Logger.e(it, "Smb exception:");
			} else {
				Logger.e(it, "Playlist creation failed:" + ście)
				getView()?.let { Snackbar.make(it, R.string.errorOpenDir, Snackbar.LENGTH_LONG).show() }
			}
		}
	}

	public fun onEventMainThread(on: EventZmianyKursora) {
		// The cast is to a nullable type, so a cleared soft reference skips the highlight.
		if (ście == FSXeno.dirMetaEngine) {
			((lista.get() as PlaylistaEnginowa?)?.let {pokolorujAktualny(it.cursor)} )
		}
	}

}
