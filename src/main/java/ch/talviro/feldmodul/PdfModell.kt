package ch.talviro.feldmodul

import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import android.util.Log
import android.util.LruCache
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import ch.talviro.feldmodul.kern.PdfWeg
import ch.talviro.feldmodul.kern.Protokollkennung
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

/**
 * Holt das Protokoll-PDF vom Server, legt es im PDF-Ordner ab und zeichnet seine Seiten
 * auf einem Nebenstrang.
 *
 * Angezeigt werden höchstens [SEITEN_HOECHSTENS] Seiten; wie viele darüber hinaus
 * abgeschnitten sind, meldet [Lage.da].
 *
 * Ein Laufzähler verwirft Ergebnisse, die noch zu einem inzwischen gewechselten
 * Protokoll gehören.
 */
class PdfModell {

    sealed class Lage {
        object laedt : Lage()

        /** Datei, angezeigte Seiten, abgeschnittene Seiten, Seitenverhältnisse
         * ([verhaeltnisse] = Höhe je Breite, je Seite) und die Breite, in der Bitmaps gemacht werden.
         */
        data class da(
            val datei: File,
            val seiten: Int,
            val abgeschnitten: Int,
            val verhaeltnisse: List<Float>,
            val bildbreite: Int,
        ) : Lage()

        /** [nochmal] = ein erneuter Versuch lohnt. */
        data class nichts(val satz: String, val nochmal: Boolean) : Lage()
    }

    var lage: Lage by mutableStateOf(Lage.laedt)
        private set

    // offener Leser des aktuellen PDFs
    private var leser: PdfRenderer? = null
    /**
     * It must stay open as long as the reader uses it, and is closed after the reader.
     */
    private var griff: ParcelFileDescriptor? = null // gehalten, solange der Leser lebt
    private var vorrat: LruCache<Int, Bitmap>? = null

    /** Zählt bei jedem Wechsel hoch; Arbeiten eines älteren Laufs werden verworfen. */
    @Volatile private var lauf = 0

    /** Neues Protokoll: Ordner der alten PDFs leeren, dann Lage ermitteln. */
    fun holen(kennung: Protokollkennung) {
        // The counter is raised on the caller's thread, so an older run still at work sees the
        // change at once. Every later step compares against this value; once another change
        // raises the counter, this run's results are dropped.
        val meinLauf = ++lauf
        // The loading state is reported before queueing, so the screen leaves the old PDF at once,
        // even while older work is still running.
        melden(Lage.laedt, meinLauf)
        schlange.execute {
            // Close the reader and its handle before emptying the folder, so no file is deleted
            // while it is still open.
            schliessen()
            ordnerLeeren()
            auswerten(kennung, nachladenErlaubt = true, meinLauf = meinLauf)
        }
    }

    /** Protokollwechsel ohne Nachfolger: Leser zu, Ordner leer. */
    fun aufraeumen() {
        ++lauf
        schlange.execute {
            schliessen()
            ordnerLeeren()
        }
    }

    /** Liefert die Seite [nr] auf dem Hauptstrang; null, wenn sie sich nicht zeichnen lässt. */
    fun seite(nr: Int, fertig: (Bitmap?) -> Unit) {
        // The run is read on the caller's thread when asking. A page asked for before a change is
        // therefore never delivered after it.
        val meinLauf = lauf
        schlange.execute {
            if (meinLauf != lauf) return@execute
            val bild = vorrat?.get(nr) ?: zeichnen(nr)
            // The run is checked again after drawing, since drawing takes time, and once more on
            // the main thread, since the change may land in between.
            if (meinLauf != lauf) return@execute
            FeldUmgebung.aufHauptstrang { if (meinLauf == lauf) fertig(bild) }
        }
    }

    // ——— Nebenstrang ———

