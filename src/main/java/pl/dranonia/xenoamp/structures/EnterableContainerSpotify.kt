/*
 * Represents one Spotify browse node: an album, an artist or one of its views (albums, top tracks,
 * related), a playlist, or a fixed folder, with the kind chosen by testing the path. obtainModel
 * fetches the matching Spotify object by justQuery. setLinesFromModel then fills fl, sl and desc
 * from it, while iconUrl derives a cover URL from the same model for createXGQ. The entity
 * constructors build an "?id" path and preset the model. menuCorrector adds a follow item for
 * entities, and obróbMenu runs the matching follow call in a background task.
 */
package pl.dranonia.xenoamp.structures

import android.content.Context
import android.view.Menu

import nl.komponents.kovenant.task

import pl.dranonia.clients.spotify.SpotifyAlbum
import pl.dranonia.clients.spotify.SpotifyArtist
import pl.dranonia.clients.spotify.SpotifyClient
import pl.dranonia.clients.spotify.SpotifyPlaylist
import pl.dranonia.io.FSSpotify
import pl.dranonia.io.XenoFile
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.XenoAmp
import pl.dranonia.xenoamp.covers.KwerendaGraficzna

class EnterableContainerSpotify : XenoContainer<Any>{
    /**
     * The four artist-based paths all fetch the same artist object; they differ only in the labels
     * setLinesFromModel gives them.
     */
    override fun obtainModel() {
        // an unknown path stores the exception object as the model instead of throwing it
        model = when {
            isIn(FSSpotify.FSDIR_SPOTIFY_AENTRY) ->
                SpotifyClient.getAlbum(justQuery)
            isIn(FSSpotify.FSDIR_SPOTIFY_ARTENTRY) ->
                SpotifyClient.getArtist(justQuery)
            isIn(FSSpotify.FSDIR_SPOTIFY_ARTIST_RELATED) ->
                SpotifyClient.getArtist(justQuery)
            isIn(FSSpotify.FSDIR_SPOTIFY_ARTIST_ALBUMSN) ->
                SpotifyClient.getArtist(justQuery)
            isIn(FSSpotify.FSDIR_SPOTIFY_ARTIST_TRAKSN) ->
                SpotifyClient.getArtist(justQuery)
            isIn(FSSpotify.FSDIR_SPOTIFY_PENTRY) ->
                SpotifyClient.getPlaylist(justQuery)
            else ->
                UnsupportedOperationException("nie umiem inicjalizować SC")
        }
    }


    /**
     * Typed Any? because it may hold an album, artist, playlist or, for an unknown path, an
     * exception.
     */
    override var model: Any? = null

    constructor(s: XenoFile) : super(s){
        ustawDomyślnąFirst()
        // Defaults depend only on the path; the entity constructors below run this first and then
        // replace the model.
        fl = ustawDomyślnąFirst()
        sl = ""
        tl = "Spotify"
        desc = ""
    }

    //entry
    constructor(album: SpotifyAlbum):
            this(XenoFile(FSSpotify.FSDIR_SPOTIFY_AENTRY+"?${album.id}"))
            {model = album}

    constructor(artist: SpotifyArtist):
            this(XenoFile(FSSpotify.FSDIR_SPOTIFY_ARTENTRY+"?${artist.id}"))
    {model = artist}

    /**
     * The query part carries owner id and playlist id, with "??" when the owner is missing; for
     * example owner "abc" and id "123" give PENTRY + "?abc/123".
     */
    constructor(playlist: SpotifyPlaylist):
            this(XenoFile(FSSpotify.FSDIR_SPOTIFY_PENTRY+"?${playlist.owner?.id?:"??"}/${playlist.id}"))
    {model = playlist}

