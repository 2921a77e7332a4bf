package pl.dranonia.io

import pl.dranonia.data.NotifyingVector
import pl.dranonia.xenoamp.structures.XenoEntry

/**
 * DTO zwracane przez klienta FS przy zapytaniowaniu o poszczegolne podkatalogi
 */
data class FSDirResult(val list: NotifyingVector<XenoEntry>, val preSorted: Boolean = false, val getMoreFunction: ((String) -> FSDirResult)? = null, val contToken: String = "")
