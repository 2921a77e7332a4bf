/*
 * Holds one cover image found online, with its size, location, description, a rating and the name
 * of the plugin that produced it, and makes it Parcelable so it can be passed between Android
 * components.
 */
package pl.dranonia.xenoamp.covers

import android.os.Parcel
import android.os.Parcelable
import pl.dranonia.io.XenoFile

data class InternetowaOkladka(
		var width: Int = 0,
		var height: Int = 0,
		var url: XenoFile = XenoFile(),
		var contentDescription: String = "",
		var rating: Int = 0,
		var source: String = ""
) : Parcelable {
	/**
	 * Reads fields in exactly the order writeToParcel writes them: width, height, url path,
	 * description, rating, source. Changing only one side misaligns every field after that point.
	 */
	constructor(src: Parcel) : this(src.readInt(), src.readInt(), XenoFile(src.readString()), src.readString(), src.readInt(), src.readString())

	fun setUrl(u: String) {
		url = XenoFile(u)
	}

	override fun writeToParcel(dest: Parcel, flags: Int) {
		dest.writeInt(this.width)
		dest.writeInt(this.height)
		dest.writeString(this.url.path)
		dest.writeString(this.contentDescription)
		dest.writeInt(this.rating)
		dest.writeString(this.source)
	}

	override fun describeContents(): Int {
		return 0
	}

	companion object {
		@JvmField
		val CREATOR: Parcelable.Creator<InternetowaOkladka> = object : Parcelable.Creator<InternetowaOkladka> {
			override fun createFromParcel(src: Parcel): InternetowaOkladka {
				return InternetowaOkladka(src)
			}

			override fun newArray(size: Int): Array<InternetowaOkladka?> {
				return arrayOfNulls(size)
			}
		}
	}
}
