package ch.talviro.feldmodul

import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import ch.talviro.feldmodul.kern.Scanmeldung
import java.io.File
import java.util.UUID
import java.util.concurrent.Executors

/** Mehrseitiger Dokumentenscanner.
 *
 * Wenn möglich scannt der [Systemscanner]; sonst, oder wenn er versagt, die eigene
 * Mehrseiten-Kamera. Die abgelegten Seiten werden am Ende als Aufträge eingereiht. */
object Dokumentenscanner {

    private const val TAG = "Feldmodul/scanner"

    /** Auf welchem Weg gescannt wird. */
    enum class Weg {
        system, kamera,
    }

    /** Ergebnis eines Scanvorgangs. */
    sealed class Ausgang {
        /** Alle Seiten eingereiht. */
        data class eingereiht(
            val auftraege: List<Warteschlange.Auftrag>,
            val hinweis: String?,
        ) : Ausgang()

        /** Nur ein Teil der Seiten eingereiht; die Meldung nennt, wie viele. */
        data class teilweise(
            val eingereiht: List<Warteschlange.Auftrag>,
            val meldung: String,
        ) : Ausgang()

        /** Das Gerät kann nichts ablichten, oder eine Seite liess sich nicht ablegen. */
        data class fehler(val grund: Throwable) : Ausgang()

        /** Abgebrochen oder keine Seite — kein Auftrag. */
        data object abgebrochen : Ausgang()
    }

    /** Fehler des Scanners. */
    sealed class Fehler(meldung: String) : Exception(meldung) {
        data object nichtVerfuegbar :
            Fehler("Dieses Gerät kann keine Dokumente ablichten.")
        data class schreibenFehlgeschlagen(val grund: String) :
            Fehler("Die Seite liess sich nicht speichern: $grund")
    }

    /** Die gemeinsame Instanz. */
    @JvmStatic
    val geteilt: Dokumentenscanner get() = this

    /** Gibt es überhaupt eine Kamera. */
    @JvmStatic
    val verfuegbar: Boolean get() = FotoAufnehmer.kameraVorhanden

    // --- Laufzeitstand: bewegt sich nur auf dem Hauptstrang --------------------------

    /** Läuft gerade ein Scan? Ein zweiter wird solange abgewiesen. */
    var offen: Boolean by mutableStateOf(false)
        private set

    /** Welchen Weg der laufende Scan nimmt. */
    var weg: Weg by mutableStateOf(Weg.kamera)
        private set

    /** Warum auf die Mehrseiten-Kamera zurückgefallen wurde. */
    var rueckfallGrund: String? by mutableStateOf(null)
        private set

    /** Zahl der bisher abgelegten Seiten. */
    var seiten: Int by mutableStateOf(0)
        private set

    /** Ablage-Dateinamen dieses Auftrags. */
    private val ablagen = mutableListOf<String>()

    private var fertig: ((Ausgang) -> Unit)? = null
    private var protokollLokal: String? = null
    private var protokollServerId: Long? = null

    /** Eigener Hintergrundstrang fürs Ablegen und Einreihen der Seiten. */
    private val strang = Executors.newSingleThreadExecutor { r ->
        Thread(r, "feldmodul-scanner").apply { isDaemon = true }
    }

    /** Ob der System-Scanner gerade läuft. */
    var systemLaeuft: Boolean = false
        private set

    // --- Einstieg -------------------------------------------------------------------

    /** Startet einen Scan; [fertig] erhält das Ergebnis. */
    @JvmStatic
    fun scannen(
        protokollLokal: String?,
        protokollServerId: Long?,
        fertig: (Ausgang) -> Unit,
    ) {
        if (offen) return // nur ein Scan zugleich
        if (!verfuegbar) { fertig(Ausgang.fehler(Fehler.nichtVerfuegbar)); return }

        // Callback and protocol keys are held only while the scan is open; beenden clears them
        // before calling fertig, so a late callback finds offen false and does nothing.
        this.fertig = fertig
        this.protokollLokal = protokollLokal
        this.protokollServerId = protokollServerId
        ablagen.clear()
        seiten = 0
        // The system scanner is preferred whenever it is possible; systemVersagt can still switch
        // an open scan to the camera, but never the other way.
        weg = if (Systemscanner.moeglich) Weg.system else Weg.kamera
        rueckfallGrund = null
        systemLaeuft = false
        offen = true

        AufnahmeKern.geteilt.kamera(true)
    }

    /** Meldet, dass der System-Scanner gestartet ist; gilt nur, solange dieser Weg läuft. */
    @JvmStatic
    fun systemGestartet(): Boolean {
        // Only reports true for the system path of an open scan; after a fallback or beenden the
        // caller gets false.
        if (!offen || weg != Weg.system) return false
        systemLaeuft = true
        return true
    }

    /** Der System-Scanner ist gescheitert: Rückfall auf die eigene Mehrseiten-Kamera. */
    @JvmStatic
    fun systemVersagt(grund: String) {
        if (!offen || weg != Weg.system) return
        Log.i(TAG, "Rückfall auf die Mehrseiten-Kamera: $grund")
        systemLaeuft = false
        rueckfallGrund = grund
        weg = Weg.kamera
    }

