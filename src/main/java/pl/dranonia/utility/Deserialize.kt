/*
 * Parses JSON and XML strings into classes through gson. JSON goes straight to a plain Gson. XML
 * is first parsed into a DOM, turned into a gson tree by drzewo, and then bound by a second Gson.
 * That Gson's factory handles shapes XML cannot mark, such as a single element where a list is
 * expected.
 */
package pl.dranonia.utility

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import org.w3c.dom.Element
import java.io.StringReader
import javax.xml.parsers.DocumentBuilderFactory
import org.xml.sax.InputSource

object Deserialize {
    private val gson = Gson()

    /**
     * XML is bound through the same tree gson reads: an attribute becomes "@name", a child element
     * its name (repeated ones an array), and text beside attributes or children "content".
     */
    private val xmlGson = GsonBuilder().registerTypeAdapterFactory(PojedynczyLubLista).create()

    fun <T> json(s: String, c: Class<T>): T = gson.fromJson(s, c)

    fun <T> xml(s: String, c: Class<T>): T {
        val dok = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(InputSource(StringReader(s)))
        // The root element is not a key: its attributes and children become the top-level fields
        // of c.
        return xmlGson.fromJson(drzewo(dok.documentElement), c)
    }

    private fun drzewo(e: Element): JsonElement {
        val o = JsonObject()
        val atrybuty = e.attributes
        for (i in 0 until atrybuty.length) {
            val a = atrybuty.item(i)
            // Namespace declarations are skipped, so xmlns and xmlns:x attributes never reach the
            // object.
            if (a.nodeName != "xmlns" && !a.nodeName.startsWith("xmlns:")) o.addProperty("@" + a.nodeName, a.nodeValue)
        }
        val tekst = StringBuilder()
        var dziecko = e.firstChild
        while (dziecko != null) {
            if (dziecko is Element) {
                val w = drzewo(dziecko)
                // For example, <a><b>1</b><b>2</b></a> gives {"b":["1","2"]}: the first b is
                // stored alone, and the second turns it into an array.
                when (val był = o.get(dziecko.nodeName)) {
                    null -> o.add(dziecko.nodeName, w)
                    is JsonArray -> był.add(w)
                    else -> o.add(dziecko.nodeName, JsonArray().apply { add(był); add(w) })
                }
            } else if (dziecko.nodeType == org.w3c.dom.Node.TEXT_NODE || dziecko.nodeType == org.w3c.dom.Node.CDATA_SECTION_NODE) {
                tekst.append(dziecko.nodeValue)
            }
            dziecko = dziecko.nextSibling
        }
        // An element with no attributes and no children becomes its text with whitespace kept. For
        // example, <t>x</t> gives "x" and an empty <t/> gives "".
        if (o.size() == 0) return JsonPrimitive(tekst.toString())
        // Text beside children or attributes is stored trimmed under content, and whitespace-only
        // text between child elements is dropped.
        if (tekst.isNotBlank()) o.addProperty("content", tekst.toString().trim())
        return o
    }

    /**
     * A single element read into a list becomes a one-item list, and bare text read into an
     * object becomes its "content".
     */
    private object PojedynczyLubLista : TypeAdapterFactory {
        override fun <T> create(gson: Gson, type: TypeToken<T>): TypeAdapter<T>? {
            val raw = type.rawType
            // Scalars and raw trees are left to gson's own adapters.
            if (raw.isPrimitive || raw.isEnum || raw == String::class.java || Number::class.java.isAssignableFrom(raw)
                    || raw == java.lang.Boolean::class.java || raw == java.lang.Character::class.java || JsonElement::class.java.isAssignableFrom(raw)) return null
            val lista = Collection::class.java.isAssignableFrom(raw) || raw.isArray
            // getDelegateAdapter skips this factory for the type itself. The delegate still asks
            // gson for the adapters of its fields, so the wrapping applies at every nesting level.
            val delegat = gson.getDelegateAdapter(this, type)
            val drzewa = gson.getAdapter(JsonElement::class.java)
            return object : TypeAdapter<T>() {
                // Writing is passed through unchanged; only reading is adjusted.
                override fun write(out: JsonWriter, value: T) = delegat.write(out, value)
                override fun read(r: JsonReader): T {
                    var e = drzewa.read(r)
                    // A JSON null read into a list is passed on as is, not wrapped.
                    if (lista && !e.isJsonArray && !e.isJsonNull) e = JsonArray().apply { add(e) }
                    else if (!lista && e.isJsonPrimitive) e = JsonObject().apply { add("content", e) }
                    return delegat.fromJsonTree(e)
                }
            }
        }
    }
}
