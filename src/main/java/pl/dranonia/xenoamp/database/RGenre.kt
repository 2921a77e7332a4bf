/*
 * Stores one Realm record per genre, with the name itself as primary key.
 */
package pl.dranonia.xenoamp.database

import io.realm.RealmModel
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

@RealmClass
open class RGenre(name: String = "") : RealmModel {

    @PrimaryKey var name: String = name
}
