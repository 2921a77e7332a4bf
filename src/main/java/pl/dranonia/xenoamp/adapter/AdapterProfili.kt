/*
 * Keeps one shared, ordered list of named DSP presets, shows it through a spinner adapter and
 * stores it as JSON in the app's data directory. The companion's init loads the list once, the
 * first time the class is used. It converts and deletes an existing presets.xml, and otherwise
 * parses presets.json. If the result is empty, it adds a single default preset. The add, delete
 * and rename helpers change the shared list and then call save, which rewrites the whole file.
 * Every adapter instance reads the same companion list.
 */
package pl.dranonia.xenoamp.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.google.gson.Gson
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.util.Vector
import org.jdom2.input.SAXBuilder
import pl.dranonia.android.withView
import pl.dranonia.data.NotifyingVector
import pl.dranonia.io.XenoFile
import pl.dranonia.utility.Deserialize
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.XenoAmp
import pl.dranonia.xenoamp.dsp.DSPProfilePot
import pl.dranonia.xenoamp.dsp.DSPProfilesJson
import pl.dranonia.xenoamp.dsp.PotentiometerGroup
import pl.dranonia.xenoamp.helper.ViperUtils
import pl.dranonia.xenoamp.helper.XenoApiTesters

class AdapterProfili : BaseAdapter() {

	/**
	 * Dropdown rows inflate drop_item, while getView inflates drop_header for the closed spinner;
	 * both reuse convertView and put the preset name into text1.
	 */
	override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View? {
		val result = convertView ?: LayoutInflater.from(parent.context)?.inflate(R.layout.drop_item, parent, false)

		result?.withView<TextView>(R.id.text1) {
			text = getName(position)
		}

		return result
	}

	override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
		val result = convertView ?: LayoutInflater.from(parent.context)?.inflate(R.layout.drop_header, parent, false)

		result?.withView<TextView>(R.id.text1) {
			text = getName(position)
		}

