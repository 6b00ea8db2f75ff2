package ch.talviro.feldmodul

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import ch.talviro.feldmodul.kern.AufnahmeZustand
import ch.talviro.feldmodul.kern.Sofortstart
import ch.talviro.feldmodul.kern.SpeicherSchwelle
import kotlin.math.max

/**
 * Der Beobachter des zentralen Aufnahme-Zustands.
 */
class AufnahmeModell(
    val titel: String,
    val protokollLokal: String?,
    val protokollServerId: Long? = null
) {
    // Beobachtete Bildschirmzustände: der Bildschirm zeichnet bei jeder
    // Änderung neu. Die Anzeige der Dauer kommt aus dem Stand des Kerns.
    var zustand by mutableStateOf(AufnahmeZustand.Zustand.bereit)
        private set

    var dauer by mutableStateOf(0.0)
        private set

    var nimmtAuf by mutableStateOf(false)
        private set

    var hinweis by mutableStateOf("")
        private set

    var speicherWarnung by mutableStateOf("")
        private set

    var zuordnungshinweis by mutableStateOf("")

    var startErlaubt by mutableStateOf(true)
        private set

    /** Läuft gerade ein Start über [startenFallsGemeint]. */
    var sofortstartLaeuft by mutableStateOf(false)
        private set

    /** Eine Meldung für den Helfer, etwa aus dem Aufnahme-Start. */
    var fehler by mutableStateOf<String?>(null)

    /** Die eingesammelten Fotos, neuestes zuerst. */
    var fotos by mutableStateOf<List<Fotobeleg>>(emptyList())
        private set

    data class Fotobeleg(val id: Long, val dateiname: String?)

    /** Abgeleitete Zustände der Aufnahme. */
    val laeuft get() = zustand == AufnahmeZustand.Zustand.laeuft
    val pausiert get() = zustand == AufnahmeZustand.Zustand.pausiert ||
        zustand == AufnahmeZustand.Zustand.unterbrochen
    val begonnen get() = laeuft || pausiert
    /**
     * Resuming is offered only for a deliberate pause with no hint. An interrupted recording also
     * counts as paused but cannot be resumed here.
     */
    val fortsetzenMoeglich get() = zustand == AufnahmeZustand.Zustand.pausiert && hinweis.isEmpty()

    /** Nur einmal befüllt; ein erneutes Beenden verwendet das gehaltene Ergebnis. */
    private var abgeschlossen: AufnahmeKern.Ergebnis? = null

    /** Erhält das Ergebnis der beendeten Aufnahme. */
    var beiAbschluss: ((AufnahmeKern.Ergebnis) -> Unit)? = null
    var beiFoto: (() -> Unit)? = null
    var beiScan: (() -> Unit)? = null
    var beiBibliothek: (() -> Unit)? = null
    var beiSchliessen: (() -> Unit)? = null

    private var eingefroren = false

    /** Die Dauer tickt im Kern weiter; die Anzeige holt den Stand alle 250 ms. */
    private val takt = Handler(Looper.getMainLooper())
    private var laeuftTakt = false
    private val schlag = object : Runnable {
        override fun run() {
            // A tick that was already posted may still run after loesen. The flag stops it from
            // rescheduling itself.
            if (!laeuftTakt) return
            uebernehmen(AufnahmeKern.geteilt.stand())
            takt.postDelayed(this, 250)
        }
    }

    fun anschliessen() {
        AufnahmeKern.geteilt.beobachter = { stand -> uebernehmen(stand) }
        uebernehmen(AufnahmeKern.geteilt.stand())
        speicherPruefen()
        // Calling anschliessen twice must not start a second chain of ticks.
        if (!laeuftTakt) {
            laeuftTakt = true
            takt.post(schlag)
        }
    }

    fun loesen() {
        laeuftTakt = false
        takt.removeCallbacks(schlag)
        AufnahmeKern.geteilt.beobachter = null
    }

    private fun uebernehmen(stand: AufnahmeKern.Stand) {
        // Once a recording has been finished or discarded, later core states are ignored, so the
        // screen keeps showing what was true at that moment.
        if (eingefroren) return
        zustand = stand.zustand
        dauer = stand.dauer
        nimmtAuf = stand.nimmtAuf
        hinweis = stand.hinweis
    }

    // MARK: Speicher

    private fun speicherPruefen() {
        val lage = AufnahmeKern.geteilt.speicherLage()
        speicherWarnung = SpeicherSchwelle.klartext(lage)
        startErlaubt = lage.startErlaubt
    }

    // MARK: Befehle

    /**
     * Startet die Aufnahme über den Kern; die Antwort wird auf dem
     * Hauptstrang übernommen.
     */
    fun starten() {
        AufnahmeKern.geteilt.starten(protokollLokal, protokollServerId, titel) { antwort ->
            // Zurück auf den Hauptstrang, bevor der Bildschirmzustand geändert wird.
            FeldUmgebung.aufHauptstrang {
                // This is reset on success and on failure alike, so a failed immediate start does
                // not leave the flag set.
                sofortstartLaeuft = false
                when (antwort) {
                    is AufnahmeKern.Antwort.Erfolg -> uebernehmen(antwort.stand)
                    is AufnahmeKern.Antwort.Fehlschlag -> fehler = satz(antwort.fehler)
                }
            }
        }
    }

    /**
     * Startet nur, wenn [Sofortstart] es für die Absicht, den aktuellen
     * Zustand und die Speicherlage erlaubt.
     */
    fun startenFallsGemeint(absicht: Boolean) {
        val zustand = AufnahmeKern.geteilt.stand().zustand
        if (!Sofortstart.jetztStarten(
                absicht,
                zustand,
                AufnahmeKern.geteilt.speicherLage().startErlaubt
            )
        ) return
        // The flag is set before the call, so the screen shows the start until the core's answer
        // comes back on the main thread.
        sofortstartLaeuft = true
        starten()
    }

    fun pausieren() = tun { AufnahmeKern.geteilt.pausieren() }

    fun fortsetzen() = tun { AufnahmeKern.geteilt.fortsetzen() }

    /** Beendet die Aufnahme und übergibt sie. */
    fun beenden() = tun {
        // Calling this a second time hands over the held result again instead of finishing the
        // core a second time.
        val ergebnis = abgeschlossen ?: AufnahmeKern.geteilt.beenden().also { abgeschlossen = it }
        beiAbschluss?.invoke(ergebnis)
        // The screen is frozen only after the result has been handed over. If the callback throws,
        // tun turns it into a message and the screen stays live.
        eingefroren = true
        // The result is marked as collected only after the consumer has taken it.
        AufnahmeKern.geteilt.abgeholt()
        beiSchliessen?.invoke()
    }

    /** Bricht die Aufnahme ab; die Oberfläche bleibt eingefroren. */
    fun verwerfen() {
        eingefroren = true
        AufnahmeKern.geteilt.abbrechen()
        beiSchliessen?.invoke()
    }

    fun melden(fehler: Throwable) { this.fehler = satz(fehler) }

    /** Nimmt ein Foto vorne in die Liste auf. */
    fun fotoDazu(id: Long, dateiname: String?) {
        // If a photo is delivered again with the same id, it is ignored.
        if (fotos.any { it.id == id }) return     // gegen ein nachgereichtes Duplikat
        fotos = listOf(Fotobeleg(id, dateiname)) + fotos
    }

    /**
     * Ein fehlgeschlagener Befehl wird zur Meldung und lässt den gehaltenen
     * Bildschirmzustand stehen.
     */
    private inline fun tun(block: () -> Unit) {
        try {
            block()
        } catch (err: Exception) {
            fehler = satz(err)
        }
    }

    private fun satz(fehler: Throwable): String =
        fehler.message?.takeIf { it.isNotEmpty() } ?: fehler.javaClass.simpleName

    companion object {
        /** M:SS, ab einer Stunde H:MM:SS. */
        @JvmStatic
        fun dauerText(dauer: Double): String {
            // Fractions are cut off and negative values count as 0. For example, 3725.9 gives
            // 1:02:05, and 65.0 gives 1:05.
            val gesamt = max(0, dauer.toInt())
            val stunden = gesamt / 3600
            val minuten = (gesamt % 3600) / 60
            val sekunden = gesamt % 60
            return if (stunden > 0) "%d:%02d:%02d".format(stunden, minuten, sekunden)
            else "%d:%02d".format(minuten, sekunden)
        }
    }
}