    private fun auswerten(kennung: Protokollkennung, nachladenErlaubt: Boolean, meinLauf: Int) {
        if (meinLauf != lauf) return
        val netz = Netzlage.geteilt.da
        val angemeldet = Sitzung.geteilt.istAngemeldet
        val spiegel = try {
            Spiegel.geteilt.protokollMitLage(kennung.lokal, kennung.serverId)
        } catch (e: Exception) {
            Log.e(TAG, "PDF-Pfad nicht lesbar: ${e.message ?: e.javaClass.simpleName}")
            null
        }
        val pfad = spiegel?.get("pdf_path") as? String
        val projekt = spiegel?.let { Spiegel.zahl(it["project_id"]) }
        // Kennt der Spiegel keinen PDF-Pfad, wird er einmal für das Projekt nachgeführt
        // und danach neu ausgewertet.
        if (pfad == null && nachladenErlaubt && netz && angemeldet) {
            // A refresh is tried only once. The new evaluation passes nachladenErlaubt = false, so
            // a mirror that still has no path ends in a decision and does not loop.
            if (projekt != null) {
                SyncDienst.geteilt.spiegelAktualisieren(projekt) { antwort ->
                    schlange.execute {
                        if (meinLauf != lauf) return@execute
                        if (antwort is SyncDienst.Abgleich.Erfolg) {
                            auswerten(kennung, nachladenErlaubt = false, meinLauf = meinLauf)
                        } else {
                            melden(Lage.nichts(
                                "Der Stand liess sich gerade nicht nachf\u00fchren \u2014 ob hier ein PDF liegt, "
                                    + "weiss die App darum noch nicht. Versuch es gleich nochmal.",
                                nochmal = true,
                            ))
                        }
                    }
                }
                // The refresh callback goes on with the evaluation, so nothing more is done here.
                return
            }
        }
        when (val beschluss = PdfWeg.beschluss(pfad, angemeldet, netz)) {
            is PdfWeg.Beschluss.bleiben ->
                // Ein erneuter Versuch lohnt ohne Netz, oder wenn offline kein PDF bekannt ist.
                melden(Lage.nichts(
                    PdfWeg.klartext(beschluss.grund),
                    nochmal = beschluss.grund == PdfWeg.Grund.keinNetz ||
                        (beschluss.grund == PdfWeg.Grund.keinPdf && !netz),
                ))
            is PdfWeg.Beschluss.zeigen -> {
                val datei = PdfWeg.dateiname(pfad)
                if (datei == null) {
                    melden(Lage.nichts(PdfWeg.klartext(PdfWeg.Grund.keinPdf), false))
                } else {
                    laden(datei, meinLauf)
                }
            }
        }
    }

    private fun laden(datei: String, meinLauf: Int) {
        Sitzung.geteilt.token { beleg ->
            schlange.execute {
                if (meinLauf != lauf) return@execute
                if (beleg !is Sitzung.Antwort.Erfolg) {
                    melden(Lage.nichts(PdfWeg.klartext(PdfWeg.Grund.nichtAngemeldet), true))
                    return@execute
                }
                val ziel = adresse(datei)
                if (ziel == null) { // keine API-Basis gesetzt
                    melden(Lage.nichts(PdfWeg.klartext(PdfWeg.Grund.keinPdf), false))
                    return@execute
                }
                netzstrang.execute { ziehen(ziel, beleg.token, datei, meinLauf) }
            }
        }
    }

    private fun ziehen(ziel: String, token: String, datei: String, meinLauf: Int) {
        // Zuerst in eine Zwischendatei; erst eine vollständige Datei bekommt ihren Anzeigenamen.
        val teil = File(ordner, "$ZWISCHENNAME-${zugnummer.incrementAndGet()}")
        var zug: HttpURLConnection? = null
        try {
            val verbindung = URL(ziel).openConnection() as HttpURLConnection
            verbindung.requestMethod = "GET"
            verbindung.setRequestProperty("Accept", "application/pdf")
            verbindung.setRequestProperty("Authorization", "Bearer $token")
            verbindung.connectTimeout = 15_000
            verbindung.readTimeout = 30_000
            zug = verbindung

            val status = verbindung.responseCode
            // A stale run stops here. The finally block still disconnects; the partial file is not
            // created yet.
            if (meinLauf != lauf) return

            if (status != HttpURLConnection.HTTP_OK) {
                schlange.execute {
                    if (meinLauf != lauf) return@execute
                    // Only server errors (5xx) are worth another try; 401, 403 and 404 will not
                    // change by trying again.
                    melden(Lage.nichts(satzZu(status), nochmal = status >= 500))
                }
                return
            }

            FeldDatenbank.ordnerAnlegen(ordner)
            verbindung.inputStream.use { strom -> FileOutputStream(teil).use { strom.copyTo(it) } }
            val bytesSize = teil.length()

            // Renaming and opening go back to the queue thread, so they come after any folder
            // emptying or closing that has already been queued.
            schlange.execute {
                if (meinLauf != lauf) {
                    teil.delete()
                    return@execute
                }
                // An empty body counts as a failed transfer and may be tried again.
                if (bytesSize == 0L) {
                    teil.delete()
                    melden(Lage.nichts(satzZu(0), nochmal = true))
                    return@execute
                }
                // Erst die vollständige Datei ersetzt eine gleichnamige ältere.
                val anzeigedatei = File(ordner, PdfWeg.anzeigename(datei))
                // An older file with the same name is removed first, because renameTo may fail
                // when the target exists.
                anzeigedatei.delete()
                // If the rename fails, the partial file is removed so it cannot stay in the
                // folder.
                if (!teil.renameTo(anzeigedatei)) {
                    teil.delete()
                    melden(Lage.nichts(satzZu(0), nochmal = true))
                    return@execute
                }
                oeffnen(anzeigedatei, meinLauf)
            }
        } catch (e: Throwable) {
            Log.e(TAG, "PDF nicht geholt: ${e.message ?: e.javaClass.simpleName}")
            teil.delete()
            schlange.execute {
                if (meinLauf == lauf) melden(Lage.nichts(satzZu(0), nochmal = true))
            }
        } finally {
            zug?.disconnect()
        }
    }

