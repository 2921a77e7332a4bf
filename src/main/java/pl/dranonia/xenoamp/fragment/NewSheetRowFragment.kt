/*
 * Shows one row of a sheet as a swipeable pager of playlists, one page per column value, with a
 * toolbar spinner kept on the same position as the pager. onCreateView reads the column tag, row
 * tag, row value and location from the arguments and fills kolumny from a database column query,
 * or with the row value alone. It then builds the pager adapter from getIndex(), which turns each
 * column value into a playlist path. Toolbar menu actions work on the playlist that getVisible()
 * builds for the current page. While resumed the fragment is subscribed to EventBus, and tutorial
 * events move an overlay whose step numbers are the ordinals of Strony.
 */
package pl.dranonia.xenoamp.fragment

import android.os.Bundle
import android.os.Handler
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Spinner
import com.orhanobut.logger.Logger
import de.greenrobot.event.EventBus
import java.util.Vector
import pl.dranonia.android.getClipboardManager
import pl.dranonia.android.find
import pl.dranonia.android.withView
import pl.dranonia.animation.CubeOutTransformer
import pl.dranonia.utility.setString
import pl.dranonia.xenoamp.NewMainActivity
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.XenoAmp
import pl.dranonia.xenoamp.adapter.AdapterPageraFragmentowStanowDlaRzadkaSzitu
import pl.dranonia.xenoamp.adapter.AdapterTablicMaterial
import pl.dranonia.xenoamp.adapter.PlaylistIndex
import pl.dranonia.xenoamp.database.TagType
import pl.dranonia.xenoamp.database.ZrodelkoDanych
import pl.dranonia.xenoamp.event.EventPodaniaOGraniePlaylisty
import pl.dranonia.xenoamp.event.EventTrackAction
import pl.dranonia.xenoamp.event.EventTriggeraTutoriala
import pl.dranonia.xenoamp.helper.XenoUtility
import pl.dranonia.xenoamp.structures.Entry
import pl.dranonia.xenoamp.structures.Playlist
import pl.dranonia.xenoamp.structures.PlaylistAnonymous
import pl.dranonia.xenoamp.structures.PlaylistFiled
import pl.dranonia.xenoamp.structures.PlaylistQueried
import pl.dranonia.xenoamp.sync.DownloadScheduler
import pl.dranonia.xenoamp.xenowidget.XenoTutorialOverlay

class NewSheetRowFragment:Fragment(), XenoTutorialOverlay.Event
{
    // Column values for this row; their order sets both the page index and the spinner position,
    // so entry i is page i.
    val kolumny=Vector<String>();

    // These four are set only in onCreateView; getIndex and getVisible read them, so calling
    // either earlier throws UninitializedPropertyAccessException.
    lateinit var rv:String;
    lateinit var rt: TagType;
    lateinit var ct: TagType;
    lateinit var loc:String;

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        val widok = inflater.inflate(R.layout.fragment_row, container, false);
        withView<Toolbar>(R.id.rowAB) {
            setNavigationIcon(R.mipmap.ic_action_back);
            setNavigationOnClickListener {
                try {
                    // popBackStack throws IllegalStateException once the activity state has been
                    // saved; the exception is swallowed, so a late tap does nothing.
                    activity!!.supportFragmentManager.popBackStack();
                } catch (illegal: IllegalStateException) {
                }
            }
        }

        // valueOf throws IllegalArgumentException if the stored name is not a TagType constant,
        // and arguments must be set before the fragment is shown.
        ct = TagType.valueOf(arguments!!.getString(SheetFragment.COL_TAG_PREF));
        rt = TagType.valueOf(arguments!!.getString(SheetFragment.ROW_TAG_PREF));
        rv = arguments!!.getString("rowVal");
        loc = arguments!!.getString("loc2");

        // Cleared first so that a recreated view does not append the values a second time.
        kolumny.clear();
        // With no column tag the row has a single page whose column value is the row value itself,
        // e.g. row "Rock" gives one page "Rock".
        if(ct!=TagType.NONE) {
            kolumny.addAll(ZrodelkoDanych.columnCursorForRow(
                    ct,
                    rt,
                    rv,
                    loc
            ));
        }
        else
        {
            kolumny.add(rv);
        }

