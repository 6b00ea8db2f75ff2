package ch.talviro.feldmodul

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import ch.talviro.feldmodul.kern.AufnahmeZustand
import ch.talviro.feldmodul.kern.BueroWeg
import ch.talviro.feldmodul.kern.PdfWeg
import ch.talviro.feldmodul.kern.Protokollhandlungen
import ch.talviro.feldmodul.kern.Protokollkennung
import ch.talviro.feldmodul.kern.Protokollzeile
import ch.talviro.feldmodul.kern.Protokollzuschnitt
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Der Zustand des Rahmens: was die Werkzeugleiste eines Protokolls wissen muss — Bühne, Stand,
 * ins-Büro-Weg, Aufnahme-Satz, Schreibschutz, PDF und Zuschnitt.
 *
 * Gelesen wird außerhalb des Hauptstrangs auf EINER Lesemaschine; auf dem Hauptstrang landet nur
 * der fertig gebaute Zustand.
 */
class ProtokollModell {

    /** Die Bühne: Titel, Unterzeile, optionaler Lagehinweis. */
    var titel by mutableStateOf("Protokoll"); private set
    var unterzeile by mutableStateOf(""); private set
    var lagehinweis by mutableStateOf<String?>(null); private set

    /** Der Stand der Protokollhandlungen. */
    var stand by mutableStateOf(Protokollhandlungen.stand(null, null, Protokollhandlungen.Aufnahmelage.keine)); private set

    /** Ob und wohin der Weg ins Büro führt. */
    var bueroBeschluss by mutableStateOf<BueroWeg.Beschluss>(BueroWeg.Beschluss.bleiben(BueroWeg.Grund.nurAufDemGeraet)); private set

    /** Der Aufnahme-Satz unter der Bühne; null = kein Satz. */
    var aufnahmeSatz by mutableStateOf<String?>(null); private set

    /** Ob im Projekt geschrieben werden darf — aus dem Spiegel GELESEN; ohne bekanntes Projekt true. */
    var darfSchreiben by mutableStateOf(true); private set

    /** Ob eine PDF-Datei des Protokolls greifbar ist. */
    var hatPdf by mutableStateOf(false); private set

    /** Der Zuschnitt neben dem PDF: gelesen, nie geraten. */
    var zuschnitt by mutableStateOf(Protokollzuschnitt.Art.unbekannt); private set

    /** Das Projekt des zuletzt gelesenen Protokolls, für den Weg ins Büro. */
    @Volatile
    private var projektId: Long? = null

    /** Die Server-ID des zuletzt gelesenen Protokolls (wenn bekannt). */
    @Volatile
    private var serverId: Long? = null