    /** Das Ergebnis des System-Scanners: ein Verweis pro Seite. */
    @JvmStatic
    fun seitenGescannt(verweise: List<Uri>) {
        if (!offen) return
        // An empty result counts as a cancelled scan, not as an error.
        if (verweise.isEmpty()) { beenden(Ausgang.abgebrochen); return } // nichts gescannt
        systemLaeuft = false
        legtAb = true

        // The count is taken here so zustellen can compare the pages actually queued against all
        // pages delivered, including those never copied.
        val anzahl = verweise.size
        // Protocol keys are copied on the main thread, because beenden may clear the fields before
        // the background task reads them.
        val lokal = protokollLokal
        val server = protokollServerId
        strang.execute {
            // Hält bei der ersten Seite an, die sich nicht übernehmen lässt.
            val dateien = ArrayList<String>()
            var gescheitertAn: String? = null
            for (verweis in verweise) {
                try {
                    dateien += uebernehmen(verweis)
                } catch (e: Exception) {
                    // Pages after the first failing one are not copied at all; with three pages
                    // and a failure at the second, one file reaches zustellen with gesamt 3.
                    gescheitertAn = e.message ?: e::class.java.simpleName
                    break
                }
            }
            zustellen(dateien.toList(), anzahl, gescheitertAn, lokal, server)
        }
    }

    /** Kopiert eine Seite vom Verweis in den Medienordner und gibt ihren Dateinamen zurück. */
    private fun uebernehmen(verweis: Uri): String {
        // Each page gets a random UUID name, so repeated scans never overwrite an earlier page in
        // the media folder.
        FeldDatenbank.ordnerAnlegen(FeldDatenbank.medienOrdner)
        val name = "scan-${UUID.randomUUID()}.jpg"
        val ziel = FeldDatenbank.medienDatei(name)
        try {
            val eingang = FeldUmgebung.context.contentResolver.openInputStream(verweis)
                ?: throw Fehler.schreibenFehlgeschlagen("Die Seite war nicht lesbar")
            eingang.use { lies -> ziel.outputStream().use { schreibe -> lies.copyTo(schreibe) } }
            return name
        } catch (e: Exception) {
            // A partly written target is removed so no broken page stays behind.
            ziel.delete()
            throw if (e is Fehler) e else Fehler.schreibenFehlgeschlagen(
                e.message ?: e::class.java.simpleName,
            )
        }
    }

    // --- Eigene Mehrseiten-Kamera ---------------------------------------------------

    /** Wird gerade eine Seite abgelegt oder werden die Seiten eingereiht? */
    var legtAb: Boolean by mutableStateOf(false)
        private set

    /** Eine Seite der eigenen Kamera ist aufgenommen und wird abgelegt. */
    @JvmStatic
    fun seiteFertig(roh: File) {
        // A page that arrives after the scan has ended is discarded straight away.
        if (!offen) { roh.delete(); return }
        legtAb = true
        strang.execute {
            // Die Rohaufnahme wird in jedem Fall entsorgt.
            val datei = try {
                schreiben(roh)
            } catch (e: Exception) {
                // State and callback are only touched on the main thread, as the section header
                // requires.
                FeldUmgebung.aufHauptstrang {
                    legtAb = false
                    scheitern(e)
                }
                return@execute
            } finally {
                // The delete runs in finally, so the raw image goes both on success and on
                // failure; it is logged only if the file is still there.
                if (!roh.delete() && roh.exists()) {
                    Log.e(TAG, "Rohbild nicht löschbar: ${roh.name}")
                }
            }

            FeldUmgebung.aufHauptstrang {
                // A page stored after the scan has ended belongs to no scan and is deleted.
                if (!offen) { wegraeumen(listOf(datei)); return@aufHauptstrang }
                ablagen += datei
                seiten = ablagen.size
                legtAb = false
            }
        }
    }

    /**
     * Uses the error message if it is not empty; otherwise it reports keinBild.
     */
    @JvmStatic
    fun seiteFehlgeschlagen(grund: Throwable?) {
        if (!offen) return
        scheitern(grund?.message?.takeIf { it.isNotEmpty() }
            ?.let { Fehler.schreibenFehlgeschlagen(it) } ?: FotoAufnehmer.Fehler.keinBild)
    }

    /**
     * Eine Seite der eigenen Kamera ist gescheitert: die schon abgelegten Seiten werden
     * eingereiht und als Teil gemeldet; ohne abgelegte Seite bleibt es beim Fehler.
     */
    private fun scheitern(grund: Throwable) {
        if (ablagen.isEmpty()) { beenden(Ausgang.fehler(grund)); return }
        val dateien = ablagen.toList()
        val lokal = protokollLokal
        val server = protokollServerId
        legtAb = true
        val satz = grund.message ?: grund::class.java.simpleName
        strang.execute { zustellen(dateien, dateien.size + 1, satz, lokal, server) }
    }

    // --- Ziele aus der Maske --------------------------------------------------------

