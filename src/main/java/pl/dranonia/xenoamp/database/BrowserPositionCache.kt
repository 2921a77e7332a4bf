/*
 * Persists, through Realm, a row and shift value for each path string.
 */
package pl.dranonia.xenoamp.database

import io.realm.RealmModel
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

@RealmClass
open class BrowserPositionCache(
    path: String = "",
    row: Int = 0,
    shift: Int = 0
) : RealmModel {

    /**
     * Primary key, so Realm keeps at most one record per path.
     */
    @PrimaryKey var path: String = path
    var row: Int = row
    var shift: Int = shift
}
