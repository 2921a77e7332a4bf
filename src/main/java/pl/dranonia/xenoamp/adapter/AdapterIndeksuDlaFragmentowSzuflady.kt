/*
 * Pages over PlaylistIndex with fragments tagged by each entry's path, so a page can follow its
 * entry when the index changes. instantiateItem reuses a fragment found by tag in the
 * FragmentManager or in mFragments before creating one, and it restores that fragment's state
 * saved by position. Adds and removes go into one shared transaction that finishUpdate commits and
 * executes. saveState and restoreState carry the saved states and the cached fragments across
 * recreation.
 */
package pl.dranonia.xenoamp.adapter

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Parcelable
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentTransaction
import android.support.v4.view.PagerAdapter
import android.view.View
import android.view.ViewGroup

import com.orhanobut.logger.Logger

import pl.dranonia.io.XenoFile
import pl.dranonia.xenoamp.fragment.DraggablePlaylistPageFragmentNew

class AdapterIndeksuDlaFragmentowSzuflady(private val mFragmentManager: FragmentManager):PagerAdapter() {
	// *********************************************************************************************
	override fun saveState():Parcelable? {
		// The state stays null when there are no saved states and no cached fragments, so nothing
		// is persisted.
		var state:Bundle? = null
		if(mSavedState.size>0) {
			state = Bundle()
			val fss = mSavedState.toTypedArray()
			state.putParcelableArray("states",fss)
		}
		var i = 0
		while(i<mFragments.size) {
			val f = mFragments[i]
			if(f!=null) {
				if(state==null) state = Bundle()
				// The key is the slot index: slot 3 is stored as "f3", and restoreState parses
				// that index back out.
				val key = "f$i"
				// A fragment the manager refuses to store is left out of the bundle without
				// failing the save.
				try {
					mFragmentManager.putFragment(state,key,f)
				} catch(e:IllegalStateException) {
				}
				
			}
			i++
		}
		return state
	}
	
	// *********************************************************************************************
	override fun restoreState(state:Parcelable?,loader:ClassLoader?) {
		if(state!=null) {
			// The class loader has to be set before the parcelables are read.
			val bundle = state as Bundle?
			bundle!!.classLoader = loader
			val fss = bundle.getParcelableArray("states")
			mSavedState.clear()
			mFragments.clear()
			if(fss!=null) {
				for(fs in fss) {
					if(fs!=null) {
						mSavedState.add(fs as Fragment.SavedState)
					}
				}
			}
			val keys = bundle.keySet()
			for(key in keys) {
				if(key.startsWith("f")) {
					// For "f3" the list is padded with nulls to size 4, then the fragment goes
					// into slot 3; the "states" key does not start with "f".
					val index = Integer.parseInt(key.substring(1))
					val f = mFragmentManager.getFragment(bundle,key)
					if(f!=null) {
						while(mFragments.size<=index) {
							mFragments.add(null)
						}
						f.setMenuVisibility(false)
						mFragments[index] = f
					}
				}
			}
		}
	}
	
	/**
	 * Always creates a new fragment; instantiateItem calls this only after both cache lookups have
	 * missed.
	 */
	fun getItem(position:Int):Fragment {
		val k=PlaylistIndex[position] as XenoFile
		return DraggablePlaylistPageFragmentNew.newInstance(k)
	}
	
	override fun getItemPosition(obj:Any):Int {
		val dppfn=obj as DraggablePlaylistPageFragmentNew
		// Example: the tag is found at index 2. If the fragment sits in slot 2 the page stays
		// unchanged; if it sits in slot 1, 2 is returned so the pager moves it; -1 means the page
		// is destroyed.
		val ggg=PlaylistIndex.find(dppfn.tag)
		if(ggg==-1) {
			Logger.d("[AIDF] dane tego fragmentu wyleciały z indeksu:"+dppfn.tag)
			return PagerAdapter.POSITION_NONE
		}
		if(ggg==znajdźFragment(dppfn.tag!!)) {
			Logger.d("[AIDF] dane tego fragmentu są w indeksie na niezmienionej pozycji ($ggg)"+dppfn.tag)
			return PagerAdapter.POSITION_UNCHANGED
		} else {
			Logger.d("[AIDF] dane tego fragmenu są na innej pozycji w indeksie ($ggg):"+dppfn.tag)
			return ggg
		}
	}
	
	// pozycja fragmentu o danym tagu w wewnętrznej tablicy albo -1
	private fun znajdźFragment(ście:String):Int {
		mFragments.forEachIndexed { i, fragment ->
			if(fragment?.tag==ście) return i
		}
		return -1
	}
	
