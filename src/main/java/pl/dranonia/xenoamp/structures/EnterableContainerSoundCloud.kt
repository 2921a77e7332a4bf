/*
 * Represents a SoundCloud playlist or user as an enterable container, choosing the kind by the
 * prefix of its path. The playlist and user constructors put the object's id after "?" in the path
 * and store the object as the model. obtainModel can instead fetch that object through SoundCloud
 * using justQuery. setLinesFromModel fills the display lines and iconUrl from the model, and
 * createXGQ and the menu hooks branch on the same two prefixes.
 */
package pl.dranonia.xenoamp.structures

import android.content.Context
import android.view.Menu
import nl.komponents.kovenant.task
import pl.dranonia.clients.soundcloud.SCPlaylist
import pl.dranonia.clients.soundcloud.SCUser
import pl.dranonia.clients.soundcloud.SoundCloud
import pl.dranonia.io.FSsoundCloud
import pl.dranonia.io.XenoFile
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.covers.KwerendaGraficzna

class EnterableContainerSoundCloud : XenoContainer<Any> {

    override var model: Any? = null
    /**
     * This stays an empty XenoFile until setLinesFromModel fills it from the artwork or avatar
     * URL, so createXGQ sees no icon before that call.
     */
    var iconUrl = XenoFile()

    override var fl: String = ""
    override var sl: String = ""
    override var tl: String = "SoundCloud"
    override var desc: String = ""

    constructor(file: XenoFile) : super(file) {}

    /**
     * This constructor supplies its lines directly and marks the entry as created without any
     * model.
     */
    constructor(file: XenoFile, f: String, s: String) : this(file) {
        fl = f
        sl = s
        created = true
    }

    constructor(playlist: SCPlaylist) : this(XenoFile(FSsoundCloud.FSDIR_SOUNDCLOUD_SENTRY + "?" + playlist.id)) {
        model = playlist
    }

    constructor(user: SCUser) : this(XenoFile(FSsoundCloud.FSDIR_SOUNDCLOUD_UENTRY + "?" + user.id)) {
        model = user
    }

    /**
     * A model whose type does not fit the prefix throws ClassCastException, and paths under
     * neither prefix leave the lines unchanged.
     */
    override fun setLinesFromModel() {
        when {
            isIn(FSsoundCloud.FSDIR_SOUNDCLOUD_SENTRY) -> ustawZPlaylisty(model as SCPlaylist)
            isIn(FSsoundCloud.FSDIR_SOUNDCLOUD_UENTRY) -> ustawZUsera(model as SCUser)
        }
    }

    override fun obtainModel() {
        // Paths under neither prefix throw instead of leaving the model null.
        model = when {
            isIn(FSsoundCloud.FSDIR_SOUNDCLOUD_SENTRY) -> SoundCloud().getPlaylist(justQuery)
            isIn(FSsoundCloud.FSDIR_SOUNDCLOUD_UENTRY) -> SoundCloud().getUserInfo(justQuery)
            else -> throw UnsupportedOperationException("nie umiem inicjalizować SC")
        }
    }

    private fun ustawZPlaylisty(playlist: SCPlaylist) {
        with(playlist) {
            fl = title ?: ""
            sl = user?.username ?: ""
            // The genre goes on its own line after a leading newline, and a non-blank description
            // follows after a blank line.
            desc = "\n"
            desc += playlist.genre + "\n"
            if (!(description.isNullOrBlank()))
                desc += "\n\n" + playlist.description
            iconUrl = XenoFile(artwork_url ?: "")
        }
    }

    private fun ustawZUsera(us: SCUser) {
        with(us) {
            fl = username
            // The counts are shown with symbols, so 10 followers, 3 followings and 42 tracks give
            // "♥10 ☛3 ♪42".
            sl = "♥${followers_count} ☛${followings_count} ♪${track_count}"
            desc = ""
            iconUrl = XenoFile(avatar_url)
            if (!(description.isNullOrBlank()))
                // The description replaces desc instead of appending to it, and the website is
                // then added on the next line.
                desc = "\n\n" + us.description
            if (!(us.website.isNullOrBlank()))
                desc += "\n" + us.website
        }
    }

    /**
     * Playlists and users pass true as the last argument, while any other SoundCloud path passes
     * false.
     */
    override fun createXGQ(): KwerendaGraficzna = when {
        isIn(FSsoundCloud.FSDIR_SOUNDCLOUD_SENTRY) -> //playlist się uruchamia to checkbox
            KwerendaGraficzna.forContainer(this, iconUrl, "icon!playlist", true)
        isIn(FSsoundCloud.FSDIR_SOUNDCLOUD_UENTRY) ->
            KwerendaGraficzna.forContainer(this, iconUrl, "icon!submenu", true)
        else -> //jakiś inny sc do roobienia sub playliści itp.
            KwerendaGraficzna.forContainer(this, iconUrl, "icon!submenu", false)
    }

    override fun menuCorrector(menu: Menu) {
        super.menuCorrector(menu)

        // These three actions are removed for every SoundCloud entry, and Follow is added only for
        // playlists and users.
        menu.removeItem(R.id.trackRecurs)
        menu.removeItem(R.id.syncIntoDB)
        menu.removeItem(R.id.playlistCache)

        when {
            isIn(FSsoundCloud.FSDIR_SOUNDCLOUD_SENTRY) || isIn(FSsoundCloud.FSDIR_SOUNDCLOUD_UENTRY) -> menu.add(0, R.id.menuItemFollow, 0, R.string.follow)
        }
    }

    override fun obróbMenu(parentList: PlaylistFiled, cx: Context, menuId: Int): Boolean {
        var ret = true
        when (menuId) {
            R.id.menuItemFollow -> {
                when {
                    // The call runs in a background task, so the method returns true without
                    // waiting for it or seeing whether it failed.
                    isIn(FSsoundCloud.FSDIR_SOUNDCLOUD_SENTRY) -> task { SoundCloud().setTrackLike(justQuery, true) }
                    isIn(FSsoundCloud.FSDIR_SOUNDCLOUD_UENTRY) -> task { SoundCloud().setUserLike(justQuery, true) }
                }
            }

            else -> ret = super.obróbMenu(parentList, cx, menuId)
        }
        // This is true for Follow, even on a path under neither prefix, and otherwise whatever the
        // superclass returns.
        return ret
    }
}
