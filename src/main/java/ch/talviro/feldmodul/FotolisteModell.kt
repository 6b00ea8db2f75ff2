package ch.talviro.feldmodul

import android.util.Log

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import ch.talviro.feldmodul.kern.Fotostand
import ch.talviro.feldmodul.kern.Markierung
import ch.talviro.feldmodul.kern.Protokollkennung

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Der Stand der Fotoliste im Protokoll: welche Fotos da sind und was mit ihnen
 * gerade ist. Gerechnet wird in [Fotostand]; dieses Ding liest nur die Aufträge
 * aus der [Warteschlange] und stellt das Ergebnis für den Bildschirm bereit.
 *
 * Neu gelesen wird, wenn eine Meldung einen anderen Stand bringt
 * ([beiMeldung]), oder wenn der aufrufende Screen [lesen] selbst anstösst.
 */
class FotolisteModell {

    /** Die Fotos in Aufnahmereihenfolge, mit ihrem Stand. */
    var fotos by mutableStateOf(emptyList<FeldFoto>())
        private set

    /** Der eine Satz für die Fusszeile. */
    var fusszeile by mutableStateOf("")
        private set

    /** Die Gründe, weshalb Fotos hängen, ohne Wiederholungen. */
    var gruende by mutableStateOf(emptyList<String>())
        private set

    /** Die Meldung, die gerade offen ist, oder null. */
    var fehler by mutableStateOf<String?>(null)
        private set

    /** Der Titel zur offenen Meldung. */
    var meldungstitel by mutableStateOf("Das hat nicht geklappt")
        private set

    /** Der Stand der letzten Meldung; null bis zur ersten. */
    private var letzteMeldung: Int? = null

    /** Eine Leseschlange: alles, was an der Datenbank zerrt, kommt hierher. */
    private val leseschlange: ExecutorService =
        Executors.newSingleThreadExecutor { task ->
            Thread(task, "feldmodul-fotoliste").apply { isDaemon = true }
        }

    /**
     * Eine Meldung mit ihrem Stand kam an. Gelesen wird nur, wenn sich der
     * Stand gegenüber der vorigen Meldung geändert hat.
     */
    fun beiMeldung(stand: Int, kennung: Protokollkennung) {
        // The first message after creation only records its state and triggers no read. After
        // that, only a change of state triggers one, so repeated identical states never cause a
        // re-read.
        val vorher = letzteMeldung
        letzteMeldung = stand
        if (vorher != null && vorher != stand) lesen(kennung)
    }

    /** Liest die Fotos dieses Protokolls aus der Warteschlange. */
    fun lesen(kennung: Protokollkennung) {
        // Every read runs on the single-threaded queue, so reads and marking jobs never overlap
        // and finish in the order they were submitted.
        leseschlange.execute {
            val liste = mutableListOf<FeldFoto>()
            val gruende = mutableListOf<String>()
            try {
                for (datei in Warteschlange.geteilt.dateienZuProtokoll(
                    kennung.lokal, kennung.serverId,
                )) {
                    // Entries without a MIME type or with a non-image type are skipped, not shown
                    // as tiles.
                    if (datei.mime?.startsWith("image/") != true) continue
                    // Die Datei kann schon weg sein, auch wenn der Auftrag noch besteht.
                    val dateiPfad = datei.dateiPfad
                    // With no path, or a path whose file is gone, the tile is built as not present
                    // even though the job still exists.
                    val dateiDa = dateiPfad != null &&
                        FeldDatenbank.medienDatei(dateiPfad).exists()
                    val kachel = Fotostand.kachel(
                        zustand = datei.zustand.rohwert,
                        dateiDa = dateiDa,
                        grund = datei.grund,
                    )
                    (kachel.lage as? Fotostand.Lage.Haengt)?.let { haengt ->
                        if (haengt.grund !in gruende) gruende.add(haengt.grund)
                    }
                    liste.add(FeldFoto(datei.id, dateiPfad, kachel))
                }
            } catch (e: Exception) {
                // On failure the previous `fotos` and `gruende` stay visible and only the footer
                // changes. Nothing partial from this run is published.
                Log.e(
                    TAG,
                    "Fotoliste nicht lesbar: ${e.message ?: e.javaClass.simpleName}",
                )
                FeldUmgebung.aufHauptstrang {
                    fusszeile = "Die Fotoliste ist gerade nicht lesbar."
                }
                return@execute
            }
            // The summary is computed on the worker thread, so the main thread only assigns
            // finished values.
            val fuss = Fotostand.zusammenfassung(liste.map { it.kachel.lage })
            FeldUmgebung.aufHauptstrang {
                // Copies are handed over so the worker's mutable lists are never shared with the
                // UI state.
                fotos = liste.toList()
                this.gruende = gruende.toList()
                fusszeile = fuss
            }
        }
    }

