package ch.talviro.feldmodul

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import ch.talviro.feldmodul.kern.Listenstand
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/** Die Projektliste der Baustelle: der Spiegel geht als Ergebnis ins
 * Modell, der Rahmen zeichnet.
 *
 * Eine interne Leseschlange (ein Faden): der Spiegel laeuft nicht auf
 * dem Hauptstrang. Das Ergebnis springt zum HAUPTSTRANG zurueck, dem
 * das Modell gehoert. */
class ProjektlisteModell {

    var eintraege: List<FeldProjekt> by mutableStateOf(emptyList())
        private set

    var standzeile: String by mutableStateOf("")
        private set

    /** Hinweistext fuer die leere Liste. */
    var leerText: String by mutableStateOf("")
        private set

    /**
     * A single thread keeps reads in order, so an older result cannot overwrite a newer one; the
     * daemon thread does not keep the process alive.
     */
    private val leseschlange = Executors.newSingleThreadExecutor { run ->
        Thread(run, "feldmodul-projektliste").apply { isDaemon = true }
    }

    fun lesen() {
        leseschlange.execute {
            // The network state is read before the mirror, so the empty text matches the state at
            // the start of the read.
            val netz = Netzlage.geteilt.da
            val antwort = try {
                Spiegel.geteilt.projekteLesen()
            } catch (e: Exception) {
                Log.e(TAG, "Projektliste nicht lesbar: ${e.message ?: e.javaClass.simpleName}")
                // On an error the old entries and empty text stay; only the status line changes.
                FeldUmgebung.aufHauptstrang { standzeile = "Stand: nicht lesbar" }
                return@execute
            }
            // Entries that FeldProjekt.von rejects are dropped without notice.
            val liste = antwort.eintraege.mapNotNull { FeldProjekt.von(it) }
            val stand = Listenstand.standzeile(
                antwort.stand,
                Spiegel.jetzt(),
            )
            val leer = Listenstand.leer(antwort.abgeglichen, netz, "Projekte")
            FeldUmgebung.aufHauptstrang {
                eintraege = liste
                standzeile = stand
                leerText = leer
            }
        }
    }

    /** Abgleich anstossen — und danach NEU lesen. */
    suspend fun aktualisieren() {
        // The callback is not tied to cancellation; it resumes in every case, success or failure,
        // and lesen follows only after the callback.
        suspendCancellableCoroutine<Unit> { weiter ->
            SyncDienst.geteilt.spiegelAktualisieren(null) { antwort ->
                // Ein Fehlschlag wird nur protokolliert; gelesen wird
                // trotzdem neu.
                if (antwort is SyncDienst.Abgleich.Fehlschlag) {
                    Log.i(TAG, "Projektliste nicht nachgefuehrt: ${antwort.fehler.message}")
                }
                weiter.resume(Unit)
            }
        }
        lesen()
    }

    private companion object {
        const val TAG = "Feldmodul/rahmen"
    }
}
