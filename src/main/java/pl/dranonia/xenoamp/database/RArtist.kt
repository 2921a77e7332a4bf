/*
 * Holds a Realm-stored artist record keyed by id, with name, sName and mbId strings; album records
 * point to these through their artist lists.
 */
package pl.dranonia.xenoamp.database

import io.realm.RealmModel
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

@RealmClass
open class RArtist(
    id: String = "",
    name: String = "",
    sName: String = "",
    mbId: String = ""
) : RealmModel {

    @PrimaryKey var id: String = id
    var name: String = name
    var sName: String = sName
    var mbId: String = mbId
}
