/*
 * Calibrates audio in two ways and reports every result to a CalibratorListener from background
 * threads. The speaker and microphone checks play a 20 Hz to 18 kHz chirp while recording the
 * microphone to a PCM file. They then run an FFT over the recording and produce a level per
 * frequency in hundredths of dB, subtracting this device's microphone corrections when those were
 * loaded, and centred on zero. The headphone test finds a level for each equalizer band by
 * bisection, driven by the user's answers and by nextHeadphoneTest. przygotujDaneKalibracji loads
 * the correction tables from an XML file, updated from a zipped remote copy when that copy is
 * newer.
 */
package pl.dranonia.xenoamp.helper

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import android.util.SparseIntArray
import com.crashlytics.android.Crashlytics
import com.orhanobut.logger.Logger
import de.greenrobot.event.EventBus
import edu.emory.mathcs.jtransforms.fft.FloatFFT_1D
import nl.komponents.kovenant.task
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory
import pl.dranonia.io.XenoFile
import pl.dranonia.io.XenoFileInputStream
import pl.dranonia.io.XenoFileOutputStream
import pl.dranonia.threading.StoppableRunnable
import pl.dranonia.utility.PinkNoise
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.XenoAmp
import pl.dranonia.xenoamp.event.EventKomunikatuBledu
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.Vector
import java.util.zip.ZipInputStream
import kotlin.math.exp
import kotlin.math.log10
import kotlin.math.pow

/**
 * Holds shared state for the run: the cancel flag, the user's answers, the current headphone band
 * and the device correction tables.
 */
class XenoAudioCalibrators {
    public var listener: CalibratorListener? = null
    /**
     * Set by cancel() on the calling thread and read by the worker threads, so it is volatile so
     * those threads see the change.
     */
    @Volatile
    private var cancelled = false
    /**
     * słyszał and niesłyszał are set by the user's answer and polled by the replay loop in
     * grajDźwiękAudiogramu. That loop clears both before each new level, so an answer always
     * refers to the tone being played.
     */
    @Volatile
    private var słyszał = false
    @Volatile
    private var niesłyszał = false
    /**
     * One slot per band of dajFreqs(), filled by runSingleFreqTest with the bisection result times
     * 100.
     */
    private lateinit var hpCalibratedValues: IntArray
    /**
     * Parallel to hearableFreqsCorrValues and filled only by getDeviceData. Until then both are
     * uninitialized, and callers use the UninitializedPropertyAccessException to detect that.
     */
    private lateinit var hearableFreqs: IntArray
    private lateinit var hearableFreqsCorrValues: IntArray
    private val duration = 1 // seconds
    private val sampleRate = 48000
    /**
     * 48000 samples, one second of mono audio, so generateChirp returns 96000 bytes of 16-bit PCM.
     */
    private val numSamples = duration * sampleRate

    private val f0: Double = 20.toDouble() // Start frequency (Hz)
    private val fe: Double = 18000.toDouble() // End frequency (Hz)
    /**
     * Sweep speed in Hz per second: (18000 - 20) / 1 = 17980.
     */
    private val chripRate = (fe - f0) / duration
    private val chripRepeats = 5
    private val audiogramDługośćTonu = 1 //S
    /**
     * -1 means no headphone test is running. Otherwise it is the index of the band being tested in
     * dajFreqs().
     */
    private var headphoneTestPhase = -1 //testujemy NIC :)

    enum class CalibError {
        NORMALIZE, FFT, RECORD, FFTOOM
    }

    /**
     * Callbacks arrive on worker threads. onBeginPhase receives a phase code 0 to 4 from the chirp
     * calibrations, but the frequency in Hz from the headphone test.
     */
    interface CalibratorListener{
        fun onBeginTest()
        fun onBeginPhase(freq: Int)
        fun onEndTest(wyniki: IntArray)
        fun onPhaseDone()
        fun onError(e: CalibError)
        fun onRange(freq: Int, vol: Int)
        fun onCancel()
        fun onDeviceDataReady(success: Boolean)
    }

    /**
     * Runs on a new thread: phase 0 records the chirps, then phase 1 turns the recording into one
     * centred level per band of dajFreqs().
     */
    public fun calibrateEqualizer(){
        cancelled = false
        Thread(
            object : StoppableRunnable() {
                public override fun execute(){
                    //nagraj dźwięk
                    listener?.onBeginPhase(0)
                    if(isCancelled) return
                    recordChirps()
                    // Checks the class flag as well, because recordChirps calls cancel() when
                    // recording fails.
                    if(isCancelled || cancelled) return
                    Logger.d("FFT")
                    listener?.onBeginPhase(1)
                    //fft
                    if(isCancelled) return
                    // A null result means pcmNaFFTNormalizowane has already reported FFTOOM, so
                    // the listener then receives a second error before cancelling.
                    val fftResult = pcmNaFFTNormalizowane(dajFreqs())
                    if(fftResult == null) {
                        listener?.onError(CalibError.NORMALIZE)
                        cancel()
                        return
                    }
                    listener?.onEndTest(fftResult)
                }
            }
        ).start()
    }

