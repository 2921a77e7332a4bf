// Stand-in for ir.sohreco.androidfilechooser (not served; the app used a copy taking its own
// XenoFile, so this builds with the app): lists folders through XenoFile, goes down on a tap and
// up on "..", and hands the chosen folder's path to the listener.
package ir.sohreco.androidfilechooser

import android.app.Dialog
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import android.widget.ArrayAdapter
import android.widget.ListView
import pl.dranonia.io.FSXeno
import pl.dranonia.io.XenoFile

class FileChooserDialog : DialogFragment() {
    enum class ChooserType { DIRECTORY_CHOOSER }

    interface ChooserListener {
        fun onSelect(path: String)
    }

    class Builder(typ: ChooserType, private val listener: ChooserListener) {
        private var początkowy = XenoFile(FSXeno.FSDIR_XENOROOT)
        private var tekstPrzycisku: String? = null

        fun setInitialDirectory(dir: XenoFile): Builder {
            początkowy = dir
            return this
        }

        fun setSelectDirectoryButtonText(text: String): Builder {
            tekstPrzycisku = text
            return this
        }

        fun build(): FileChooserDialog = FileChooserDialog().also {
            it.słuchacz = listener
            it.katalog = początkowy
            it.tekstPrzycisku = tekstPrzycisku
        }
    }

    private class Pozycja(val etykieta: String, val plik: XenoFile)

    private var słuchacz: ChooserListener? = null
    private var katalog = XenoFile(FSXeno.FSDIR_XENOROOT)
    private var tekstPrzycisku: String? = null
    private val pozycje = ArrayList<Pozycja>()
    private lateinit var adapter: ArrayAdapter<String>

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ctx = requireContext()
        adapter = ArrayAdapter(ctx, android.R.layout.simple_list_item_1, ArrayList<String>())
        val lista = ListView(ctx)
        lista.adapter = adapter
        lista.setOnItemClickListener { _, _, i, _ -> wczytaj(pozycje[i].plik) }
        val builder = AlertDialog.Builder(ctx).setTitle(katalog.path).setView(lista)
            .setPositiveButton(tekstPrzycisku ?: getString(android.R.string.ok)) { _, _ -> słuchacz?.onSelect(katalog.path) }
        wczytaj(katalog)
        return builder.create()
    }

    /** Lists dir off the main thread, then shows it. */
    private fun wczytaj(dir: XenoFile) {
        val główny = Handler(Looper.getMainLooper())
        Thread {
            val dzieci: List<XenoFile> = try {
                dir.newListFiles().list.filter { it.isDirectory }
            } catch (e: Exception) {
                emptyList()
            }
            główny.post { pokaż(dir, dzieci) }
        }.start()
    }

    private fun pokaż(dir: XenoFile, dzieci: List<XenoFile>) {
        katalog = dir
        pozycje.clear()
        val rodzic = dir.parentFile
        if (rodzic.path != dir.path) pozycje.add(Pozycja("..", rodzic))
        dzieci.forEach { pozycje.add(Pozycja(it.name + "/", it)) }
        adapter.clear()
        adapter.addAll(pozycje.map { it.etykieta })
        dialog?.setTitle(dir.path)
    }
}
