/*
 * Holds a Realm-stored album record keyed by id, with title, sTitle, year, mbId and gain, and
 * links to artist records through a list of RArtist objects.
 */
package pl.dranonia.xenoamp.database

import io.realm.RealmList
import io.realm.RealmModel
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

@RealmClass
open class RAlbum(
    id: String = "",
    title: String = "",
    sTitle: String = "",
    artist: RealmList<RArtist>? = RealmList(),
    year: Int = 0,
    mbId: String = "",
    gain: Float = 0F
) : RealmModel {

    @PrimaryKey var id: String = id
    var title: String = title
    var sTitle: String = sTitle
    /**
     * Nullable; when no list is passed it starts as an empty RealmList.
     */
    var artist: RealmList<RArtist>? = artist
    var year: Int = year
    var mbId: String = mbId
    var gain: Float = gain
}
