/*
 * Realm helpers for iterating a RealmList and saving one model or a list as an upsert in a
 * transaction. Also copies a raw resource into app storage so it can be opened as a Realm file.
 */
package pl.dranonia.android

import android.content.Context
import io.realm.Realm
import io.realm.RealmConfiguration
import io.realm.RealmList
import io.realm.RealmModel
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

val RealmList<RealmModel>.iterable: Iterable<RealmModel> get() {
    val thisIterable: RealmList<RealmModel> = this

    return object : Iterable<RealmModel> {
        val lista = thisIterable

        override fun iterator(): Iterator<RealmModel> = object : Iterator<RealmModel> {
            // Starts at -1 because next increments before it reads, so the first call reads index
            // 0.
            var index = -1
            override fun hasNext(): Boolean = index + 1 < lista.size
            override fun next(): RealmModel = lista[++index]!!
        }
    }
}

fun RealmModel.save() {
    Realm.getDefaultInstance().use {
        it.beginTransaction()
        // copyToRealmOrUpdate upserts by primary key, so saving an object that already exists
        // replaces it instead of adding a duplicate.
        it.copyToRealmOrUpdate(this)
        it.commitTransaction()
    }
}

fun List<RealmModel>.saveAll() {
    Realm.getDefaultInstance().use {
        it.executeTransaction { r ->
            r.copyToRealmOrUpdate(this)
        }
    }
}

fun copyBundledRealmFile(c: Context, inputStream: InputStream, outFileName: String): File? {
    try {
        val file = File(c.filesDir, outFileName)
        inputStream.use {
            FileOutputStream(file).use { outputStream ->
                inputStream.copyTo(outputStream)
            }
        }
        return file
    } catch (e: IOException) {
        e.printStackTrace()
        // Null tells openRealmFile to skip opening the file.
        return null
    }
}

fun openRealmFile(c: Context, resId: Int) {
    val resInputStream = c.getResources().openRawResource(resId)
    val file = copyBundledRealmFile(c, resInputStream, "jakis.realm")
    if (file != null) {
        // The instance is opened and closed at once, so nothing stays open; the name refers to the
        // copy written into filesDir.
        Realm.getInstance(RealmConfiguration.Builder().name(file.name).build()).close()
    }
}