    /**
     * Same recording path as calibrateEqualizer, but it measures the 117 semitone frequencies. It
     * then checks the spread of the result before deciding whether to deliver it.
     */
    public fun calibrateMicrophone(){
        cancelled = false
        Thread(
                object : StoppableRunnable() {
                    public override fun execute(){
                        try {
                            listener?.onBeginPhase(2)
                            //nagraj dźwięk
                            if (isCancelled) return
                            recordChirps()
                            //fft
                            if (isCancelled || cancelled) return
                            Logger.d("FFT")
                            listener?.onBeginPhase(3)
                            val fftResult = pcmNaFFTNormalizowane(dajTabelęSłyszalnychDźwięków())
                            if (fftResult == null) {
                                listener?.onError(CalibError.FFT)
                                cancel()
                                return
                            }
                            if (isCancelled) return
                            // Maps each distinct level to how often it occurs. get returns 0 for
                            // an absent key, and the array keeps its keys sorted ascending.
                            val ht = SparseIntArray() //pod histogram
                            for (jest in 0 until fftResult.size) {  //wypełniamy histogram
                                var czyJest = ht.get(fftResult[jest])
                                ht.append(fftResult[jest], ++czyJest)
                            }
                            if (isCancelled) return
                            var histMax = 0
                            var indxMax = 0
                            // Finds the most frequent level among levels of at least 1000, that is
                            // 10 dB in hundredths.
                            for (jeszcze in 0 until ht.size()) {
                                if (ht.valueAt(jeszcze) > histMax && ht.keyAt(jeszcze) >= 1000) {
                                    histMax = ht.valueAt(jeszcze)
                                    indxMax = ht.keyAt(jeszcze)
                                }
                            }
                            if (isCancelled) return
                            // With sorted keys, the last key is the highest level. Example: mode
                            // 1200 seen 8 times and a highest level of 1350 gives a gap of 150.
                            val diffMaxMax = ht.keyAt(ht.size() - 1) - indxMax //diffMaxMax to rozpiętość od najczęstszej wartości do największej
                            // If more than 5 results share the mode and the highest level lies
                            // within 200 of it, the listener gets phase 4 and no onEndTest.
                            if (histMax > 5 && diffMaxMax <= 200) {
                                listener?.onBeginPhase(4)
                            } else {
                                if (isCancelled) return
                                listener?.onEndTest(fftResult)
                            }
                        } catch (ex: SecurityException) {
                            EventBus.getDefault().post(EventKomunikatuBledu(R.string.errorLenovo))
                        }
                    }
                }
        ).start()
    }

    /**
     * Starts the interactive test at band 0 with the music stream at full volume. Each band runs
     * on its own thread and ends with onPhaseDone. The caller then moves on with
     * nextHeadphoneTest.
     */
    public fun calibrateHeadphones(){
        cancelled = false
        try {
            val am = XenoAmp.context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            am.setStreamVolume(
                    AudioManager.STREAM_MUSIC,
                    am.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                    0)
            hpCalibratedValues = IntArray(dajFreqs().size)
            listener?.onBeginTest()
            headphoneTestPhase = 0
            runSingleFreqTest(dajFreqs()[headphoneTestPhase].toInt())
        } catch (ex: SecurityException) {
            cancelled = true
            EventBus.getDefault().post(EventKomunikatuBledu(R.string.errorLenovo))
        }
    }

    public fun isHeadphoneTestInProgress() : Boolean
    {
        return headphoneTestPhase != -1
    }

    /**
     * Call only after onPhaseDone, because the band's worker stores its result at the current
     * headphoneTestPhase when it finishes. After the last band the phase returns to -1 and the
     * normalized results go to onEndTest.
     */
    public fun nextHeadphoneTest(){
        headphoneTestPhase++
        if(headphoneTestPhase >= dajFreqs().size){
            Logger.d("Wyniki:"+hpCalibratedValues.joinToString())
            headphoneTestPhase=-1
            listener?.onEndTest(normalizeDecibels(hpCalibratedValues))
        }
        else{
            runSingleFreqTest(dajFreqs()[headphoneTestPhase].toInt())
        }
    }

    public fun słyszałem(){
        słyszał=true
        niesłyszał=false
    }

    public fun nieSłyszałem(){
        słyszał=false
        niesłyszał=true
    }

    /**
     * onCancel fires before the listener is dropped. After that, no callback from any running
     * worker reaches anyone.
     */
    public fun cancel(){
        cancelled = true
        headphoneTestPhase = -1
        listener?.onCancel()
        listener = null
    }