    /** Meldet einen Fehler auf dem Hauptstrang. */
    fun melden(kaputt: Throwable) {
        val satz = kaputt.message ?: kaputt.javaClass.simpleName
        // The message text is taken on the calling thread and only assigned on the main thread.
        // This resets the title that `meldenTeilweise` or `meldenHinweis` may have changed.
        FeldUmgebung.aufHauptstrang {
            meldungstitel = "Das hat nicht geklappt"
            fehler = satz
        }
    }

    /**
     * Speichert eine neue Markierung — oder, ohne Formen, nimmt sie zurück.
     *
     * Speichern heisst: die Fassung aus den Formen brennen
     * ([Fotomarkierung.speichern]) und den Auftrag auf sie umhängen. Ist der
     * Tausch zu spät, wird die frisch geschriebene Datei wieder entfernt.
     *
     * Zurücknehmen heisst: der Auftrag zeigt wieder auf das Original
     * ([Fotomarkierung.original]); erst nach gelungenem Tausch wird die
     * markierte Fassung samt Beidatei gelöscht.
     */
    fun markierungSpeichern(
        auftragId: Long,
        aktuelleDatei: String,
        formen: List<Markierung.Form>,
        kennung: Protokollkennung,
    ) {
        leseschlange.execute {
            // Markiert man erneut, zeigt der Auftrag bereits auf eine markierte
            // Fassung; gebrannt wird immer auf das Original.
            val original = Fotomarkierung.original(aktuelleDatei)
            try {
                if (formen.isEmpty()) {
                    // The job is switched back first. The marked copy is deleted only if the
                    // switch succeeded, so the job never points at a deleted file.
                    if (!Warteschlange.geteilt.dateiTauschen(auftragId, original)) {
                        throw Markierfehler.zuSpaet
                    }
                    // This does nothing when `aktuelleDatei` is not a marked version.
                    Fotomarkierung.entfernen(aktuelleDatei)
                } else {
                    val ablage = Fotomarkierung.speichern(original, formen)
                    if (!Warteschlange.geteilt.dateiTauschen(auftragId, ablage.dateiname)) {
                        // Zu spät: die neue Datei ist nirgends eingehängt.
                        Fotomarkierung.entfernen(ablage.dateiname)
                        throw Markierfehler.zuSpaet
                    }
                    // Fehlte die Beidatei, wird das als Hinweis gemeldet.
                    ablage.hinweis?.let { meldenHinweis(it) }
                }
            } catch (e: Exception) {
                // Every failure ends up as an open message. The list is still re-read afterwards.
                melden(e)
            }
            // Called from inside the queue, this enqueues a new read behind the current job rather
            // than running it immediately.
            lesen(kennung)
        }
    }

    /** Eine Teilmeldung: „Nicht alle Seiten" statt des gewohnten Satzes. */
    fun meldenTeilweise(satz: String) {
        FeldUmgebung.aufHauptstrang {
            meldungstitel = "Nicht alle Seiten"
            fehler = satz
        }
    }

    /** Eine leise Meldung: „Nur zur Info" statt des gewohnten Satzes. */
    fun meldenHinweis(satz: String) {
        FeldUmgebung.aufHauptstrang {
            meldungstitel = "Nur zur Info"
            fehler = satz
        }
    }

    /** Schliesst die Meldung. */
    fun fehlerWeg() {
        // The title is left as it is; the next message sets its own.
        fehler = null
    }

    private companion object {
        const val TAG = "Feldmodul/rahmen"
    }
}