    /**
     * The model must hold the type matching the path, otherwise the cast throws
     * ClassCastException. Paths matching no branch leave the constructor defaults untouched.
     */
    override fun setLinesFromModel() {
        when{
            isIn(FSSpotify.FSDIR_SPOTIFY_AENTRY) ->
                ustawZAlbumu(model as SpotifyAlbum)
            isIn(FSSpotify.FSDIR_SPOTIFY_ARTENTRY) ->
                ustawZArtystu(model as SpotifyArtist)
            isIn(FSSpotify.FSDIR_SPOTIFY_ARTIST_ALBUMSN) ->
            {
                // The artist helper sets sl to the follower count; the next line overwrites it
                // with the view label, while fl and desc keep the artist's values.
                ustawZArtystu(model as SpotifyArtist)
                sl = XenoAmp.s(R.string.spotAlbums)
            }
            isIn(FSSpotify.FSDIR_SPOTIFY_ARTIST_TRAKSN) ->
            {
                ustawZArtystu(model as SpotifyArtist)
                sl = XenoAmp.s(R.string.spotTopTracks)
            }
            isIn(FSSpotify.FSDIR_SPOTIFY_ARTIST_RELATED) ->
            {
                ustawZArtystu(model as SpotifyArtist)
                sl = "Related arsitsts"
            }
            isIn(FSSpotify.FSDIR_SPOTIFY_PENTRY) ->
                ustawZPlaylisty(model as SpotifyPlaylist)
        }
    }

    /**
     * Yields the first image URL of the model. A wrong model type, a null or empty image list, or
     * a null URL all end in an empty path instead of an exception.
     */
    private val iconUrl: XenoFile by LateinitNonplayableModel (this, {
        when {
            isIn(FSSpotify.FSDIR_SPOTIFY_AENTRY) -> XenoFile(try{
                (it as SpotifyAlbum).images?.get(0)?.url?:""
            } catch (e:Exception) {""})
            isIn(FSSpotify.FSDIR_SPOTIFY_ARTENTRY)
                    ||isIn(FSSpotify.FSDIR_SPOTIFY_ARTIST_ALBUMSN)
                    ||isIn(FSSpotify.FSDIR_SPOTIFY_ARTIST_TRAKSN)
                    ||isIn(FSSpotify.FSDIR_SPOTIFY_ARTIST_RELATED) -> XenoFile(try{
                (it as SpotifyArtist).images?.get(0)?.url?:""
            } catch (e:Exception) {""})
            isIn(FSSpotify.FSDIR_SPOTIFY_PENTRY) -> XenoFile(try{
                (it as SpotifyPlaylist).images?.get(0)?.url?:""
            } catch (e:Exception) {""})
            else -> XenoFile()
        }
    })

    private fun ustawZAlbumu(album: SpotifyAlbum){
        this.fl = album.name
        // A null list, an empty list or a null name are all caught and give an empty line.
        this.sl = try{album.artists!![0]?.name!!}catch (e: Exception){""}
    }

    private fun ustawZArtystu(artist: SpotifyArtist){
        this.fl = artist.name
        // For example, 1200 followers give "♥1200", and missing follower data gives "♥0".
        this.sl = "♥${artist.followers?.total?:0}"
        this.desc = artist.genres?.joinToString(", ")?:""
    }

    private fun ustawZPlaylisty(playlist: SpotifyPlaylist){
        this.fl = playlist.name
        this.sl = XenoAmp.s(R.string.playlist)
        // The leading newline places the description on its own line below the other text.
        this.desc = "\n"+playlist.description
    }

    /**
     * Only artist entries build an artist query from the displayed name. Albums and playlists get
     * a container query with their own fallback icon and the flag set; every other path gets the
     * submenu icon with the flag cleared.
     */
    override fun createXGQ(): KwerendaGraficzna {
        return when{
            isIn(FSSpotify.FSDIR_SPOTIFY_ARTENTRY) ->
                KwerendaGraficzna.forArtist(firstLine(), "", iconUrl)
            isIn(FSSpotify.FSDIR_SPOTIFY_AENTRY) ->
                KwerendaGraficzna.forContainer(this, iconUrl, "icon!def_album", true)
            isIn(FSSpotify.FSDIR_SPOTIFY_PENTRY) ->
                KwerendaGraficzna.forContainer(this, iconUrl, "icon!playlist", true)
            else ->
                KwerendaGraficzna.forContainer(this, iconUrl, "icon!submenu", false)
        }

    }

