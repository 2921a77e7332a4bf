package pl.dranonia.xenoamp.structures

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

//tego nie da się uprościć? [oblicz] diselegator??
class LateinitPlayableModel<A, T>(private val thiz: EntryType.PlayableInterface<T>, private val fn: (T?) -> A) : ReadOnlyProperty<Any?, A> {
    /**
     * Same as the nonplayable version: loads once while null, ignores failures, retries on the
     * next read.
     */
    override fun getValue(thisRef: Any?, property: KProperty<*>): A {
        if(thiz.model == null) {
            try {
                thiz.obtainModel()
            } catch (e: Exception) {
                //do nothing would be nice
            }
        }
        // Evaluated on each access; a failed load passes null to fn.
        return fn(thiz.model as T)
    }
}
