package pl.dranonia.xenoamp.structures

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

//tego nie da się uprościć? [oblicz] diselegator??
class LateinitNonplayableModel<A, T>(private val thiz: EntryType.NonplayableInterface<T>, private val fn: (T?) -> A) : ReadOnlyProperty<Any?, A> {
    /**
     * Loads the model only while it is null; a failed load is ignored and tried again on the next
     * read.
     */
    override fun getValue(thisRef: Any?, property: KProperty<*>): A {
        if(thiz.model == null) {
            try {
                thiz.obtainModel()
            } catch (e: Exception) {
                //do nothing would be nice
            }
        }
        // fn runs on every read, not once, and gets a null model if loading failed.
        return fn(thiz.model as T)
    }
}