	override fun startUpdate(container:ViewGroup) {
	}
	
	/**
	 * The saved states are cleared before the pager asks for positions again, so a shifted page
	 * cannot inherit another page's state.
	 */
	override fun notifyDataSetChanged() {
		mSavedState.clear()
		super.notifyDataSetChanged()
	}
	
	override fun getCount():Int {
		return PlaylistIndex.size
	}
	
	override fun getPageTitle(position:Int):CharSequence {
		return PlaylistIndex[position].firstLine()
	}
	
	private val mSavedState=ArrayList<Fragment.SavedState?>()
	private val mFragments=ArrayList<Fragment?>()
	
	private var mCurTransaction:FragmentTransaction?=null
	
	// *********************************************************************************************
	init {
		// Hands this adapter to PlaylistIndex as soon as it is built.
		PlaylistIndex.registerAdapter(this)
	}
	
	@SuppressLint("CommitTransaction")
	override fun instantiateItem(container:ViewGroup,position:Int):Any {
		Logger.d("[AIDF] instantiateItem chce "+position+" czyli "+PlaylistIndex[position].path)
		// The entry path serves as the fragment tag, so a fragment already attached to the manager
		// is reused as it is.
		val fragmentPodczepionyDoTaba=mFragmentManager.findFragmentByTag(PlaylistIndex[position].path)
		if(fragmentPodczepionyDoTaba!=null) {//to znaczy że znajduje się on w obecnym activity
			Logger.d("[AIDF] Wykorzystuję podczepiony fragment z FragmentManagera!")
			return fragmentPodczepionyDoTaba
		} else {//to znaczy, że go tu nie ma
			for(och in mFragments) {
				if(och!=null) {
					if(och.tag==PlaylistIndex[position].path) {//to znaczy, że fragment jest w naszym keszu
						Logger.d("[AIDF] Wykorzystuję fragment z wewnętrznej tablicy")
						return och
					}
				}
			}
		}
		// The transaction is opened lazily and shared by instantiateItem and destroyItem until
		// finishUpdate.
		if(mCurTransaction==null) {
			mCurTransaction=mFragmentManager.beginTransaction()
		}
		
		val fragment=getItem(position)
		Logger.d("[AIDF] fragmentu nie było ani w FM ani w keszu adaptera, tworzymy go")
		// Saved state is kept by position; notifyDataSetChanged drops it when the index changes.
		if(mSavedState.size>position) {
			val fss=mSavedState[position]
			if(fss!=null) {
				fragment.setInitialSavedState(fss)
			}
		}
		// The list is padded so that position is a valid slot.
		while(mFragments.size<=position) {
			mFragments.add(null)
		}
		fragment.setMenuVisibility(false)
		fragment.userVisibleHint=false
		mFragments[position]=fragment
		// The path tag added here is what the lookups above and getItemPosition match against.
		mCurTransaction?.add(container.id,fragment,PlaylistIndex[position].path)
		return fragment
	}
	
	override fun destroyItem(container:ViewGroup,position:Int,obj:Any) {
		val fragment=obj as Fragment
		if(mCurTransaction==null) {
			mCurTransaction=mFragmentManager.beginTransaction()
		}
		// The list is padded so the state can be stored at this position.
		while(mSavedState.size<=position) {
			mSavedState.add(null)
		}
		try {
			// A page whose entry left this position (renamed, removed) has no state to hand on.
			@Suppress("DEPRECATION")
			mSavedState[position]=if(PlaylistIndex.find(fragment.tag)==position) mFragmentManager.saveFragmentInstanceState(fragment) else null
			// The slot is freed so later lookups do not return a fragment being removed.
			if(position<mFragments.size) mFragments[position]=null
		} catch(e:IllegalStateException) {
		}
		
		mCurTransaction?.remove(fragment)
	}
	
	override fun finishUpdate(container:ViewGroup) {
		if(mCurTransaction!=null) {
			// commitAllowingStateLoss lets the commit happen even after state was saved, and
			// executePendingTransactions applies it at once, so findFragmentByTag sees the result
			// on the next instantiateItem.
			mCurTransaction!!.commitAllowingStateLoss()
			mFragmentManager.executePendingTransactions()
			mCurTransaction=null
		}
	}
	
	override fun isViewFromObject(v:View,obj:Any):Boolean {
		// A page view belongs to the fragment whose root view it is.
		return (obj as Fragment).view==v
	}
}
