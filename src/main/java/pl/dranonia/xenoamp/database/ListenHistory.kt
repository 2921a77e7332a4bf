package pl.dranonia.xenoamp.database

import io.realm.RealmModel
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

@RealmClass
open class ListenHistory(
    var path: String = "",
    date: Long = 0,
    day: Long = 0
) : RealmModel {

    /**
     * Keyed by the millisecond date, not the path, so one path can appear many times.
     */
    @PrimaryKey var date = date
    var day = day

    /**
     * Any day argument is overwritten: date 90000000 gives day 86400000.
     */
    init {
        // day is always derived from date, truncated to a whole day in milliseconds
        this.day = (date / 86400000) * 86400000
    }

}
