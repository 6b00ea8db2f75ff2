package ch.talviro.feldmodul.kern

/**
 * Was ein Protokoll zu dem Aufnahmeknopf sagt.
 *
 * Zu jeder Sperre gehört der Satz, der sie erklärt, und beide kommen aus
 * demselben Aufruf.
 */
object Protokollhandlungen {

    /**
     * Zustände, in denen das Protokoll abgeschlossen ist.
     */
    @JvmStatic
    val abgeschlosseneZustaende: Set<String> = setOf("summarized", "completed")

    /** Der Satz zu einem abgeschlossenen Protokoll. */
    const val abschlussSatz = "Dieses Protokoll ist abgeschlossen. Ergänzungen macht man im Büro."

    /** Ob [zustand] einer der [abgeschlosseneZustaende] ist, ohne Rücksicht auf Gross- und Kleinschreibung. */
    @JvmStatic
    fun istAbgeschlossen(zustand: String?): Boolean =
        !zustand.isNullOrEmpty() && zustand.lowercase() in abgeschlosseneZustaende

    /**
     * Was das Protokoll zu dem Aufnahmeknopf sagt.
     *
     * @property aufnahmeErlaubt Ob eine Aufnahme angeboten werden darf.
     * @property aufnahmeknopf Die Beschriftung des Knopfs.
     * @property sperrgrund Der Satz, der eine Sperre oder den fehlenden Serverstand erklärt, oder `null`.
     * @property ergaenzenErlaubt Darf das Protokoll ergänzt werden?
     */
    data class Stand(
        val aufnahmeErlaubt: Boolean,
        val aufnahmeknopf: String,
        val sperrgrund: String?,
        val ergaenzenErlaubt: Boolean,
    )

    /**
     * Wo die zentrale Aufnahme gerade steht, aus Sicht dieses Protokolls.
     */
    enum class Aufnahmelage {
        /** Es läuft keine. */
        keine,

        /** Sie läuft zu diesem Protokoll: der Knopf führt zu ihr. */
        hier,

        /** Sie läuft zu einem anderen Protokoll: hier startet keine. */
        anderswo,
    }

    /**
     * Den Stand eines Protokolls auf seine Aufnahme hin beurteilen.
     *
     * @param anlageGrund Warum dieses Protokoll noch nicht auf dem Server steht; leer zählt als keiner.
     * @param zustand der Zustand des Protokolls.
     * @param aufnahme wo die zentrale Aufnahme gerade läuft (siehe [Aufnahmelage]).
     */
    @JvmStatic
    fun stand(
        anlageGrund: String?,
        zustand: String?,
        aufnahme: Aufnahmelage,
    ): Stand {
        // An empty reason is turned into null here, so every later check treats "" the same as no
        // reason at all.
        val anlageGrund = anlageGrund?.takeIf { it.isNotEmpty() }

        // Each branch builds the blocking sentence together with its flags, so the button state
        // and its explanation cannot drift apart.
        return when (aufnahme) {
            // Aufnahme zu diesem Protokoll: der Knopf führt zu ihr zurück.
            Aufnahmelage.hier -> Stand(
                aufnahmeErlaubt = true,
                aufnahmeknopf = "Zur laufenden Aufnahme",
                sperrgrund = anlageGrund?.let(::anlageSatz),
                ergaenzenErlaubt = true,
            )
            // Eine Aufnahme zu einem anderen Protokoll sperrt hier die Aufnahme.
            Aufnahmelage.anderswo -> when {
                // Der Abschluss geht als Grund vor.
                istAbgeschlossen(zustand) -> Stand(false, "Aufnahme starten", abschlussSatz, false)
                else -> Stand(
                    aufnahmeErlaubt = false,
                    aufnahmeknopf = "Aufnahme starten",
                    sperrgrund = "Zu einem anderen Protokoll läuft gerade eine Aufnahme. Schliess sie dort ab, dann geht es hier weiter.",
                    ergaenzenErlaubt = anlageGrund == null,
                )
            }
            // Keine Aufnahme läuft; Zustand und Anlage des Protokolls entscheiden.
            Aufnahmelage.keine -> when {
                // Being closed is checked before the upload reason. A closed protocol therefore
                // shows the closing sentence even when it also never reached the server.
                istAbgeschlossen(zustand) -> Stand(false, "Aufnahme starten", abschlussSatz, false)
                // Only a protocol that is neither closed nor blocked by an upload reason may
                // record and be supplemented.
                anlageGrund == null -> Stand(true, "Aufnahme starten", null, true)
                else -> Stand(false, "Aufnahme starten", anlageSatz(anlageGrund), false)
            }
        }
    }

    /**
     * The reason is inserted unchanged in the middle of the sentence, and the fixed text continues
     * straight after it.
     */
    private fun anlageSatz(grund: String) =
        "Dieses Protokoll ist beim Server nicht angekommen: $grund Solange das so ist, nimmt es nichts Neues an."
}