    // ——— öffnen & zeichnen (nur auf dem Nebenstrang) ———

    private fun oeffnen(datei: File, meinLauf: Int) {
        var griff: ParcelFileDescriptor? = null
        var leser: PdfRenderer? = null
        try {
            val offenerGriff = ParcelFileDescriptor.open(datei, ParcelFileDescriptor.MODE_READ_ONLY)
            griff = offenerGriff
            val offenerLeser = PdfRenderer(offenerGriff)
            leser = offenerLeser
            val seiten = offenerLeser.pageCount
            // Example: 73 pages gives 50 shown pages and 23 cut off.
            val frei = minOf(seiten, SEITEN_HOECHSTENS)
            // A file with no pages is closed here and reported as not showable.
            if (frei == 0) {
                offenerLeser.close()
                offenerGriff.close()
                melden(Lage.nichts(
                    "Dieses PDF l\u00e4sst sich nicht anzeigen. Im B\u00fcro l\u00e4sst es sich neu erzeugen.",
                    nochmal = false,
                ), meinLauf)
                return
            }
            // Seitenverhältnis Höhe je Breite, je angezeigter Seite
            val verhaeltnisse = ArrayList<Float>(frei)
            for (i in 0 until frei) offenerLeser.openPage(i).use { seite ->
                val vh = seite.height.toFloat() / seite.width
                // A width of 0 gives an infinite or NaN ratio; A4 (1.414) is used then.
                verhaeltnisse.add(if (vh.isFinite() && vh > 0) vh else 1.414f) // A4 im Zweifel
            }
            // The fields are set only after every page has been measured. If anything fails before
            // this, only the locals are closed in the catch.
            this.griff = offenerGriff
            this.leser = offenerLeser
            // The cache limit is in KB, matching sizeOf.
            vorrat = object : LruCache<Int, Bitmap>(vorratsdeckelKb()) {
                override fun sizeOf(schluessel: Int, wert: Bitmap): Int = wert.byteCount / 1024
            }
            melden(Lage.da(
                datei = datei,
                seiten = frei,
                abgeschnitten = seiten - frei,
                verhaeltnisse = verhaeltnisse,
                bildbreite = bildbreite(),
            ), meinLauf)
        } catch (e: Throwable) {
            Log.e(TAG, "PDF nicht lesbar: ${e.message ?: e.javaClass.simpleName}")
            try { leser?.close() } catch (e2: Throwable) { Log.e(TAG, "Leser nicht schliessbar: ${e2.message}") }
            try { griff?.close() } catch (e2: Throwable) { Log.e(TAG, "Griff nicht schliessbar: ${e2.message}") }
            // No old reader or cache from an earlier file stays behind after a failure.
            schliessen()
            melden(Lage.nichts(
                "Dieses PDF l\u00e4sst sich nicht anzeigen. Im B\u00fcro l\u00e4sst es sich neu erzeugen.",
                nochmal = false,
            ), meinLauf)
        }
    }