    /** Eine Lesemaschine außerhalb des Hauptstrangs; Lesungen laufen der Reihe nach. */
    private val leseschlange: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "feldmodul-protokoll").apply { isDaemon = true }
    }

    /** Liest das Protokoll und zieht Bühne und Stand neu. */
    fun lesen(kennung: Protokollkennung) {
        // Lage and Aufnahme-Satz are taken on the calling thread before queuing, so they reflect
        // the recording state at the moment of the call, not when the read runs.
        val lage = aufnahmelage(kennung)
        val satz = BueroWeg.aufnahmeSatz(lage, AufnahmeKern.geteilt.stand().titel)
        val land = Sitzung.geteilt.land
        leseschlange.execute {
            // Local copies shadow the volatile fields; the fields are only overwritten on the main
            // thread together with the rest of the state, so insBuero never sees a half-updated
            // pair.
            var serverId = kennung.serverId
            var zeile: Protokollzeile.Zeile? = null
            var anlageGrund: String? = null
            var projektId: Long? = null
            var status: String? = null
            var pdfPath: String? = null
            try {
                val lokal = kennung.lokal
                // Without a server ID, the queue is asked for one that belongs to the local key;
                // the mirror row below can still supply it.
                if (serverId == null && !lokal.isNullOrEmpty()) serverId = Warteschlange.geteilt.serverId(lokal)
                val protokoll = Spiegel.geteilt.protokollMitLage(kennung.lokal, kennung.serverId)
                if (protokoll != null) {
                    anlageGrund = protokoll["anlage_grund"] as? String
                    projektId = Spiegel.zahl(protokoll["project_id"])
                    status = protokoll["status"] as? String
                    pdfPath = protokoll["pdf_path"] as? String
                    // A row marked nur_lokal has an id only on the device, so it must never become
                    // the server ID for the way to the office.
                    if (serverId == null && protokoll["nur_lokal"] != true) serverId = Spiegel.zahl(protokoll["id"])
                    // Alle Spiegelzugriffe VOR dem Hauptstrang — dort wird nur noch gezeichnet.
                    zeile = Protokollzeile.zeile(
                        name = protokoll["name"] as? String,
                        typ = protokoll["protocol_type"] as? String,
                        nummer = Spiegel.zahl(protokoll["meeting_number"]),
                        datum = protokoll["date"] as? String,
                        ort = protokoll["location"] as? String,
                        land = land,
                        nurLokal = protokoll["nur_lokal"] == true,
                        anlageGrund = anlageGrund,
                    )
                }
            } catch (e: Exception) {
                // A failed read is only logged; the state below is still built from whatever
                // stayed null, so the toolbar falls back to the null-based stand rather than
                // keeping stale values.
                Log.e(TAG, "Protokoll nicht lesbar: ${e.message ?: e.javaClass.simpleName}")
            }
            val neuStand = Protokollhandlungen.stand(anlageGrund, status, lage)
            // The decision uses the serverId found in this read, not the field, so it matches the
            // protocol just read.
            val beschluss = BueroWeg.beschluss(Sitzung.geteilt.istAngemeldet, Netzlage.geteilt.da, serverId)
            // Der Schreibschutz: aus dem Spiegel gelesen — ohne bekanntes Projekt frei.
            val schreibenErlaubt = projektId?.let { Spiegel.geteilt.darfSchreibenImProjekt(it) } ?: true
            val mitPdf = PdfWeg.dateiname(pdfPath) != null
            val neuZuschnitt = Protokollzuschnitt.art(gelesen = zeile != null, zustand = status, aufnahme = lage)
            // All values are fixed before this hop; the main-thread block only assigns and touches
            // no mirror.
            FeldUmgebung.aufHauptstrang {
                stand = neuStand
                hatPdf = mitPdf
                zuschnitt = neuZuschnitt
                bueroBeschluss = beschluss
                aufnahmeSatz = satz
                this.projektId = projektId
                this.serverId = serverId
                darfSchreiben = schreibenErlaubt
                // Without a readable row the stage keeps its previous title, subtitle and hint.
                zeile?.let {
                    titel = it.titel
                    unterzeile = it.unterzeile
                    lagehinweis = it.hinweis
                }
            }
        }
    }

    /** DER Büro-Weg: führt der Beschluss ins Büro, wird das Ziel gemerkt und der Weg angetreten;
     *  sonst wird das Protokoll neu gelesen. */
    fun insBuero(kennung: Protokollkennung) {
        // Decided from the fields of the last completed read; before any read both IDs are null.
        val beschluss = BueroWeg.beschluss(Sitzung.geteilt.istAngemeldet, Netzlage.geteilt.da, serverId)
        if (beschluss is BueroWeg.Beschluss.gehen) {
            // Ziel VORHER merken; misslingt der Weg, wird es wieder vergessen.
            BueroUebergang.zielMerken(BueroWeg.ziel(projektId, serverId))
            // The target is stored before starting so the receiving side can find it; on failure
            // it is dropped so a later start does not pick up a stale target.
            if (!BueroUebergang.insBuero()) {
                BueroUebergang.zielVergessen(); Log.e(TAG, "Weg ins Buero misslungen")
            }
        } else {
            // Re-reading can change login or network result, so the next tap decides afresh.
            lesen(kennung)   // nicht ins Büro: den Stand neu lesen
        }
    }

    /** Wo die laufende Aufnahme steht: bei diesem Protokoll, bei einem anderen, oder keine. */
    private fun aufnahmelage(kennung: Protokollkennung): Protokollhandlungen.Aufnahmelage {
        val aufnahme = AufnahmeKern.geteilt.stand()
        return when (aufnahme.zustand) {
            AufnahmeZustand.Zustand.laeuft, AufnahmeZustand.Zustand.pausiert, AufnahmeZustand.Zustand.unterbrochen -> {
                // The constructor can give null, presumably when the recording carries neither
                // key; that case counts as elsewhere, never as here.
                val gefuehrt = Protokollkennung(aufnahme.protokollLokal, aufnahme.protokollServerId)
                when {
                    gefuehrt == null -> Protokollhandlungen.Aufnahmelage.anderswo  // Aufnahme ohne bekanntes Protokoll
                    gefuehrt.bezeichnetDasselbe(kennung) -> Protokollhandlungen.Aufnahmelage.hier
                    else -> Protokollhandlungen.Aufnahmelage.anderswo
                }
            }
            else -> Protokollhandlungen.Aufnahmelage.keine
        }
    }

    private companion object {
        const val TAG = "Feldmodul/rahmen"
    }
}
