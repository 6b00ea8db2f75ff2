// Stand-in for the device's microphone and media reader (these machines have neither): a Robolectric
// shadow of MediaRecorder that writes an M4A file (ftyp, a growing mdat, moov on stop) at the path
// the app asked for, as many AAC frames as the recorded time asks (pauses left out, filler bytes at
// the bit rate set), and a shadow of MediaMetadataRetriever that reads the duration from such a
// file's moov box. A recording that never stopped has no moov, as after a crash, and stays
// unreadable. Other files go to Robolectric's own retriever. Named in robolectric.properties.
package ch.talviro.stubs

import android.media.MediaMetadataRetriever
import android.media.MediaRecorder
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.util.Timer
import kotlin.concurrent.timer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaRecorder

@Implements(MediaRecorder::class)
class MikrofonSchatten : ShadowMediaRecorder() {
    private var datei: RandomAccessFile? = null
    private var mdatBeginn = 0L
    private var frames = 0L
    private var gesammeltNs = 0L
    private var laufSeit: Long? = null
    private var takt: Timer? = null

    private val rate get() = if (audioSamplingRate > 0) audioSamplingRate else 8000
    private val frameBytes get() = maxOf(8, (if (audioEncodingBitRate > 0) audioEncodingBitRate else 12200) / 8 * 1024 / rate)

    /** Wie das Gerät: prepare legt die Datei an (ein fehlender Ordner wirft). */
    @Implementation
    override fun prepare() {
        val f = RandomAccessFile(checkNotNull(outputPath) { "setOutputFile fehlt" }, "rw")
        f.setLength(0)
        datei = f
        super.prepare()
    }

    @Implementation
    override fun start() = synchronized(this) {
        val f = checkNotNull(datei) { "start vor prepare" }
        f.write(box("ftyp", "M4A ".toByteArray() + ByteArray(4) + "M4A mp42isom".toByteArray()))
        mdatBeginn = f.filePointer
        f.write(byteArrayOf(0, 0, 0, 0) + "mdat".toByteArray()) // Grösse 0: bis zum Dateiende
        super.start()
        weiter()
    }

    @Implementation
    protected fun pause() = synchronized(this) { nachschreiben(); anhalten() }

    @Implementation
    protected fun resume() = synchronized(this) { if (laufSeit == null) weiter() }

    /** Schliesst die Datei mit moov ab; ohne ein einziges Frame wirft es wie das Gerät. */
    @Implementation
    override fun stop() = synchronized(this) {
        // A stop after prepare but without start passes this check, because prepare has already
        // set datei. It then fails below with RuntimeException, since no frames were written. The
        // platform MediaRecorder throws IllegalStateException for a stop before start.
        val f = datei ?: throw IllegalStateException("stop ohne start")
        nachschreiben(); anhalten(); datei = null
        try {
            if (frames == 0L) throw RuntimeException("stop failed.")
            val ende = f.length()
            f.seek(mdatBeginn); f.writeInt((ende - mdatBeginn).toInt())
            f.seek(ende); f.write(moov())
        } finally {
            f.close()
            super.stop()
        }
    }

    @Implementation
    override fun reset() = synchronized(this) { ablegen(); super.reset() }

    @Implementation
    override fun release() = synchronized(this) { ablegen(); super.release() }

    private fun ablegen() { anhalten(); datei?.close(); datei = null }

    private fun weiter() {
        laufSeit = System.nanoTime()
        takt = timer("mikrofon", daemon = true, initialDelay = 100, period = 100) {
            synchronized(this@MikrofonSchatten) { nachschreiben() }
        }
    }

    private fun anhalten() {
        takt?.cancel(); takt = null
        laufSeit?.let { gesammeltNs += System.nanoTime() - it }
        laufSeit = null
    }

    /** Hängt die Frames an, die die bisher aufgenommene Zeit verlangt. */
    private fun nachschreiben() {
        val f = datei ?: return
        val ns = gesammeltNs + (laufSeit?.let { System.nanoTime() - it } ?: 0)
        val faellig = ns * rate / 1024 / 1_000_000_000L
        if (faellig <= frames) return
        f.seek(f.length())
        val frame = ByteArray(frameBytes) { (it * 31 + 7).toByte() }
        while (frames < faellig) { f.write(frame); frames++ }
    }