    override fun menuCorrector(menu: Menu) {
        super.menuCorrector(menu)
        menu.removeItem(pl.dranonia.xenoamp.R.id.playlistCache)
        menu.removeItem(pl.dranonia.xenoamp.R.id.trackRecurs)
        menu.removeItem(pl.dranonia.xenoamp.R.id.syncIntoDB)
        if(isIn(FSSpotify.FSDIR_SPOTIFY_ARTENTRY)){
            menu.removeItem(pl.dranonia.xenoamp.R.id.trackRecurs)
            menu.removeItem(pl.dranonia.xenoamp.R.id.syncIntoDB)
        }
        // Follow is offered only for the three entity kinds whose follow calls obróbMenu handles.
        if(isIn(FSSpotify.FSDIR_SPOTIFY_ARTENTRY)
                    ||isIn(FSSpotify.FSDIR_SPOTIFY_AENTRY)
                    ||isIn(FSSpotify.FSDIR_SPOTIFY_PENTRY))
        {
            menu.add(0, R.id.menuItemFollow,0, R.string.follow)

        }

    }

    /**
     * The follow request runs in a kovenant task and is not awaited, so the menu returns at once.
     * The follow id is reported as handled even when no branch matched.
     */
    override fun obróbMenu(parentList: PlaylistFiled, cx: Context, itemid: Int): Boolean {
        return if(itemid == pl.dranonia.xenoamp.R.id.menuItemFollow) {
            when {
                isIn(FSSpotify.FSDIR_SPOTIFY_ARTENTRY) -> {
                    task {SpotifyClient.followArtist(justQuery, true)}
                }
                isIn(FSSpotify.FSDIR_SPOTIFY_AENTRY) -> {
                    task{SpotifyClient.followAlbum(justQuery, true)}
                }
                isIn(FSSpotify.FSDIR_SPOTIFY_PENTRY) -> {
                    task {SpotifyClient.followPlaylist(justQuery, true)}
                }
            }
            true
        }else
            super.obróbMenu(parentList, cx, itemid)
    }



    /**
     * Declared without initializers, so the primary constructor must assign all four; every
     * secondary constructor delegates to it.
     */
    override var fl: String
    override var sl: String
    override var tl: String
    override var desc: String

    /**
     * Fixed folders match their whole path, ignoring case. Category paths match only a prefix and
     * show justQuery. Any other path gets a placeholder label.
     */
    fun ustawDomyślnąFirst(): String {
        return when{
            path.equals(FSSpotify.FSDIR_SPOTIFY_ME, true) ->
                XenoAmp.context.getString(R.string.spotRoot)
            path.equals(FSSpotify.FSDIR_SPOTIFY_METRACKS, true) ->
                XenoAmp.context.getString(R.string.spotMyTracks)
            path.equals(FSSpotify.FSDIR_SPOTIFY_MEALBUMS, true) ->
                XenoAmp.context.getString(R.string.spotMyAlbums)
            path.equals(FSSpotify.FSDIR_SPOTIFY_MEARTISTS, true) ->
                XenoAmp.context.getString(R.string.spotMyArtists)
            path.equals(FSSpotify.FSDIR_SPOTIFY_MEPLAYLISTS, true) ->
                XenoAmp.context.getString(R.string.playlists)
            path.equals(FSSpotify.FSDIR_SPOTIFY_FEATUREDN, true) ->
                XenoAmp.context.getString(R.string.featuredPlaylists)
            path.equals(FSSpotify.FSDIR_SPOTIFY_NEWN, true) ->
                XenoAmp.context.getString(R.string.newTracks)
            path.startsWith(FSSpotify.FSDIR_SPOTIFY_CATENTRY, true) ->
            justQuery
            else -> "??? Spotify ???"
        }
    }
}
