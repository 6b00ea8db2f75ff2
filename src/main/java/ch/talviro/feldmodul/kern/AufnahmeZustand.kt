/*
 * Tracks one recording's lifecycle through a fixed set of states: annehmen accepts events and
 * throws UebergangVerboten for any state/event pair it does not match. Alongside the state it
 * accumulates running time. laufBeginn marks the start of the current running stretch, and
 * anhalten adds that stretch to gesammelt and clears the mark. dauer reads both, so it grows while
 * running and stays fixed in pause, interruption and the terminal states. The clock is passed in,
 * defaulting to System.nanoTime converted to seconds.
 */
package ch.talviro.feldmodul.kern

/**
 * Der Zustand **einer** Aufnahme: bereit, läuft, pausiert, unterbrochen, beendet, abgebrochen oder
 * fehlgeschlagen. Die erlaubten Übergänge stehen in [annehmen]; jeder andere Sprung wirft
 * [UebergangVerboten].
 *
 * Der Zeitgeber geht hinein.
 */
class AufnahmeZustand(private val uhr: () -> Double = { System.nanoTime() / 1e9 }) {

    // rohwert is the text that UebergangVerboten puts into its message.
    enum class Zustand(val rohwert: String) {
        bereit("bereit"),
        laeuft("laeuft"),
        pausiert("pausiert"),
        unterbrochen("unterbrochen"),
        beendet("beendet"),
        abgebrochen("abgebrochen"),
        fehler("fehler"),
    }

    sealed class Ereignis {
        data object starten : Ereignis()
        data object pausieren : Ereignis()
        data object fortsetzen : Ereignis()

        /** Die Aufnahme wurde von außen unterbrochen. */
        data object unterbrochen : Ereignis()

        /**
         * Die Unterbrechung ist vorbei. [fortsetzen] entscheidet, ob weiter aufgenommen oder
         * pausiert wird.
         */
        data class unterbrechungVorbei(val fortsetzen: Boolean) : Ereignis()

        data object beenden : Ereignis()
        data object abbrechen : Ereignis()
        data class fehler(val grund: String) : Ereignis()
    }

    // ereignis holds the text from name(), including any payload, e.g.
    // "unterbrechungVorbei(fortsetzen: true)".
    data class UebergangVerboten(val von: Zustand, val ereignis: String) : Exception() {
        val beschreibung: String get() = "Aufnahme: «$ereignis» ist aus dem Zustand «${von.rohwert}» nicht erlaubt"
        override val message: String get() = beschreibung
        override fun toString(): String = beschreibung
    }

    var zustand: Zustand = Zustand.bereit
        private set
    var fehlergrund: String? = null
        private set

    /** Aufgelaufene Zeit — ohne Pause, ohne Unterbrechung. */
    private var gesammelt = 0.0
    // Non-null only in laeuft: every transition into laeuft sets it, and anhalten clears it.
    // Example for dauer: gesammelt 4.0, laufBeginn 10.0, clock 12.5 gives 6.5. The maxOf(0.0, …)
    // keeps a clock reading earlier than laufBeginn from subtracting time.
    private var laufBeginn: Double? = null

    /** Gelaufene Aufnahmedauer, ohne Pausen und Unterbrechungen. */
    val dauer: Double
        get() = laufBeginn?.let { gesammelt + maxOf(0.0, uhr() - it) } ?: gesammelt

    val nimmtAuf: Boolean get() = zustand == Zustand.laeuft
    val abgeschlossen: Boolean
        get() = zustand == Zustand.beendet || zustand == Zustand.abgebrochen || zustand == Zustand.fehler

    /** Wendet [ereignis] an und gibt den neuen Zustand zurück. */
    @Throws(UebergangVerboten::class)
    fun annehmen(ereignis: Ereignis): Zustand {
        // Branches are tried in order. The first pair that matches wins, and anything unmatched,
        // including every event in a terminal state, falls to the throwing else.
        when {
            zustand == Zustand.bereit && ereignis is Ereignis.starten -> {
                laufBeginn = uhr()
                zustand = Zustand.laeuft
            }
            zustand == Zustand.laeuft && ereignis is Ereignis.pausieren -> {
                anhalten()
                zustand = Zustand.pausiert
            }
            zustand == Zustand.laeuft && ereignis is Ereignis.unterbrochen -> {
                anhalten()
                zustand = Zustand.unterbrochen
            }
            zustand == Zustand.pausiert && ereignis is Ereignis.fortsetzen -> {
                laufBeginn = uhr()
                zustand = Zustand.laeuft
            }
            zustand == Zustand.unterbrochen && ereignis is Ereignis.unterbrechungVorbei -> {
                if (ereignis.fortsetzen) {
                    laufBeginn = uhr()
                    zustand = Zustand.laeuft
                } else {
                    // No laufBeginn is set here; the time was already banked by anhalten when the
                    // interruption began.
                    zustand = Zustand.pausiert
                }
            }
            // Eine pausierte Aufnahme bleibt bei Unterbrechungen pausiert.
            zustand == Zustand.pausiert && ereignis is Ereignis.unterbrochen -> Unit
            // Interruptions are no-ops while paused, so a paused recording stays paused whichever
            // value fortsetzen carries.
            zustand == Zustand.pausiert && ereignis is Ereignis.unterbrechungVorbei -> Unit
            // beenden needs a recording that has started; from bereit only abbrechen or fehler end
            // it.
            zustand in listOf(Zustand.laeuft, Zustand.pausiert, Zustand.unterbrochen) && ereignis is Ereignis.beenden -> {
                anhalten()
                zustand = Zustand.beendet
            }
            zustand in listOf(Zustand.bereit, Zustand.laeuft, Zustand.pausiert, Zustand.unterbrochen) && ereignis is Ereignis.abbrechen -> {
                anhalten()
                zustand = Zustand.abgebrochen
            }
            // fehler is accepted from every non-terminal state, bereit included, and records its
            // grund.
            ereignis is Ereignis.fehler && !abgeschlossen -> {
                anhalten()
                fehlergrund = ereignis.grund
                zustand = Zustand.fehler
            }
            else -> throw UebergangVerboten(zustand, name(ereignis))
        }
        return zustand
    }

    // Does nothing when no running stretch is open, so the terminal branches can call it from
    // bereit, pausiert or unterbrochen without adding time.
    private fun anhalten() {
        laufBeginn?.let {
            gesammelt += maxOf(0.0, uhr() - it)
            laufBeginn = null
        }
    }

    private companion object {
        /**
         * Builds readable event names for the exception text; data classes also include their
         * payload.
         */
        fun name(e: Ereignis): String = when (e) {
            is Ereignis.starten -> "starten"
            is Ereignis.pausieren -> "pausieren"
            is Ereignis.fortsetzen -> "fortsetzen"
            is Ereignis.unterbrochen -> "unterbrochen"
            is Ereignis.unterbrechungVorbei -> "unterbrechungVorbei(fortsetzen: ${e.fortsetzen})"
            is Ereignis.beenden -> "beenden"
            is Ereignis.abbrechen -> "abbrechen"
            is Ereignis.fehler -> "fehler(${e.grund})"
        }
    }
}