    private fun moov(): ByteArray {
        val ms = frames * 1024 * 1000 / rate
        val kanaele = if (audioChannels > 0) audioChannels else 1
        val matrix = daten { for (w in intArrayOf(0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000)) writeInt(w) }
        val mvhd = box("mvhd", daten {
            writeInt(0); writeInt(0); writeInt(0); writeInt(1000); writeInt(ms.toInt())
            writeInt(0x10000); writeShort(0x100); write(ByteArray(10)); write(matrix); write(ByteArray(24)); writeInt(2)
        })
        val tkhd = box("tkhd", daten {
            writeInt(3); writeInt(0); writeInt(0); writeInt(1); writeInt(0); writeInt(ms.toInt())
            write(ByteArray(8)); writeShort(0); writeShort(0); writeShort(0x100); writeShort(0); write(matrix); writeInt(0); writeInt(0)
        })
        val mdhd = box("mdhd", daten {
            writeInt(0); writeInt(0); writeInt(0); writeInt(rate); writeInt((frames * 1024).toInt()); writeShort(0x55C4); writeShort(0)
        })
        val hdlr = box("hdlr", daten { writeInt(0); writeInt(0); writeBytes("soun"); write(ByteArray(12)); writeBytes("SoundHandle\u0000") })
        val smhd = box("smhd", ByteArray(8))
        val dinf = box("dinf", box("dref", daten { writeInt(0); writeInt(1); write(box("url ", daten { writeInt(1) })) }))
        val frequenz = intArrayOf(96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000).indexOf(rate).coerceAtLeast(0)
        val asc = (2 shl 11) or (frequenz shl 7) or (kanaele shl 3)
        val esds = box("esds", daten {
            writeInt(0)
            write(byteArrayOf(3, 25, 0, 0, 0, 4, 17, 0x40, 0x15, 0, 0, 0)); writeInt(audioEncodingBitRate); writeInt(audioEncodingBitRate)
            write(byteArrayOf(5, 2, (asc shr 8).toByte(), asc.toByte(), 6, 1, 2))
        })
        val mp4a = box("mp4a", daten {
            write(ByteArray(6)); writeShort(1); write(ByteArray(8)); writeShort(kanaele); writeShort(16); writeInt(0); writeInt(rate shl 16); write(esds)
        })
        val stbl = box("stbl", box("stsd", daten { writeInt(0); writeInt(1); write(mp4a) }) +
            box("stts", daten { writeInt(0); writeInt(1); writeInt(frames.toInt()); writeInt(1024) }) +
            box("stsc", daten { writeInt(0); writeInt(1); writeInt(1); writeInt(frames.toInt()); writeInt(1) }) +
            box("stsz", daten { writeInt(0); writeInt(frameBytes); writeInt(frames.toInt()) }) +
            box("stco", daten { writeInt(0); writeInt(1); writeInt((mdatBeginn + 8).toInt()) }))
        val mdia = box("mdia", mdhd + hdlr + box("minf", smhd + dinf + stbl))
        return box("moov", mvhd + box("trak", tkhd + mdia))
    }

    private fun daten(schreiben: DataOutputStream.() -> Unit): ByteArray =
        ByteArrayOutputStream().also { DataOutputStream(it).schreiben() }.toByteArray()

    private fun box(art: String, inhalt: ByteArray) = daten { writeInt(8 + inhalt.size); writeBytes(art); write(inhalt) }
}

@Implements(MediaMetadataRetriever::class)
class TonleserSchatten : ShadowMediaMetadataRetriever() {
    private var dauerMs: Long? = null

    /** Eine M4A-Datei wird gelesen: ohne moov (abgebrochene Aufnahme) wirft es wie das Gerät. */
    @Implementation
    override fun setDataSource(pfad: String) {
        val datei = File(pfad)
        val kopf = if (datei.isFile) datei.inputStream().use { it.readNBytes(8) } else ByteArray(0)
        if (kopf.size < 8 || String(kopf, 4, 4) != "ftyp") return super.setDataSource(pfad)
        dauerMs = RandomAccessFile(datei, "r").use { mvhdDauer(it, 0, it.length()) }
            ?: throw RuntimeException("setDataSource failed: status = 0x80000000")
    }

    @Implementation
    override fun extractMetadata(schluessel: Int): String? =
        if (schluessel == MediaMetadataRetriever.METADATA_KEY_DURATION && dauerMs != null) dauerMs.toString()
        else super.extractMetadata(schluessel)

    /** Sucht moov/mvhd zwischen [von] und [bis] und rechnet dessen Dauer in Millisekunden um. */
    private fun mvhdDauer(f: RandomAccessFile, von: Long, bis: Long): Long? {
        var stelle = von
        while (stelle + 8 <= bis) {
            f.seek(stelle)
            // A box size of 1, which in MP4 means a 64-bit size follows the type, is not read
            // here. It fails the size check below, so setDataSource throws for such a file,
            // whereas the device's reader accepts it.
            val groesse = f.readInt().toLong().let { if (it == 0L) bis - stelle else it }
            val art = ByteArray(4).also { f.readFully(it) }.let { String(it) }
            if (groesse < 8) return null
            when (art) {
                "moov" -> return mvhdDauer(f, stelle + 8, stelle + groesse)
                "mvhd" -> {
                    val version = f.read()
                    f.skipBytes(3 + if (version == 1) 16 else 8)
                    val skala = f.readInt().toLong()
                    val dauer = if (version == 1) f.readLong() else f.readInt().toLong() and 0xFFFFFFFFL
                    return if (skala > 0) dauer * 1000 / skala else null
                }
            }
            stelle += groesse
        }
        return null
    }
}