        widok.withView<ViewPager>(R.id.rowpager) {
            adapter=AdapterPageraFragmentowStanowDlaRzadkaSzitu(childFragmentManager,getIndex());
            // The initial page is set before the listener below is attached, so this first
            // selection is not sent to the spinner.
            setCurrentItem(arguments!!.getInt("sel"));
            setPageTransformer(false, CubeOutTransformer());
            addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                // Moves the spinner to the swiped page; the spinner's own listener then asks the
                // pager for that same position.
                override fun onPageSelected(position: Int) {
                    try {
                        (widok.find(R.id.spinner_toolbar) as Spinner?)?.setSelection(position);
                    }
                    catch (e:Exception)
                    {
                        Logger.d("Problem z exists w onItemSelected w playlist fragment");
                    }
                }
                override fun onPageScrollStateChanged(state: Int) {
                }
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                }
            })
        };

        widok.withView<Spinner>(R.id.spinner_toolbar) {
            // Backed by kolumny, so spinner positions line up with pager pages.
            adapter = AdapterTablicMaterial(activity!!, kolumny);
            setSelection(arguments!!.getInt("sel"));
            onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onNothingSelected(parent: AdapterView<*>) {
                }

                override fun onItemSelected(parent: AdapterView<*>, selectedView: View?, position: Int, id: Long) {
                    (widok.find(R.id.rowpager) as ViewPager?)?.setCurrentItem(position, true);

                }
            }
        }

        // Sets up the same toolbar again, adding the menu, its tint and the handlers for its
        // items.
        widok.withView<Toolbar>(R.id.rowAB) {
            inflateMenu(R.menu.ab_musicrow);

            setNavigationIcon(R.mipmap.ic_action_back);
            setNavigationOnClickListener {
                try {
                    activity!!.supportFragmentManager.popBackStack();
                } catch (illegal: IllegalStateException) {
                }
            }

            XenoUtility.colorizeToolbar(this, XenoUtility.getColorFromResources(activity, R.attr.textColorPrimary));
            setOnMenuItemClickListener(object:Toolbar.OnMenuItemClickListener
            {
                override fun onMenuItemClick(item: MenuItem): Boolean
                {
                    // ret reports whether the item was handled; when there is no visible playlist
                    // (no view yet) every item counts as handled and nothing happens.
                    var ret=true;
                    getVisible() ?: return ret;

                    when(item.itemId)
                    {
                        R.id.menu_mtagedit->
                        {
                            // Opens the tag editor for the visible playlist's path with "multi"
                            // true; the next branch does the same with "multi" false.
                            val kokpit=getVisible();
                            val sciezka=kokpit?.location?.path;
                            if(sciezka!=null) {
                                val bundelek = Bundle();
                                bundelek.putBoolean("multi", true);
                                bundelek.putString("path", sciezka);
                                (activity as NewMainActivity).newChangeToFragment("pl.dranonia.xenoamp.fragment.TagEditFragment", bundelek, true);
                            }

                        }
                        R.id.menu_tagedit->
                        {
                            val kokpit=getVisible();
                            val sciezka=kokpit?.location?.path;
                            if(sciezka!=null) {
                                val bundelek = Bundle();
                                bundelek.putBoolean("multi",false);
                                bundelek.putString("path", sciezka);
                                (activity as NewMainActivity).newChangeToFragment("pl.dranonia.xenoamp.fragment.TagEditFragment", bundelek, true);
                            }

                        }

                        R.id.menu_copy ->
                        {
                            // Copies only the entries that are also in the active playlist: if the
                            // visible list holds A, B and C and only B is active, the clipboard
                            // gets an M3U8 with B alone.
                            val stringplejlista=getVisible()?:PlaylistAnonymous();
                            val anon=PlaylistAnonymous();
                            for(e in stringplejlista)
                                if(PlaylistIndex.activePlaylistContains(e))
                            {
                                anon.add(e);
                            }

                            this@withView.context.getClipboardManager().setString(
                                    anon.asM3U8String()
                            )
                        }

                        R.id.menu_download ->
                        {
                            // An empty path is passed when the visible playlist has no location.
                            DownloadScheduler.addDownload(
                                getVisible()?.location?.path?:""
                            );

                        }

                        R.id.menu_search -> {
                            activity!!.onSearchRequested();
                        }

                        R.id.menu_toggle -> {
                            // Posts the pager view with the visible playlist; in tutorial mode it
                            // also posts TOGGLED, which this fragment receives itself and which
                            // advances the TAPTOGGLE step.
                            EventBus.getDefault().post(EventTrackAction(view?.findViewById(R.id.rowpager), getVisible()!!));
                            if(XenoAmp.tutorialOn()) EventBus.getDefault().post(EventTriggeraTutoriala(EventTriggeraTutoriala.Typy.TOGGLED));

                        }

                        R.id.menu_sort_title -> {
                            getVisible()!!.sort(PlaylistFiled.SortType.TITLE);
                        }

                        R.id.menu_sort_trackno -> {
                            getVisible()!!.sort(PlaylistFiled.SortType.TRACKNO);
                        }

                        R.id.menu_sort_artist -> {
                            getVisible()!!.sort(PlaylistFiled.SortType.ARTIST);
                        }

                        R.id.menu_sort_album -> {
                            getVisible()!!.sort(PlaylistFiled.SortType.ALBUM);
                        }

                        R.id.menu_sort_random -> {
                            getVisible()!!.sort(PlaylistFiled.SortType.RND);
                        }
                        else -> ret=false;
                    }

                    return ret;
                }

            })
        };
        if(XenoAmp.tutorialOn())
        {
            // The overlay exists only if the tutorial was on when the view was made; passing this
            // makes the overlay call onTutorialStepChange.
            tutorial= XenoTutorialOverlay(XenoAmp.context,"rowtutorial",this,widok);
        }

        return widok;
    }

    // Builds one Entry per column value from PlaylistQueried.getPath, keeping kolumny order so
    // entry i matches page i; an empty kolumny gives an empty playlist.
    internal fun getIndex(): PlaylistFiled
    {
        val index=PlaylistAnonymous();
        for(co in kolumny)
        {
            val zpliku=PlaylistQueried.getPath(rt,rv,ct,co,loc);
            index.add(Entry(zpliku));
        }

        return index;
    }

    override fun onDestroyView() {
        // Drawables are released before the superclass tears down the view.
        XenoUtility.unbindDrawables(view);
        super.onDestroyView();
    }

    override fun onResume() {
        super.onResume()
        // Registration here is paired with unregister in onPause, so the fragment gets events only
        // while resumed.
        EventBus.getDefault().register(this);
        if(XenoAmp.tutorialOn()) {
            tutorial?.naWierzch(activity);
            // The overlay is shown after 1000 ms; tutorial?. skips the call if no overlay exists.
            Handler().postDelayed({ tutorial?.show() }, 1000);
        }
    }

    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this);
        // Removes the overlay on pause; onResume brings it back with naWierzch.
        tutorial?.usuń(activity);
    }

    internal fun getVisible():PlaylistFiled?
    {
        // Returns null when there is no view yet; otherwise it rebuilds the whole index and wraps
        // the current page's entry, e.g. page 2 gives the third column's path.
        return view?.find<View>(R.id.rowpager)?.let { it as ViewPager }?.let {
            Playlist(getIndex()[it.currentItem]);
        };
    }

    fun onEventMainThread(e:EventPodaniaOGraniePlaylisty)
    {
        // Reacts to a play-playlist event by switching to WPSFragment, but only when
        // XenoAmp.straightToWPS is set.
        if(XenoAmp.straightToWPS) (activity as NewMainActivity).newChangeToFragment("pl.dranonia.xenoamp.fragment.WPSFragment",null,false);
    }

    fun onEventMainThread(e:EventTriggeraTutoriala)
    {
        val k=e.data;

        // An event that arrives while the tutorial is off is logged and dropped.
        if(!XenoAmp.tutorialOn())
        {
            Logger.d("Błąd: tutorial off, ale event przyszedł!");
            return;
        }

        if(tutorial==null){return;}

        // TOGGLED and TRACKSELECTED move the overlay on only when it is already at the matching
        // step; other types are ignored.
        when(k)
        {
            EventTriggeraTutoriala.Typy.TOGGLED->
            {
                tutorial!!.advanceJeśliJestNaKroku(Strony.TAPTOGGLE);
            }

            EventTriggeraTutoriala.Typy.TRACKSELECTED->
            {
                tutorial!!.advanceJeśliJestNaKroku(Strony.TAPTRACKCONTEXT);
            }
            else -> {}
        }
    }

    // Ordinals are the overlay step numbers: 0 TAPTOGGLE, 1 TAPTRACKCONTEXT, 2 END; reordering
    // them changes which step shows which hint.
    enum class Strony
    {
        TAPTOGGLE,
        TAPTRACKCONTEXT,
        END
    }

    // Null unless the tutorial was on in onCreateView.
    internal var tutorial: XenoTutorialOverlay?=null;

    // Takes step number s from the overlay and compares it with the Strony ordinals; it returns at
    // once when there is no view.
    override fun onTutorialStepChange(s:Int)
    {
        val v=view?:return;
            val całość=v.findViewById<View>(R.id.calosc);
            // The target is the toolbar's toggle action view, which step 0 points at.
            val target=XenoUtility.getToolbarActionView(v.findViewById(R.id.rowAB) as Toolbar,R.id.menu_toggle);
            when(s)
            {
                Strony.TAPTOGGLE.ordinal->
                {
                    // If the toggle button cannot be found on screen the step is logged and left
                    // without text or hand.
                    if(tutorial!!.sprawdź(target)!=true)
                    {
                        Logger.d("Nie widać toggle!");
                        return;
                    }
                    else
                    {
                        tutorial!!.setText(R.string.tutRowCont1);
                        tutorial!!.ustawRąsięNaŚrodku(target);
                        tutorial!!.animujKlik();
                    }

                }

                Strony.TAPTRACKCONTEXT.ordinal->
                {

                    // The text is set before the visibility check, so it shows even when the hand
                    // is not placed.
                    tutorial!!.setText(R.string.tutRowCont3);
                    if(tutorial!!.sprawdź(całość)!=true) return;

                    tutorial!!.ustawRąsięNaŚrodku(całość);
                    tutorial!!.animujKlik();
                }

                else->
                {
                    // Any step from END onward removes the overlay, e.g. s=2; a step number below
                    // 0 only stops the animation.
                    if(s>=Strony.END.ordinal)
                    {
                        tutorial!!.usuń(activity);


                    }
                    else
                    {
                        tutorial!!.stopAnim();
                    }
                }

            }

    }



}
