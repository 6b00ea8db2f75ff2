/*
 * Holds the frame's state as Compose state, so the interface is redrawn when navigation, header
 * state, protocol title, recording intent or message count change. Every navigation step works on
 * a copy of the current `FeldNavigation` and is applied through `setzen` only when the copy
 * accepts it; `setzen` then clears the title and the intent where they no longer apply.
 * `anschliessen` registers the network observer and the frame subscriber, and `loesen` removes
 * both again. Queue counts are read on a background thread, and the resulting header state is set
 * on the main thread.
 */
package ch.talviro.feldmodul

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import ch.talviro.feldmodul.kern.FeldKopfstand
import ch.talviro.feldmodul.kern.FeldNavigation
import ch.talviro.feldmodul.kern.Meldeverteiler
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Der Zustand des Feld-Rahmens: Navigation, Kopfstand, Protokolltitel und Aufnahmeabsicht.
 * Der Stand der Warteschlange wird auf einem eigenen Strang gelesen und auf dem Hauptstrang gesetzt.
 */
class FeldRahmenModell {

    private companion object {
        const val TAG = "Feldmodul/rahmen"
    }

    var navigation by mutableStateOf(FeldNavigation())
        private set

    var kopf by mutableStateOf(FeldKopfstand.Stand.NOCH_NICHT_GEZAEHLT)
        private set

    var protokollTitel by mutableStateOf("")
        private set

    var aufnahmeAbsicht by mutableStateOf(false)
        private set

    /** Zählt eingegangene Meldungen. */
    var meldungsstand by mutableStateOf(0)
        private set

    /**
     * With a single thread, reads run one after another in submission order. As a daemon thread it
     * does not keep the process alive.
     */
    private val leseschlange: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "feldmodul-rahmenstand").apply { isDaemon = true }
    }

    private val warteschlange = Warteschlange.geteilt

    /** Der Netz-Beobachter dieses Modells; [loesen] meldet ihn wieder ab. */
    private val netzBeobachter: (Boolean) -> Unit = { standLesen() }

    /**
     * The final read fills `kopf` right away, so it does not stay at `NOCH_NICHT_GEZAEHLT` until
     * the first network change or message.
     */
    fun anschliessen() {
        Netzlage.geteilt.starten()
        Netzlage.geteilt.beobachten(netzBeobachter)
        FeldMelder.abonnieren(Meldeverteiler.Abonnent.rahmen) { name, inhalt -> meldung(name, inhalt) }
        standLesen()
    }

    fun loesen() {
        Netzlage.geteilt.abbestellen(netzBeobachter)
        FeldMelder.abbestellen(Meldeverteiler.Abonnent.rahmen)
    }

    fun zu(ort: FeldNavigation.Ort) {
        // Working on a copy leaves the current navigation untouched when the change is rejected.
        val neu = navigation.kopie()
        if (!neu.zu(ort)) {
            Log.e(TAG, "Ortswechsel abgewiesen")
            return
        }
        setzen(neu)
    }

    fun zurAufnahmeMitStart() {
        val neu = navigation.kopie()
        if (!neu.zu(FeldNavigation.Ort.aufnahme)) {
            Log.e(TAG, "Ortswechsel zur Aufnahme abgewiesen")
            return
        }
        setzen(neu)
        // The intent is set after `setzen`, so `setzen`'s reset cannot clear it.
        aufnahmeAbsicht = true
    }

    fun aufnahmeAbsichtVerbraucht() {
        aufnahmeAbsicht = false
    }

    /**
     * Returns false and changes nothing when there is nowhere to go back to, so the caller can
     * handle "back" itself.
     */
    fun zurueck(): Boolean {
        val neu = navigation.kopie()
        if (!neu.zurueck()) return false
        setzen(neu)
        return true
    }

    fun zurWurzel() {
        val neu = navigation.kopie()
        neu.zurWurzel()
        setzen(neu)
    }

    /**
     * Keeps two rules: no open protocol means an empty title, and any place other than `aufnahme`
     * means no recording intent.
     */
    private fun setzen(neu: FeldNavigation) {
        if (neu.protokoll == null) protokollTitel = ""
        if (neu.hier != FeldNavigation.Ort.aufnahme) aufnahmeAbsicht = false
        navigation = neu
    }

    /** Setzt den Titel nur, wenn ein Protokoll offen ist und der Titel nicht leer. */
    fun protokollTitelSetzen(titel: String) {
        if (navigation.protokoll == null) return
        if (titel.isEmpty()) return
        protokollTitel = titel
    }

    fun standLesen() {
        leseschlange.execute {
            val da = Netzlage.geteilt.da
            val offen: Int
            val wartend: Int
            val angehalten: Int
            // If any count fails, the whole read is dropped and `kopf` keeps its previous value.
            try {
                offen = warteschlange.offeneAnzahl().toInt()
                wartend = warteschlange.wartendAufAnlage().toInt()
                angehalten = warteschlange.angehaltene().size
            } catch (e: Exception) {
                Log.e(TAG, "Warteschlangen-Stand nicht lesbar: ${e.message ?: e.javaClass.simpleName}")
                return@execute
            }
            val stand = FeldKopfstand.stand(da, offen, wartend, angehalten)
            FeldUmgebung.aufHauptstrang {
                // Compares first, so an unchanged header state triggers no state write.
                if (stand != kopf) kopf = stand
            }
        }
    }

    private fun meldung(name: String, inhalt: Map<String, Any?>) {
        // Runs on the main thread because the counter and the navigation are Compose state.
        FeldUmgebung.aufHauptstrang {
            meldungsstand += 1
            val art = inhalt["art"] as? String
            // Eine fertige Protokollanlage trägt die Server-Kennung in die Navigation nach.
            if (name == "auftragFertig" && art == Warteschlange.Art.protokollAnlage.rohwert) {
                // Takes `protokollLokal` and falls back to `kennung`. For example, "x" with
                // `serverId` 42 is passed to `serverIdNachgetragen("x", 42)`.
                val lokal = inhalt["protokollLokal"] as? String ?: inhalt["kennung"] as? String
                val serverId = Spiegel.zahl(inhalt["serverId"])
                if (lokal != null && serverId != null) {
                    val neu = navigation.kopie()
                    if (neu.serverIdNachgetragen(lokal, serverId)) navigation = neu
                }
            }
            // Every message, whatever its name, triggers a fresh read of the queue counts.
            standLesen()
        }
    }
}
