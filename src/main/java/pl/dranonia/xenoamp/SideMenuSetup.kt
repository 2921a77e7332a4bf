/*
 * Builds the side navigation list and shows it in a RecyclerView. The list has three fixed groups
 * (now-playing actions, search categories, main menu), each opened by a subheader and closed by a
 * separator. After them come one item for each entry in fav and a final separator. Each fixed
 * item's click action is built with this SideMenuSetup, which gives the action access to activity.
 * Each call to invoke builds a new list and a new SideMenuAdapter, so changes to fav appear only
 * after another call.
 */
package pl.dranonia.xenoamp

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import pl.dranonia.xenoamp.model.SideMenuAdapter
import pl.dranonia.xenoamp.model.SideMenuItem
import pl.dranonia.xenoamp.model.sideMenuSeparator
import pl.dranonia.xenoamp.model.sideMenuSubheader
import pl.dranonia.xenoamp.structures.PlaylistFiled
import pl.dranonia.xenoamp.structures.XenoEntry

class SideMenuSetup(val activity: NewMainActivity, private val fav: PlaylistFiled) : Function1<RecyclerView, Unit> {
    override fun invoke(rv: RecyclerView) {
        // The order of the adds is the display order. Separators and subheaders are entries in
        // this same list, so adapter positions count them too.
        var list = ArrayList<SideMenuItem>();

        list.add(sideMenuSeparator());
        list.add(sideMenuSubheader(R.string.nowplaying));
        list.add(SideMenuItem(icon = R.mipmap.action_search, action = PlaySimilarClick(this), title = R.string.trackSimilar));
        list.add(SideMenuItem(icon = R.mipmap.social_share, action = TellClick(this), title = R.string.buttTell));
        list.add(SideMenuItem(icon = R.mipmap.ic_action_content_attachment, action = ShareClick(this), title = R.string.buttShare));
        list.add(SideMenuItem(icon = R.mipmap.ic_action_edit, action = TagEditClick(this), title = R.string.trackTagEdit));
        list.add(SideMenuItem(icon = R.mipmap.ic_action_content_remove, action = DeleteFileClick(this), title = R.string.menuDelete));
        list.add(SideMenuItem(icon = R.mipmap.av_shuffle, action = SortRandomClick(this), title = R.string.playlistShuffle));
        list.add(SideMenuItem(icon = R.mipmap.ic_action_device_access_mic, action = UchoClick(this), title = R.string.voiceCommand));
        list.add(sideMenuSeparator());


        list.add(sideMenuSubheader(R.string.navigationCategoriesSub));
        // The four search items share one icon and differ only in their action class and title.
        list.add(SideMenuItem(icon = R.mipmap.ic_action_collections_collection, action = SearchClick0(this), title = R.string.searchTitle));
        list.add(SideMenuItem(icon = R.mipmap.ic_action_collections_collection, action = SearchClick1(this), title = R.string.searchAlbum));
        list.add(SideMenuItem(icon = R.mipmap.ic_action_collections_collection, action = SearchClick2(this), title = R.string.searchArtist));
        list.add(SideMenuItem(icon = R.mipmap.ic_action_collections_collection, action = SearchClick3(this), title = R.string.searchGenre));

        list.add(sideMenuSeparator());

        list.add(sideMenuSubheader(R.string.navigationMenuSub));
        list.add(SideMenuItem(icon = R.mipmap.av_shuffle, action = WpsClick(this), title = R.string.wps));
        list.add(SideMenuItem(icon = R.mipmap.ic_action_action_settings, action = PreferencesClick(this), title = R.string.mainMenuPrefs));
        list.add(SideMenuItem(icon = R.mipmap.device_access_volume_on, action = EqualizerClick(this), title = R.string.mainMenuEQ));
        list.add(SideMenuItem(icon = R.mipmap.ic_action_action_help, action = SheetClick(this), title = R.string.mainMenuDB));
        list.add(SideMenuItem(icon = R.mipmap.ic_action_collections_collection, action = BrowserClick(this), title = R.string.mainMenuFiles));
        list.add(SideMenuItem(icon = R.mipmap.ic_action_kolumny, action = QueryClick(this), title = R.string.mainMenuFlow));
        list.add(SideMenuItem(icon = R.mipmap.ic_action_playlist, action = LyricsClick(this), title = R.string.mainMenuLyrics));
        list.add(SideMenuItem(icon = R.mipmap.ic_action_favourite, action = FavEditClick(this), title = R.string.plFav));

        list.add(sideMenuSeparator());

        // This subheader takes a literal string, while every other subheader here takes a string
        // resource id.
        list.add(sideMenuSubheader("Favourites"));

        // Favourites follow the iteration order of fav. If fav is empty, the closing separator
        // comes right after this subheader.
        for(entry: XenoEntry in fav) {
            // These items carry text from entry.firstLine() instead of a title resource. Each
            // action gets its entry and the same list instance that the adapter displays.
            list.add(SideMenuItem(icon = R.mipmap.ic_action_collections_collection, text = entry.firstLine(), action = FavoriteOpenClick(entry, this, list)));
        }

        list.add(sideMenuSeparator());

        // The layout is vertical and not reversed, so the first item added appears at the top.
        rv.setLayoutManager(LinearLayoutManager(rv.getContext(), LinearLayoutManager.VERTICAL, false));
        rv.setAdapter(SideMenuAdapter(list));
    }
}