    /**
     * Recursive bisection over tone levels in the scalar units of newMilliBellToScalar. It plays
     * the middle level until the user answers. If the tone was heard, the search goes on in the
     * lower half, otherwise in the upper half. Example from 0..999: middle 499, heard, so 0..499
     * with middle 249, and so on, about ten steps. Returns the lower bound once the range is
     * narrower than 2. Returns -1 if cancelled on entry and 0 if cancelled while waiting.
     */
    private fun grajDźwiękAudiogramu(freq: Int, minPodbicie: Int, maxPodbicie: Int): Int {
        var trvlerMin = minPodbicie
        var trvlerMax = maxPodbicie
        if(cancelled){
            Logger.d("Bisekcja - kansel")
            return -1
        }
        if(trvlerMax - trvlerMin < 2) {
            Logger.d("Bisekcja bailout")
            return trvlerMin} //koniec bisekcji
        val middle = (trvlerMax - trvlerMin)/2 + trvlerMin
        val pink = generujTonAudiogramu(freq, middle)
        Logger.d("Bisekcja $trvlerMin-$trvlerMax srodek:$middle")
        listener?.onRange(freq, middle)
        słyszał=false
        niesłyszał=false
        // A new AudioTrack is built and released on each pass, so the tone repeats about every 1.5
        // s until an answer or a cancel.
        do{
            // From API 23 the builder plays on the front-left channel only. Older versions use the
            // mono stream constructor in static mode.
            val at = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                AudioTrack.Builder()
                        .setAudioAttributes(AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                .build())
                        .setAudioFormat(AudioFormat.Builder()
                                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                .setSampleRate(sampleRate)
                                .setChannelMask(AudioFormat.CHANNEL_OUT_FRONT_LEFT)
                                .build())
                        .setBufferSizeInBytes(pink.size)
                        .build()
            } else {
                @Suppress("DEPRECATION")
                AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
                        AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                        pink.size, AudioTrack.MODE_STATIC)
            }
            try{
                at.write(pink, 0, pink.size)
                at.play()
                // The tone holds one second of samples, and the extra 500 ms leaves a gap before
                // it repeats.
                Thread.sleep(500+audiogramDługośćTonu*1000.toLong())
            }
            catch (e: InterruptedException){
                e.printStackTrace()
            }
            catch (ill: IllegalStateException){
                Logger.d("Problem z track play")
            }
            finally {
                at.release()
            }
        } while (!słyszał && !niesłyszał && !cancelled)
        return if(słyszał){
            Logger.d("Słyszał")
            grajDźwiękAudiogramu(freq, trvlerMin, middle)
        } else if(niesłyszał) {
            Logger.d("Nie słyszał")
            grajDźwiękAudiogramu(freq, middle, trvlerMax)
        } else {
            0
        }
    }

    /**
     * Runs a single band on a new thread. Any exception from the bisection is only logged and
     * leaves that slot at its previous value, and onPhaseDone is still sent so the caller can
     * advance.
     */
    private fun runSingleFreqTest(freq: Int){
        Thread(
                object : StoppableRunnable() {
                    public override fun execute(){
                        listener?.onBeginPhase(freq)
                        Logger.d("Test for:"+freq+"Hz")
                        try{
                            // Example: a bisection result of 499 is stored as 49900.
                            hpCalibratedValues[headphoneTestPhase] = grajDźwiękAudiogramu(freq, 0, 999)*100
                        }
                        catch (e: Exception){
                            Logger.d("Problem w kalibracji słuchawek:", e)
                        }
                        listener?.onPhaseDone()
                    }
                }
        ).start()
    }

    /**
     * Records the microphone to kalibrator.pcm while a second thread plays the chirp five times at
     * 75% of the music stream's maximum volume. The previous volume is restored at the end,
     * including after a failure.
     */
    private fun recordChirps(){
        val chirp = generateChirp()
        val am = XenoAmp.context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val audioVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC)
        val audioMax = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // Example: a maximum of 15 gives (15 × 0.75).toInt() = 11.
        val vol = (audioMax * 0.75f).toInt()
        am.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0)
        Logger.d("Tworze nowy playable")
        // Deletes the old recording so the file holds only this run. pcmNaFFTNormalizowane reads
        // the same path.
        val myFile = File(XenoAmp.dataDir(), "kalibrator.pcm")
        if(myFile.exists()){
            myFile.delete()
        }
        var fOut: FileOutputStream? = null
        var audioRecorder: AudioRecord? = null
        try {
            myFile.createNewFile()
            fOut = FileOutputStream(myFile)
            val myOutWriter = BufferedOutputStream(fOut)
            val dos = DataOutputStream(myOutWriter)
            val bufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT)
            audioRecorder = AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize)
            val sTime = System.currentTimeMillis()
            val audioData = ShortArray(bufferSize)
            Logger.d("Begin recording")
            // Recording starts before the player thread is created, so the capture includes the
            // silence before the first chirp.
            audioRecorder.startRecording()
            val chirpThread = Thread(
                    object : StoppableRunnable() {   //tu puścimy cwirk
                        public override fun execute(){
                            Logger.d("Start odtwarzania")
                            val at = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                AudioTrack.Builder()
                                        .setAudioAttributes(AudioAttributes.Builder()
                                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                                .build())
                                        .setAudioFormat(AudioFormat.Builder()
                                                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                                .setSampleRate(sampleRate)
                                                .setChannelMask(AudioFormat.CHANNEL_OUT_FRONT_LEFT)
                                                .build())
                                        .setBufferSizeInBytes(chirp.size)
                                        .setTransferMode(AudioTrack.MODE_STATIC)
                                        .build()
                            } else {
                                @Suppress("DEPRECATION")
                                AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
                                        AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                                        chirp.size, AudioTrack.MODE_STATIC)
                            }
                            try{
                                at.write(chirp, 0, chirp.size)
                                // Waits a second after loading the static buffer before the first
                                // chirp.
                                SystemClock.sleep(1000)
                                for (j in 0 until chripRepeats) {
                                    Logger.d("Cwierk:$j")
                                    try {
                                        at.play()
                                    } catch(ex: IllegalStateException){
                                        Thread.sleep(250)
                                        at.play()
                                    }
                                    SystemClock.sleep(duration * 1000.toLong())
                                    try {
                                        at.stop()
                                    } catch (ex: Exception){
                                        //continue
                                    }
                                    // Rewinds the static buffer, so the next play() starts the
                                    // chirp from its first sample.
                                    at.reloadStaticData()
                                }
                            }
                            finally {
                                at.release()
                            }
                        }
                    }
            )
            chirpThread.start()
            var czas = 0
            // Reads until 1 × 1000 × 5 + 1500 = 6500 ms have passed. That covers the 1 s lead,
            // five one-second chirps and some tail. DataOutputStream writes each sample
            // big-endian, which matches readShort in pcmNaFFTNormalizowane.
            do{
                val x = audioRecorder.read(audioData, 0, bufferSize)
                for (i in 0 until x) {
                    dos.writeShort(audioData[i].toInt())
                }
                czas = (System.currentTimeMillis() - sTime).toInt()
            } while(czas < duration*1000*chripRepeats+1500)
            Logger.d("End recording")
            audioRecorder.stop()
            dos.close()
            myOutWriter.close()
            fOut.close()
        } catch (ex: IOException){
            listener?.onError(CalibError.RECORD)
            cancel()
        }
        catch (ex: IllegalArgumentException){
            listener?.onError(CalibError.RECORD)
            cancel()
        }
        catch (ex: IllegalStateException){
            listener?.onError(CalibError.RECORD)
            cancel()
        }
        finally {
            fOut?.close()
            audioRecorder?.release()
        }
        // An empty recording is also treated as a failure, even when no exception was thrown.
        if(myFile.length() == 0.toLong()) {
            listener?.onError(CalibError.RECORD)
            cancel()
        }
        am.setStreamVolume(AudioManager.STREAM_MUSIC, audioVolume, 0)
    }

    /**
     * Reads the whole recording as floats and runs one real FFT over it. For each requested
     * frequency it takes a Gaussian-weighted level in hundredths of dB and subtracts the device
     * correction. The list is then centred by normalizeDecibels. Returns null after reporting
     * FFTOOM on a read, memory or argument failure.
     */
    private fun pcmNaFFTNormalizowane(progi: FloatArray): IntArray?{
        val myFile = File(XenoAmp.dataDir(), "kalibrator.pcm")
        val figureyWyliczone = IntArray(progi.size)
        // Number of 16-bit samples. A 6.5 s capture at 48000 Hz gives about 312000.
        val reso = ((myFile.length() / 2).toInt()) //dzielimy przez dwa, ponieważ mamy short
        val zakresy = FloatArray(reso/2)
        // Bin width in Hz. At 312000 samples it is about 0.154 Hz. Each entry of zakresy is a
        // bin's centre, and the table stops at the Nyquist frequency.
        val pasmo: Float = sampleRate.toFloat()/reso.toFloat()
        Logger.d("Generuje tabele zakresow binow")
        for(gn in 0 until zakresy.size){
            zakresy[gn] = (gn.toFloat()* pasmo)+(pasmo/2)
        }
        val music = FloatArray(reso)
        try {
            val `in` = DataInputStream(BufferedInputStream(FileInputStream(myFile)))
            var i = 0
            Logger.d("Zaczytuje dane PCM z pliku")
            while (`in`.available() > 0) {
                val value = `in`.readShort()
                music[i] = value.toFloat()
                i++
            }
            `in`.close()
            Logger.d("Robie FFT")
            // Transforms in place. Bin k's real and imaginary parts end up at indices 2k and 2k+1,
            // which is how gausemWazona reads them.
            FloatFFT_1D(reso).realForward(music) //lecimy z fft
            Logger.d("Wyliczam wielkosci wazone gaussem")
            for (akDdb in progi.indices) {
                val ilDb = progi[akDdb]
                // Multiplying by 100 keeps hundredths of a dB in integer form.
                figureyWyliczone[akDdb] = gausemWazona(music, zakresy, ilDb) * 100
                try {
                    // Subtracts the microphone correction for the table entry just above this
                    // frequency. If hearableFreqs was never loaded, the access throws
                    // UninitializedPropertyAccessException and no correction is applied; so does a
                    // table with no entry above it (an empty one for a device without data).
                    figureyWyliczone[akDdb] -= hearableFreqsCorrValues[findFreqIndexInTab(hearableFreqs, ilDb)]
                }
                catch (e: UninitializedPropertyAccessException){
                    //jeżeli nie mamy...
                }
                catch (e: IndexOutOfBoundsException){
                }
            }
            return normalizeDecibels(figureyWyliczone)
        } catch (e: FileNotFoundException) {
            listener?.onError(CalibError.FFTOOM)
            Logger.d("Problem opening recorded file", e)
        } catch (e: IOException) {
            listener?.onError(CalibError.FFTOOM)
            Logger.d("Problem reading recorded file", e)
        } catch (ex: OutOfMemoryError){
            listener?.onError(CalibError.FFTOOM)
        } catch (ex: IllegalArgumentException){
            listener?.onError(CalibError.FFTOOM)
        }
        return null
    }

    /**
     * Builds one second of a sine at fFreq with a sample of PinkNoise added to each value. The
     * result is 16-bit little-endian PCM, 96000 bytes. The amplitude comes from
     * newMilliBellToScalar(volMilib).
     */
    private fun generujTonAudiogramu(fFreq: Int, volMilib: Int): ByteArray{
        val ilSampli: Int = audiogramDługośćTonu*sampleRate
        // Phase advance per sample, in cycles. Example: 1000 Hz gives 1000/48000 ≈ 0.0208 cycle
        // per sample.
        val stepSize = fFreq.toDouble() / sampleRate.toDouble()
        val scalar = newMilliBellToScalar(volMilib)
        val audata0 = DoubleArray(ilSampli)
        val generatedSnd = ByteArray(2 * ilSampli)
        var angle = 0.0
        for (i in audata0.indices) {  //tworzymy tablicę z wykowanym kształtem fali
            audata0[i] = Math.sin(2.0 * Math.PI * angle)
            angle += stepSize
        }
        var idx = 0

        val pink = PinkNoise(1, 5)
        for (dVal in audata0) {
            //Scale to maximum amplitude
            //gdzie amplituda jest naszą głośnością
            //positive=0..32767 dodaj PinkNoise do badania
            //końcowo rzutujemy na Int i wrzucamy do generatedSnd od idx=0 po dwa byty
            val val0 = (dVal * scalar * 32767 + pink.nextValue()).toInt()
            //in 16 bit wav PCM, first byte is the low order byte
            generatedSnd[idx++] = (val0 and 0x00ff).toByte()
            // Infix calls in Kotlin bind left to right, so this is (val0 and 0xff00) ushr 8. A
            // negative value such as -1 gives the bytes 0xFF and 0xFF, its two's-complement form.
            generatedSnd[idx++] = (val0 and 0xff00 ushr 8).toByte()
        }
        return generatedSnd
    }

    /**
     * Linear chirp of one second. The phase is 2π(f0·t + k·t²/2), so the instantaneous frequency
     * is f0 + k·t, rising from 20 Hz to 18000 Hz at t = 1. Example: at t = 0.5 the tone is at 20 +
     * 17980 × 0.5 = 9010 Hz.
     */
    private fun generateChirp(): ByteArray {
        var angular_frequency: Double
        val samples = DoubleArray(numSamples)
        val output_samples = ByteArray(samples.size * 2)
        Logger.d("Generuję ćwierk")
        for (i in samples.indices) {
            val t = i.toDouble() / sampleRate.toDouble()
            val instantaneous_freq = f0 + 0.5 * chripRate * t
            //From sine wave, instantaneous frequency is, f = (1/2π)dϕ/dt
            angular_frequency = 2.0 * Math.PI * instantaneous_freq
            samples[i] = Math.sin(angular_frequency * t)
        }
        Logger.d("Konwersja ćwierku do PCM")
        var idx = 0
        for (dVal in samples) {
            // Scales the unit sine to the full signed 16-bit range.
            val `val` = (dVal * 32767).toInt()  //Scale to maximum amplitude
            // in 16 bit wave PCM, first byte is the low order byte
            output_samples[idx++] = (`val` and 0x00ff).toByte()
            output_samples[idx++] = (`val` and 0xff00 ushr 8).toByte()
        }
        return output_samples
    }

    /**
     * Returns the index of the first entry greater than freq. On a sorted table that is the bin
     * just above freq. Example: [10, 20, 30] with freq 20 gives 2.
     */
    private fun findFreqIndexInTab(freqTab: FloatArray, freq: Float): Int{
        Logger.d("Indeks ${freq}Hz")
        var i = 0
        while (i < freqTab.size && !(freq < freqTab[i])) i++
        Logger.d("$i=${freqTab[i]}")
        return i
    }

    /**
     * Same search over an integer table with no element logging. It returns the table size when no
     * entry is greater than freq.
     */
    private fun findFreqIndexInTab(freqTab: IntArray, freq: Float): Int{
        Logger.d("Indeks ${freq}Hz")
        var i = 0
        while (i < freqTab.size && !(freq < freqTab[i])) i++
        return i
    }

    /**
     * Averages dB across sampleRate / 50 = 960 bins centred on the bin for freq. Each bin is
     * weighted by a Gaussian whose argument p runs from about -2.22 to +2.22, with (y - 479) /
     * 215.775. Bins before index 0 are skipped. The sum is divided by the bin count, not by the
     * sum of the weights. At a bin width of 0.154 Hz the window spans about 148 Hz.
     */
    private fun gausemWazona(fftTab: FloatArray, freqTab: FloatArray, freq: Float): Int{
        val gausSize = ((sampleRate)/50)
        var avDB = 0f
        val posFreq = findFreqIndexInTab(freqTab, freq) - gausSize/2
        for(y in 0 until gausSize) {
            var idx = y + posFreq
            if (idx < 0) continue
            val p = (y - (gausSize - 1) / 2) / ((gausSize - 1) * 0.45f / 2)
            val gaussFactor = exp(-0.5f * p * p)
            //fftTab[idx*2] = real, fftTab[idx*2+1] = imaginary
            val rl = fftTab[idx * 2]
            val im = fftTab[idx * 2 + 1]
            val dB = (10 * log10((rl * rl + im * im).toDouble())).toFloat()
            avDB += gaussFactor * dB
        }
        return (avDB/gausSize).toInt()
    }

    /**
     * Shifts the list so its minimum is 0 and sets any value above 12000 to 0. It then shifts
     * again so the middle of the remaining range sits at 0. Example: [1000, 3000, 20000] becomes
     * [0, 2000, 19000], then [0, 2000, 0], then [-1000, 1000, -1000]. Empty input gives empty
     * output.
     */
    private fun normalizeDecibels(tabela: IntArray): IntArray{
        val wynik = ArrayList<Int>()
        val min = tabela.minOrNull() ?: 0
        wynik.addAll(tabela.map { it-min })
        for(akt in wynik.indices){
            if(wynik[akt] > 12000) wynik[akt] = 0
        }
        val newMin = wynik.minOrNull() ?: 0
        val newMax = wynik.maxOrNull() ?: 15000
        val newAvg = newMax - newMin
        return wynik.map { it-newMin-(newAvg/2) }.toIntArray()
    }

    /**
     * Computes 1 - ln(2000 - m) / ln(2000). It rises with m: 0 gives 0, 499 gives about 0.038 and
     * 999 gives about 0.091. The bisection range 0..999 therefore stays below a tenth of full
     * scale.
     */
    private fun newMilliBellToScalar( milliBell: Int): Float
    {
        val maxMilliBell = 2000
        return 1 - (Math.log(maxMilliBell.toDouble() - milliBell) / Math.log(maxMilliBell.toDouble())).toFloat()
    }

    /**
     * Uses the Viper band list when Viper is enabled and that list is non-empty. Otherwise it
     * falls back to the Android equalizer bands.
     */
    public fun dajFreqs(): FloatArray{
        return if(XenoAmp.useViper && ViperUtils.eqFreqs.isNotEmpty()){
            ViperUtils.eqFreqs
        } else{
            XenoApiTesters.androidEqFreqs
        }
    }

    /**
     * Semitone steps 440·2^((d-53)/12), truncated to whole Hz. Index 0 gives 20 Hz, index 53 gives
     * 440 Hz and index 116 gives 16744 Hz.
     */
    public fun dajTabelęSłyszalnychDźwięków(): FloatArray {
        val dźwięki = FloatArray(117)
        for(d in dźwięki.indices){
            dźwięki[d] = (440*(2.toDouble().pow(((d.toFloat()-53)/12).toDouble())).toFloat()).toInt().toFloat()
        }
        return dźwięki
    }

    /**
     * Read by dajKorekcjęSłuchawekHK, which compares first with band frequencies and returns
     * second minus 5.
     */
    val hkHeadphoneCorr: List<Pair<Double, Double>> = listOf(Pair(21.877260180479844, 5.073145498412291), Pair(25.604248653050714, 4.977905452483718), Pair(29.968907626659224, 4.974540079836064), Pair(35.0845131229758, 5.169058618870398), Pair(41.066393924965695, 5.193962376463027), Pair(48.0587000607585, 5.020982222373675), Pair(56.243951700673904, 4.890405763644743), Pair(65.81541491546933, 4.639685501394606), Pair(76.99619805865198, 4.134543066981912), Pair(90.08019030420621, 3.6718043279296424), Pair(106.90196149149321, 3.166998430781714), Pair(125.03261397238602, 2.4215683893266053), Pair(146.28769610668678, 2.015367910754911), Pair(171.1765621858418, 1.7293112357044151), Pair(200.2688907313977, 1.2877743443323553), Pair(235.73196982903468, 1.1926689133096886), Pair(273.62084803397335, 1.4216152145295098), Pair(319.05245326528797, 1.9227528554915025), Pair(376.7855190748785, 2.253165142038057), Pair(440.44767965380817, 2.394645408145383), Pair(517.9363646630936, 2.758172961544844), Pair(603.7453171623639, 2.9462299850956875), Pair(711.8104748132454, 3.0455084782014445), Pair(843.1928856893854, 3.5781123534189874), Pair(990.7588072446862, 3.791798559333177), Pair(1150.702135323624, 3.993197415780493), Pair(1347.9685177522638, 4.8167041026611415), Pair(1579.8202639181206, 6.127853286186699), Pair(1838.560024070456, 7.553324178553016), Pair(2094.6241054249213, 9.163629750160048), Pair(2302.4979932123497, 10.77698098401321), Pair(2585.7967781505463, 12.344369640931049), Pair(3029.2113598250153, 13.210280023172128), Pair(3544.2909304223176, 12.839415957400785), Pair(4142.310986486529, 11.344853964578153), Pair(4840.551548275496, 9.708946320554098), Pair(5658.283097096864, 8.39106639173324), Pair(6615.787931580422, 7.320541352514866), Pair(7621.4158634767255, 5.722774598497548), Pair(8654.589381845954, 4.058710003321465), Pair(9758.16469770338, 2.4365863647667574), Pair(10768.092022102166, 0.7470150493986694), Pair(11629.950031831218, -0.9648714911005598), Pair(12921.443099709577, -2.9887729476725013), Pair(14570.924772077513, -4.485185895451345), Pair(15732.435934647014, -6.497914314833089), Pair(16507.989659950137, -8.467880065771993), Pair(18218.088045461485, -10.069685266966495), Pair(18189.29808059188, -11.656323855428916), Pair(20030.55370348009, -8.232275935664234))

    /**
     * For each band it finds the first entry whose first value exceeds the band frequency and uses
     * the entry before it. Example: 1000 Hz finds 1150.70 at index 25 and uses index 24, giving
     * 3.79 - 5 ≈ -1.21. A band below the first entry or above all entries gives index -1 or -2,
     * and the lookup throws IndexOutOfBoundsException to the caller.
     */
    public fun dajKorekcjęSłuchawekHK(): FloatArray{
        val korekcja = FloatArray(dajFreqs().size)
        for(f in korekcja.indices){
            val freq = dajFreqs()[f]
            val larger = hkHeadphoneCorr.indexOfFirst{it.first > freq}
            korekcja[f] = hkHeadphoneCorr[larger-1].second.toFloat() - 5
        }
        return korekcja
    }

    val hkSpeakerCorr: List<Pair<Double, Double>> = listOf(Pair(24.06250959022191, 0.09730742395164071), Pair(26.59645647452727, 0.05301911990852659), Pair(35.249974988650074, 0.3187713799848524), Pair(39.71338819659337, 0.29566248780430016), Pair(58.065740990559874, 0.18367036469629738), Pair(67.56119744579284, 0.14157649729391153), Pair(94.73046844754396, 0.3355421536789862), Pair(108.41029835331602, 0.4747564022035604), Pair(153.50355420398543, 0.8716273199353779), Pair(176.27029015173207, 0.8403293543122032), Pair(236.53546053363314, 0.7781447463894651), Pair(276.24913869593547, 0.9631841524662477), Pair(400.5896438876343, 1.9825218737138144), Pair(988.1107897690331, 4.297034476319414), Pair(1143.3134840316327, 4.708591506355297), Pair(1525.4938919403785, 6.911480307192665), Pair(1724.9402863814316, 8.158182604515662), Pair(2042.7265604620814, 10.312918531719532), Pair(2272.8465402853935, 12.129322328746035), Pair(2795.8592656234027, 14.821716600372536), Pair(3187.240121956192, 15.417829865126496), Pair(4224.08470111032, 13.729758945063821), Pair(4652.032342553838, 12.923550273592106), Pair(6531.829344267747, 10.657686937085533), Pair(7261.657047820045, 9.850404150843772), Pair(9234.36758131977, 6.902001174235107), Pair(10145.862143404804, 5.634489656040788), Pair(11774.433174278563, 2.808317013994877), Pair(15313.200381386017, -1.29397128231453), Pair(16132.471296469317, -2.841033088440547), Pair(17954.755761986376, -6.731908675024393), Pair(19838.684983588395, -3.5325751003751122))

    /**
     * Same lookup over hkSpeakerCorr, except that a band outside the table gets 0.
     */
    public fun dajKorekcjęGłośnikówHK(): FloatArray{
        val korekcja = FloatArray(dajFreqs().size)
        for(f in korekcja.indices){
            korekcja[f] = try {
                val freq = dajFreqs()[f]
                val larger = hkSpeakerCorr.indexOfFirst{it.first > freq}
                hkSpeakerCorr[larger-1].second.toFloat() - 5
            }
            catch (ioo: IndexOutOfBoundsException){
                0f
            }
        }
        return korekcja
    }

    /**
     * The cached local copy, a temporary file for a download, and the remote zip that holds
     * devices.xml.
     */
    private var lokalnyPlikKalib = XenoFile(XenoAmp.cacheDir(), "devices.xml")
    private var pobranyPlikKalib = XenoFile(XenoAmp.cacheDir(), "devices_new.xml")
    private var zdalnyPlikKalib = XenoFile("http://calibration-data.example/devices.zip")

    /**
     * If the correction tables are already loaded, it reports at once. Otherwise a background task
     * installs the bundled devices.xml and compares its version with the remote copy. It downloads
     * the remote file when that is newer, then parses the entries for Build.MODEL. Data counts as
     * ready only when both tables are non-empty.
     */
    public fun przygotujDaneKalibracji(){
        try {
            // Reading the lateinit field throws when getDeviceData never ran, and that exception
            // selects the loading branch.
            if (hearableFreqsCorrValues.isNotEmpty()) {
                listener?.onDeviceDataReady(true)
            } else {
                listener?.onDeviceDataReady(false)
            }
        }
        catch (uninit: kotlin.UninitializedPropertyAccessException){
           task {
               // Both versions default to -1, so any readable remote version wins over an
               // unreadable local one.
               var oldV = -1
               try{
                   XenoUtility.copyAsset("Data/devices.xml", lokalnyPlikKalib)
                   oldV = XenoFileInputStream(lokalnyPlikKalib).use { lokalnaVer -> pobierzWesjęPlikuDanych(lokalnaVer) }
               }
               catch (ex:Exception){

               }
               var newV = -1
               try {
                   // The remote archive is opened once to read its version and a second time to
                   // copy it.
                   newV = dajOdzipowanyZdalnyStrumień().use { zdalnaVer -> pobierzWesjęPlikuDanych(zdalnaVer) }
               }
               catch (ex:Exception){

               }
               if(newV > oldV){
                   try{
                       // The old local file is deleted and replaced only after the whole download
                       // has been copied without an exception.
                       dajOdzipowanyZdalnyStrumień().use { wej -> XenoFileOutputStream(pobranyPlikKalib).use { wyj -> wej.copyTo(wyj) } }
                       lokalnyPlikKalib.delete(); pobranyPlikKalib.renameTo(lokalnyPlikKalib)
                   }
                   catch(io: IOException){
                       io.printStackTrace()
                   }
               }
               var devfile = false
               try {
                   XenoFileInputStream(lokalnyPlikKalib).use { lokalny ->
                       getDeviceData(lokalny, Build.MODEL)
                       devfile = hearableFreqs.isNotEmpty() && hearableFreqsCorrValues.isNotEmpty()
                       if(!devfile) Crashlytics.log("Problam z plikiem danych urządzeń dla:"+Build.MODEL+" "+hearableFreqs.size+"/"+hearableFreqsCorrValues.size)
                   }
               }
               catch (io: IOException){
                   io.printStackTrace()
               }
               catch (uninit: UninitializedPropertyAccessException){
                   uninit.printStackTrace()
               }
               // Called on the task's thread, not the caller's.
               listener?.onDeviceDataReady(devfile)
           }
        }
    }

    /**
     * Returns the Seqence attribute of the first DeviceEntries tag as an Int. A missing tag, a
     * missing or non-numeric attribute, or any parse error gives -1.
     */
    private fun pobierzWesjęPlikuDanych(inputStream: InputStream): Int{
        try{
            val factory = XmlPullParserFactory.newInstance()
            val myparser = factory.newPullParser()
            myparser.setInput(inputStream, null)
            var ver = -1
            var event = myparser.eventType
            while (event != XmlPullParser.END_DOCUMENT) {
                val name = myparser.name
                when (event) {
                    XmlPullParser.START_TAG -> {
                        if ("DeviceEntries".equals(name, ignoreCase = true)) {
                            try{
                                ver = myparser.getAttributeValue(null, "Seqence").toInt()
                                return ver
                            }
                            catch(nfe: NumberFormatException){ver = -1; return ver;}
                        }
                    }
                }
                event = myparser.next()
            }
            return ver
        }
        catch (ex: Exception){
            Logger.d("Problem z danymi:$ex")
            return -1
        }
    }

    /**
     * Collects the Frequency and Response pairs of MicrophoneResponse tags, but only those that
     * follow a DeviceEntry whose Name equals devName exactly. Each value is parsed as a float and
     * truncated to an Int. The fields are set only if the whole document parses. A model that is
     * not listed yields two empty arrays.
     */
    private fun getDeviceData(inputStream: InputStream, devName: String){
        val hf = Vector<Int>(); val hfCorr = Vector<Int>()
        Logger.d("Device name:$devName")
        try{
            val factory = XmlPullParserFactory.newInstance()
            val myparser = factory.newPullParser()
            myparser.setInput(inputStream, null)
            var event = myparser.eventType
            // Switched at every DeviceEntry tag, so responses attach only to the entry most
            // recently opened.
            var jesto = false
            while (event != XmlPullParser.END_DOCUMENT) {
                val name = myparser.name
                when (event) {
                    XmlPullParser.START_TAG -> {
                        if ("DeviceEntry".equals(name, ignoreCase = true)) {
                            Logger.d("Urzadzenie: "+myparser.getAttributeValue(null, "Name"))
                            if(myparser.getAttributeValue(null, "Name") == devName){
                                Logger.d("Odnalazlem:$devName")
                                jesto = true
                            }
                            else jesto = false
                        }
                        if ("MicrophoneResponse".equals(name, ignoreCase = true) && jesto) {
                            hf.add(myparser.getAttributeValue(null, "Frequency").toFloat().toInt())
                            hfCorr.add(myparser.getAttributeValue(null, "Response").toFloat().toInt())
                        }
                    }
                }
                event = myparser.next()
            }
            hearableFreqs = hf.toIntArray(); hearableFreqsCorrValues = hfCorr.toIntArray()
        }
        catch (ex: Exception){
            Logger.d("Problem z danymi:$ex")
        }
    }

    /**
     * Returns the archive stream positioned at the data of its first entry, and the caller closes
     * it. The method throws if that entry is not named devices.xml.
     */
    @Throws(IOException::class)
    public fun dajOdzipowanyZdalnyStrumień(): InputStream {
        val zipStream = ZipInputStream(XenoFileInputStream(zdalnyPlikKalib))
        val entry = zipStream.nextEntry
        if (entry.name != "devices.xml") throw FileNotFoundException("No devices in zip!")
        return zipStream
    }

}
