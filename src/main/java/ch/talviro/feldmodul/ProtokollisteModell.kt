package ch.talviro.feldmodul

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import ch.talviro.feldmodul.kern.Listenstand
import kotlinx.coroutines.suspendCancellableCoroutine
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.coroutines.resume

/**
 * Der Zustand der Protokollliste: die sichtbaren Protokolleinträge, die Standzeile, der
 * Leertext. Gelesen wird außerhalb des Hauptstrangs auf EINER Lesemaschine; auf dem Hauptstrang
 * landet nur der fertig gebaute Zustand.
 *
 * [aktualisieren] stösst den Abgleich an und wartet (suspendiert) auf dessen Quittung; ein
 * Fehlschlag wird nur protokolliert, danach wird der bekannte Stand neu gelesen.
 */
class ProtokollisteModell {

    /** Die sichtbaren Protokolle. */
    var eintraege by mutableStateOf<List<FeldProtokoll>>(emptyList()); private set

    var standzeile by mutableStateOf(""); private set
    var leerText by mutableStateOf(""); private set

    /** Das zuletzt gelesene Projekt, für [aktualisieren]. */
    @Volatile private var projektId: Long? = null

    /** Ob in DIESEM Projekt geschrieben werden darf — aus dem Spiegel GELESEN, nie erschlossen. */
    var darfSchreiben by mutableStateOf(true); private set

    private val leseschlange: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "feldmodul-protokolliste").apply { isDaemon = true }
    }

    /** Liest und rückt EINEN Stand auf: Einträge + Standzeile auf einmal sichtbar. */
    fun lesen(projektId: Long) {
        // Set on the caller's thread so aktualisieren uses the latest requested project even while
        // the read is still queued.
        this.projektId = projektId
        leseschlange.execute {
            val online = Netzlage.geteilt.da
            val land = Sitzung.geteilt.land
            // Read before the protocol list and outside the try, so an exception here ends the
            // task unlogged and leaves the state untouched.
            val schreibbar = Spiegel.geteilt.darfSchreibenImProjekt(projektId)
            val ergebnis = try {
                Spiegel.geteilt.protokolleLesen(projektId)
            } catch (e: Exception) {
                Log.e(TAG, "Protokollliste nicht lesbar: ${e.message ?: e.javaClass.simpleName}")
                // Only the status line changes; entries and write flag keep the last good values.
                FeldUmgebung.aufHauptstrang { standzeile = "Stand: nicht lesbar" }
                return@execute
            }
            // Entries that FeldProtokoll.von cannot build are dropped rather than failing the
            // list.
            val fertig = ergebnis.eintraege.mapNotNull { FeldProtokoll.von(it, land) }
            val standzeileText = Listenstand.standzeile(ergebnis.stand, Spiegel.jetzt())
            val leerText = Listenstand.leer(ergebnis.abgeglichen, online, "Protokolle")
            // Entries, status line and empty text are assigned in one block so they appear as one
            // consistent stand.
            FeldUmgebung.aufHauptstrang {
                eintraege = fertig
                standzeile = standzeileText
                this.leerText = leerText
                darfSchreiben = schreibbar
            }
        }
    }

    /** Zieht das Projekt nach, wartet auf die Quittung — und rückt den frisch gezogenen Stand auf. */
    suspend fun aktualisieren() {
        // Without a prior lesen there is no project to sync, so nothing happens.
        val projektId = this.projektId ?: return
        suspendCancellableCoroutine<Unit> { cont ->
            SyncDienst.geteilt.spiegelAktualisieren(projektId) { ausgang ->
                if (ausgang is SyncDienst.Abgleich.Fehlschlag) {
                    Log.i(TAG, "Protokollliste nicht nachgefuehrt: ${ausgang.fehler.message}")
                }
                // Resumed on success and failure alike; a failure only logs, and the known stand
                // is then reread.
                cont.resume(Unit)
            }
        }
        // Queued after the sync acknowledgement, so the read sees the freshly pulled mirror.
        lesen(projektId)
    }

    private companion object {
        const val TAG = "Feldmodul/rahmen"
    }
}