    private fun zeichnen(nr: Int): Bitmap? {
        val offenerLeser = leser ?: return null
        return try {
            offenerLeser.openPage(nr).use { seite ->
                val breite = bildbreite()
                // Höhe nach dem Seitenverhältnis, im Zweifel die von A4
                val hoehe = seite.height * breite.toFloat() / seite.width
                val bild = Bitmap.createBitmap(
                    breite,
                    (if (hoehe.isFinite() && hoehe > 0) hoehe else 1.414f * breite).toInt().coerceAtLeast(1),
                    Bitmap.Config.ARGB_8888,
                )
                bild.eraseColor(android.graphics.Color.WHITE) // weisser Grund unter der Seite
                seite.render(bild, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                // A bitmap larger than the whole cache limit is not stored. Example: 2000 px wide
                // in A4 proportions is 2000 × 2828 × 4 bytes, about 22,093 KB. That fits under the
                // 48 MB cap but not under the 8 MB floor.
                if (bild.byteCount / 1024 <= vorratsdeckelKb()) vorrat?.put(nr, bild)
                bild
            }
        } catch (e: Throwable) {
            Log.e(TAG, "Seite $nr nicht zeichenbar: ${e.message ?: e.javaClass.simpleName}")
            // After a failure, possibly running out of memory, all cached pages are dropped to
            // free memory.
            vorrat?.evictAll()
            null
        }
    }

    private fun schliessen() {
        // Erst der Vorrat, dann Leser und Griff
        vorrat?.evictAll()
        vorrat = null
        try { leser?.close() } catch (e: Throwable) { Log.e(TAG, "PDF-Leser nicht schliessbar: ${e.message}") }
        leser = null
        try { griff?.close() } catch (e: Throwable) { Log.e(TAG, "Griff nicht schliessbar: ${e.message}") }
        griff = null
    }

    // ——— Anschluss ———

    /** `GET /meetings/download/{name}`, der Name URL-kodiert. */
    private fun adresse(datei: String): String? {
        val basis = Sitzung.geteilt.apiBasis ?: return null
        // URLEncoder encodes for forms and turns a space into "+"; in a path the space must be
        // "%20". Example: "Sitzung 3.pdf" becomes "Sitzung%203.pdf".
        val code = URLEncoder.encode(datei, "UTF-8").replace("+", "%20")
        // trimEnd avoids a double slash when the base ends in "/".
        return "${basis.trimEnd('/')}/meetings/download/$code"
    }

    private fun satzZu(status: Int): String = when (status) {
        404 -> "Das PDF liegt nicht mehr beim Server. Im B\u00fcro l\u00e4sst es sich neu erzeugen."
        401, 403 -> "Dieses Protokoll ist f\u00fcr dich nicht freigegeben. Im B\u00fcro steht, wer es sehen darf."
        else -> "Das Protokoll ist nicht angekommen. Auf der Baustelle reicht das Netz oft nur f\u00fcr einen zweiten Anlauf."
    }

    private fun ordnerLeeren() {
        // listFiles returns null when the folder is missing; then nothing is deleted.
        ordner.listFiles()?.forEach { it.delete() }
    }

    private fun melden(neue: Lage, meinLauf: Int = lauf) {
        // Compose state is written only on the main thread, in the order the reports were queued;
        // a report of a run that has been replaced meanwhile is dropped there.
        FeldUmgebung.aufHauptstrang { if (meinLauf == lauf) lage = neue }
    }

    private companion object {
        const val TAG = "FeldPdf"
        const val SEITEN_HOECHSTENS = 50 // bei mehr wird gekürzt

        /** Zwischenname: nur für die Dauer des Ziehens, dann das Ziel selbst. */
        const val ZWISCHENNAME = "wird-geholt.pdf-teil"

        /** Doppelte Bildschirmbreite, zwischen 1080 und 2000 Pixel. */
        fun bildbreite(): Int {
            val pixel = if (FeldUmgebung.bereit) FeldUmgebung.context.resources.displayMetrics.widthPixels else 1080
            // Examples: 720 px gives 1440; 1080 gives 2160, capped to 2000; 400 gives 800, raised
            // to 1080. Before the environment is ready, 1080 is assumed.
            return (pixel * 2).coerceIn(1080, 2000)
        }

        /** 1/8 des App-Speichers, aber nie weniger als 8 MB und nie mehr als 48 MB. */
        fun vorratsdeckelKb(): Int =
            ((Runtime.getRuntime().maxMemory() / 1024).toInt() / 8).coerceIn(8_192, 49_152)

        val ordner: File
            get() = FeldDatenbank.pdfOrdner

        /**
         * One single thread does all reader, cache and file work. PdfRenderer may only have one
         * page open at a time, and this keeps that true without locks.
         */
        val schlange: ExecutorService = Executors.newSingleThreadExecutor { r ->
            Thread(r, "ch.talviro.feldmodul.pdf").apply { isDaemon = true }
        }

        /** Höchstens zwei Züge zugleich. */
        val netzstrang: ExecutorService = Executors.newFixedThreadPool(2) { r ->
            Thread(r, "ch.talviro.feldmodul.pdf-zug").apply { isDaemon = true }
        }

        val zugnummer = AtomicLong(0)
    }
}