    /** Abbruch: alle abgelegten Seiten werden gelöscht. */
    @JvmStatic
    fun abbrechen() {
        // Like the masked Abbrechen, a cancel waits while a page is stored or the pages are being
        // queued, so no file is deleted under the queue and no later beenden ends another scan.
        if (!offen || legtAb) return
        wegraeumen(ablagen)
        beenden(Ausgang.abgebrochen)
    }

    /** Fertig: die abgelegten Seiten werden eingereiht; ohne Seiten gilt der Scan als abgebrochen. */
    @JvmStatic
    fun abschliessen() {
        // Finishing waits while a page is still being stored, so that page is not lost from the
        // list.
        if (!offen || legtAb) return

        val anzahl = ablagen.size
        if (anzahl == 0) { beenden(Ausgang.abgebrochen); return } // nichts abgelegt = nichts gescannt

        // A copy is handed to the background thread, because beenden clears ablagen on the main
        // thread.
        val dateien = ablagen.toList()
        val lokal = protokollLokal
        val server = protokollServerId
        legtAb = true
        strang.execute { zustellen(dateien, anzahl, null, lokal, server) }
    }

    // --- Laufzubehör ----------------------------------------------------------------

    /** Reiht die Seiten ein; scheitert eine, werden sie und alle folgenden gelöscht. */
    private fun zustellen(
        ablagen: List<String>,
        gesamt: Int,
        gescheitertAn: String?,
        lokal: String?,
        server: Long?,
    ) {
        val jetzt = System.currentTimeMillis()
        val auftraege = ArrayList<Warteschlange.Auftrag>()
        var grund = gescheitertAn
        for ((zaehler, datei) in ablagen.withIndex()) {
            try {
                auftraege += NativeEinreihung.datei(
                    dateiname = datei,
                    anzeigename = "scan_${jetzt}_${zaehler + 1}.jpg",
                    mime = "image/jpeg",
                    protokollLokal = lokal,
                    protokollServerId = server,
                    sortierung = jetzt + zaehler + 1, // je Seite ein eigener Zeitstempel
                )
            } catch (e: Exception) {
                grund = e.message ?: e::class.java.simpleName
                // The pages already queued now belong to the queue; only the failing page and the
                // ones after it are deleted. With 5 files and a failure at the third, files 3 to 5
                // are removed.
                wegraeumen(ablagen.drop(auftraege.size))
                break
            }
        }

        val eingereiht = auftraege.toList()
        // Fewer queued than gesamt covers both a copy failure and a queueing failure; grund names
        // the first failure.
        if (eingereiht.size < gesamt) {
            val meldung = Scanmeldung.teilweise(eingereiht.size, gesamt, grund ?: "unbekannt")
            FeldUmgebung.aufHauptstrang {
                legtAb = false
                beenden(Ausgang.teilweise(eingereiht, meldung))
            }
            return
        }
        FeldUmgebung.aufHauptstrang {
            legtAb = false
            beenden(Ausgang.eingereiht(eingereiht, Scanmeldung.vieleSeiten(gesamt)))
        }
    }

    private fun beenden(ausgang: Ausgang) {
        // All state is reset before the callback runs, so the callback may start a new scan right
        // away.
        offen = false
        legtAb = false
        seiten = 0
        ablagen.clear()
        weg = Weg.kamera
        rueckfallGrund = null
        systemLaeuft = false

        AufnahmeKern.geteilt.kamera(false)

        // fertig is nulled first, so the callback is called at most once per scan.
        val ziel = fertig; fertig = null; protokollLokal = null; protokollServerId = null
        if (ziel != null) ziel(ausgang)
    }

    /** Verkleinert die Rohaufnahme und legt sie als JPEG im Medienordner ab. */
    private fun schreiben(roh: File): String {
        // The raw image is scaled down to 1600 first and then written as JPEG at quality 90.
        val bitmap = Fotovorschau.verkleinert(roh.name, 1600)
            ?: throw FotoAufnehmer.Fehler.keinBild
        FeldDatenbank.ordnerAnlegen(FeldDatenbank.medienOrdner)
        val name = "scan-${UUID.randomUUID()}.jpg"
        val ziel = FeldDatenbank.medienDatei(name)
        try {
            try {
                ziel.outputStream().use { schreibe ->
                    if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, schreibe)) {
                        throw Fehler.schreibenFehlgeschlagen("JPEG liess sich nicht erzeugen")
                    }
                }
                return name
            } catch (e: Exception) {
                ziel.delete()
                throw if (e is Fehler) e else Fehler.schreibenFehlgeschlagen(
                    e.message ?: e::class.java.simpleName,
                )
            }
        } finally {
            // The bitmap is freed in every case, even when writing fails.
            bitmap.recycle()
        }
    }

    /**
     * A failed delete is only logged when the file still exists, so files that are already gone
     * stay quiet.
     */
    private fun wegraeumen(ablagen: List<String>) {
        for (datei in ablagen) {
            val ziel = FeldDatenbank.medienDatei(datei)
            if (!ziel.delete() && ziel.exists()) {
                Log.e(TAG, "Seite nicht löschbar: $datei")
            }
        }
    }
}
