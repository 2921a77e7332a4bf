package pl.dranonia.io

import com.orhanobut.logger.Logger
import jcifs.smb.SmbAuthException
import jcifs.smb.SmbFile
import pl.dranonia.data.NotifyingVector
import pl.dranonia.xenoamp.XenoAmp
import pl.dranonia.xenoamp.exception.CredentialsException
import pl.dranonia.xenoamp.structures.EnterableContainerSambaDirectory
import pl.dranonia.xenoamp.structures.Entry
import pl.dranonia.xenoamp.structures.Playable
import pl.dranonia.xenoamp.structures.PlayableSamba
import pl.dranonia.xenoamp.structures.XenoEntry
import pl.dranonia.xenoamp.structures.XenoEntryDummy
import java.net.MalformedURLException

class FSSamba : FSComponent() {
    override fun services(ścieżka: XenoFile): Boolean = ścieżka.isIn(FSDIR_SMB_ROOT)

    override fun entry(ście: XenoFile): XenoEntry {
        return when {
            ście.isAudio() -> PlayableSamba(ście)
            ście.isDirectory -> EnterableContainerSambaDirectory(ście)
            else -> XenoEntryDummy(ście.name, ście.path)
        }
    }

    override fun getDir(d: XenoFile, f: XenoFileFilter?): FSDirResult {
        val r = NotifyingVector<XenoEntry>()

        // When SMB is switched off the whole try block is skipped and the empty vector is
        // returned.
        if (!XenoAmp.noSamba)
            try {
                // pathWithPassword carries the credentials into the jcifs URL, while the log
                // message below uses the plain path.
                val smb = SmbFile(d.pathWithPassword)
                // skip hidden entries and administrative shares
                val smbFiles = smb.listFiles()
                    .filterNot { file -> file.name.startsWith(".") }
                    .filterNot { file -> file.name.endsWith("\$/") }

                val filesNew = smbFiles.map { (Entry(it.path)) }
                for (e in filesNew) {
                    // Without a filter only playables and directories are kept; with a filter the
                    // filter alone decides, receiving the entry as a XenoFile.
                    if (f == null && (e is Playable<*> || e.isDirectory)) {
                        r.add(e)
                        continue
                    }
                    if (f != null && f.accept(e as XenoFile)) r.add(e)
                }
            } catch (e: MalformedURLException) {
                // A malformed URL is only logged, so the caller gets an empty listing.
                Logger.d("Bad SMB url:" + d.path)
            } catch (e: SmbAuthException) {
                Logger.e(e, "Smb auth exception:")
                // Authentication failure is rethrown as CredentialsException carrying d, so it
                // reaches the caller instead of an empty result.
                throw CredentialsException(d)
            }


        return FSDirResult(r)
    }

    companion object {
        var FSDIR_SMB_ROOT = "smb://"
    }
}
