package ch.talviro.feldmodul

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Nimmt ein Foto auf und legt es verkleinert in die Warteschlange des Protokolls.
 *
 * Was dabei schiefgeht, kommt als [Fehler] im [Ausgang] zurück.
 */
@Suppress("TooManyFunctions")
object FotoAufnehmer {

    private const val TAG = "Feldmodul/foto"

    @JvmStatic
    val geteilt: FotoAufnehmer
        get() = this

    /** Eigener Strang fürs Verkleinern und Ablegen. */
    private val strang: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "feldmodul-fotoaufnehmer").apply { isDaemon = true }
    }

    /** Ist gerade eine Aufnahme offen? */
    var offen by mutableStateOf(false)
        private set

    /** Wird das aufgenommene Bild gerade abgelegt? */
    var legtAb by mutableStateOf(false)
        private set

    /** Ziel der laufenden Aufnahme. */
    private var protokollLokal: String? = null

    private var protokollServerId: Long? = null

    private var fertig: ((Ausgang) -> Unit)? = null

    @JvmStatic
    val kameraVorhanden: Boolean
        get() = FeldUmgebung.context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)

    /** Ob die Kameraberechtigung schon erteilt ist. */
    @JvmStatic
    val rechtErteilt: Boolean
        get() = FeldUmgebung.context.checkSelfPermission(Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED

    /** Holt ein Foto und legt es ab. [fertig] geht mit dem Ausgang zurück. */
    @JvmStatic
    fun aufnehmen(protokollLokal: String?, protokollServerId: Long?, fertig: (Ausgang) -> Unit) {
        // While a capture is open a second call is ignored, and its callback is never invoked.
        if (offen) return
        // Without a camera the callback fires at once and no state changes, so offen stays false.
        if (!kameraVorhanden) {
            fertig(Ausgang.fehler(Fehler.keineKamera))
            return
        }
        this.fertig = fertig
        this.protokollLokal = protokollLokal
        this.protokollServerId = protokollServerId
        offen = true
        AufnahmeKern.geteilt.kamera(true)
    }

    /**
     * Die Kamera hat nach [roh] geschrieben: abseits des Hauptstrangs
     * verkleinern, ablegen und das Rohbild löschen.
     */
    @JvmStatic
    fun bildFertig(roh: File) {
        // A late image after cancel or finish still has its raw file, so it is deleted here and no
        // callback fires.
        if (!offen) {
            roh.delete()
            return
        }
        legtAb = true
        val lokal = protokollLokal
        val serverId = protokollServerId
        // Protocol target and callback state are copied on the main thread, because beenden clears
        // them and the worker must still ablegen into this capture's protocol.
        strang.execute {
            val ergebnis: Ausgang = try {
                Ausgang.eingereiht(ablegen(roh, lokal, serverId))
            } catch (e: Exception) {
                Ausgang.fehler(e)
            } finally {
                // Das Rohbild wird nach der Ablage nicht mehr gebraucht.
                if (!roh.delete() && roh.exists()) {
                    Log.e(TAG, "Rohbild nicht löschbar: ${roh.name}")
                }
            }
            // The result goes back to the main thread, because beenden writes Compose state and
            // calls the callback there.
            FeldUmgebung.aufHauptstrang { beenden(ergebnis) }
        }
    }

    /**
     * Die Kamera hat kein Bild geliefert. Mit einer Meldung wird daraus
     * [Fehler.schreibenFehlgeschlagen], sonst [Fehler.keinBild].
     */
    @JvmStatic
    fun bildFehlgeschlagen(grund: Throwable?) {
        if (!offen) return
        // A null cause or one with an empty message counts as keinBild; only a readable message
        // becomes schreibenFehlgeschlagen.
        beenden(Ausgang.fehler(if (grund?.message.isNullOrEmpty()) Fehler.keinBild else Fehler.schreibenFehlgeschlagen(grund!!.message!!)))
    }

    /** Die Aufnahme wurde ohne Bild abgebrochen. */
    @JvmStatic
    fun abbrechen() {
        // Like the masked Abbrechen, a cancel waits while the photo is being stored and queued.
        if (!offen || legtAb) return
        beenden(Ausgang.abgebrochen)
    }

    /**
     * This ends every path (image, error, cancel): it resets state, closes the camera and reports
     * exactly once.
     */
    private fun beenden(ergebnis: Ausgang) {
        offen = false
        legtAb = false
        AufnahmeKern.geteilt.kamera(false)
        // The callback is taken and cleared before it runs, so a new aufnehmen started from inside
        // it keeps its own callback.
        val weiter = fertig
        fertig = null
        protokollLokal = null
        protokollServerId = null
        weiter?.invoke(ergebnis)
    }

    private fun ablegen(roh: File, protokollLokal: String?, protokollServerId: Long?): Warteschlange.Auftrag {
        // The picture is scaled down to 1600 first; if that gives no bitmap, it is treated as no
        // image.
        val vorschau = Fotovorschau.verkleinert(roh.name, 1600)
            ?: throw Fehler.keinBild

        FeldDatenbank.ordnerAnlegen(FeldDatenbank.medienOrdner)
        // A random name keeps two photos from writing to the same file.
        val name = "foto-${UUID.randomUUID()}.jpg"
        val ziel = FeldDatenbank.medienDatei(name)
        try {
            ziel.outputStream().use { strom ->
                if (!vorschau.compress(Bitmap.CompressFormat.JPEG, 90, strom)) {
                    throw Fehler.schreibenFehlgeschlagen("JPEG liess sich nicht erzeugen")
                }
            }
        } catch (e: Exception) {
            // A half-written JPEG is removed so nothing broken stays in the media folder.
            ziel.delete()
            // Fremde Ausnahmen werden in einen Fehler mit lesbarer Meldung gefasst.
            throw if (e is Fehler) e else Fehler.schreibenFehlgeschlagen(e.message ?: e.javaClass.simpleName)
        } finally {
            // The bitmap is freed in every case, whether the write worked or not.
            vorschau.recycle()
        }

        return try {
            NativeEinreihung.datei(
                dateiname = name,
                anzeigename = "foto_${System.currentTimeMillis()}.jpg",
                mime = "image/jpeg",
                protokollLokal = protokollLokal,
                protokollServerId = protokollServerId,
            )
        } catch (e: Exception) {
            // If queueing fails, the written file is removed again, so no file is left that no
            // queue job points to.
            ziel.delete()
            throw e
        }
    }

    /** Legt eine Zieldatei an, in die die Kamera ihr volles Bild schreiben darf. */
    @JvmStatic
    @Throws(IOException::class)
    fun rohdatei(): File {
        FeldDatenbank.ordnerAnlegen(FeldDatenbank.medienOrdner)
        // The file is created in the media folder under its own name; bildFertig deletes it
        // again after storing.
        return FeldDatenbank.medienDatei("kamera-${UUID.randomUUID()}.jpg")
    }

    /** Was die Aufnahme an den Aufrufer zurückmeldet. */
    sealed class Ausgang {
        /** Das Foto ist eingereiht. */
        data class eingereiht(val auftrag: Warteschlange.Auftrag) : Ausgang()

        /** Raus ohne Bild, mit einem Grund, den man lesen kann. */
        data class fehler(val grund: Throwable) : Ausgang()

        /** Abgebrochen, ohne Bild. */
        data object abgebrochen : Ausgang()
    }

    sealed class Fehler(meldung: String) : Exception(meldung) {
        data object keineKamera : Fehler("Dieses Gerät hat keine Kamera, die wir öffnen dürfen.")

        data object keinBild : Fehler("Die Kamera hat kein Bild geliefert.")

        data class schreibenFehlgeschlagen(val grund: String) :
            Fehler("Das Foto liess sich nicht speichern: $grund")
    }
}