		return result
	}

	override fun getCount(): Int {
		return newProfile.size
	}

	override fun getItem(position: Int): DSPProfilePot.DSPProfileJson {
		return newProfile.get(position)
	}

	override fun getItemId(position: Int): Long {
		return position.toLong()
	}

	init {
		// Each new adapter registers with the shared vector, so rename's notifyAdapters call
		// reaches it.
		newProfile.registerAdapter(this)
	}

	companion object {

		private val newProfile = NotifyingVector<DSPProfilePot.DSPProfileJson>()

		private val plikJson = XenoFile(XenoAmp.dataDir(),"presets.json")

		private val plikXml = File(XenoAmp.dataDir(),"presets.xml")

	    val profileListForPrefs: Array<String>
		  get() {
		        val res = Array(newProfile.size) { "" }

				res.indices.forEach { res[it] = getName(it) }

		        return res
		    }

	    private fun createEmptyPreset(nazwa: String): DSPProfilePot.DSPProfileJson {
		    var p = DSPProfilePot.DSPProfileJson()
		    p.name = nazwa

		    // The strength pot's upper value is 1000 when the tester reports strength support, and
		    // 1 otherwise.
		    p.BASX = arrayListOf(DSPProfilePot(0f,if(XenoApiTesters.bbStrengtSupported) 1000f else 1f,0f,0f))
		    p.VIRT = arrayListOf(DSPProfilePot(0f,if(XenoApiTesters.virtuStrengtSupported) 1000f else 1f,0f,0f))

		    // Creates one pot per band frequency: EQUA uses the platform equalizer's bands and
		    // levels, and EQUV uses those from ViperUtils.
		    p.EQUA = XenoApiTesters.androidEqFreqs.mapIndexed { index, value -> DSPProfilePot(XenoApiTesters.androidEqLoLevel, XenoApiTesters.androidEqHiLevel, 0f, value) }.toMutableList()
		    p.EQUV = ViperUtils.eqFreqs.mapIndexed { index, value -> DSPProfilePot(ViperUtils.eqLoLevel, ViperUtils.eqHiLevel, 0f, value) }.toMutableList()

		    return p
	    }

	    /**
	     * Synchronized on the companion, so concurrent saves do not interleave. An IOException is
	     * swallowed, which leaves only the in-memory list changed.
	     */
	    @Synchronized
	    fun save() {
		    try {
			    val gson = Gson()
				val j = DSPProfilesJson()
			    j.preset = newProfile.toMutableList()
			    BufferedWriter(FileWriter(plikJson.path)).use {
				    it.write(gson.toJson(j))
			    }
		    } catch (e: IOException) {
		    }
	    }

	    fun getItem(jaki: String): DSPProfilePot.DSPProfileJson? {
			return newProfile.firstOrNull { it.name == jaki }
	    }

		fun getName(position: Int): String {
			return newProfile[position].name
		}

	    fun delete(currentProfile: String) {
		    newProfile.removeAll { it.name == currentProfile }
		    save()
	    }

	    fun rename(z: String, na: String) {
			newProfile.firstOrNull { it.name == z }?.let {
				it.name = na
				newProfile.notifyAdapters()
				save()
			}
	    }

	    fun add(wybranaNazwa: String) {
		  // A name that is already in the list is ignored, so add creates no duplicate name and
		  // does not save.
		  if (!newProfile.any{ it.name ==  wybranaNazwa }) {
			newProfile.add(createEmptyPreset(wybranaNazwa))
			save()
		  }
	    }

	    fun add(wybranaNazwa: String, tablica: IntArray) {
			if (!newProfile.any{ it.name ==  wybranaNazwa }) {
			  val p = createEmptyPreset(wybranaNazwa)
			  p.equalizerFromArray(tablica)
			  newProfile.add(p)
			  save()
		  }
	    }

		/**
		 * Returns -1 when no preset has that name; like getItem, it takes the first match.
		 */
		fun getItemNumber(jaki: String): Int {
			return newProfile.indexOfFirst { it.name == jaki }
		}

		/**
		 * Runs after the three properties above, because companion members initialize in
		 * declaration order. A missing or unparsable JSON file gives an empty set instead of an
		 * exception.
		 */
		init {
			//wczytaj stary xml na razie
			val convertedFromXml = plikXml.exists()
			val profilesJson = if(convertedFromXml) konwerterXmlJson() else try {
				Deserialize.json(plikJson.text, DSPProfilesJson::class.java)
			} catch (ex: Throwable) {
				DSPProfilesJson()
			}

			//wrzuc je do vectora
			profilesJson.preset?.forEach { newProfile.add(it) }
			// The converted presets are written to JSON immediately, because konwerterXmlJson has
			// already deleted the XML file.
			if (convertedFromXml) save()

			if (newProfile.size == 0) {
				val x = XenoAmp.context.getString(R.string.profileDefault)
				add(x)
				save()
			}
		}

		private fun konwerterXmlJson(): DSPProfilesJson {
			val doc = SAXBuilder().build(plikXml)

			var dspset = DSPProfilesJson()
			val preset = Vector<DSPProfilePot.DSPProfileJson>()
			dspset.preset = preset

			doc?.rootElement?.children?.forEach{

				// Each root child becomes a default preset named by its name attribute. Any of its
				// children whose uid is EQUA, BASX or VIRT replaces that group, and other uids are
				// skipped, so EQUV keeps its defaults.
				val newp = createEmptyPreset(it.getAttributeValue("name"))

				for(splitter in it.children) {
					val p = PotentiometerGroup(splitter.children.size, splitter)
					when (p.uid) {
						"EQUA" -> newp.EQUA = p.convert()
						"BASX" -> newp.BASX = p.convert()
						"VIRT" -> newp.VIRT = p.convert()
					}
				}

				preset.add(newp)
			}

			plikXml.delete()

			return dspset
		}
	}
}
