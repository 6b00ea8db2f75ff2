package ch.talviro.feldmodul.kern

/**
 * Entscheid, ob eine Aufnahme sofort gestartet werden darf.
 *
 * Gestartet wird nur, wenn der Nutzer es will, der Speicher es erlaubt und gerade
 * keine Aufnahme laeuft, pausiert oder unterbrochen ist.
 */
object Sofortstart {

    /**
     * @param absicht der Nutzer will jetzt starten
     * @param zustand der jetzige Aufnahme-Zustand
     * @param speicherErlaubt der Speicher-Entscheid ([SpeicherSchwelle.Lage.startErlaubt])
     * @return true, wenn die Aufnahme jetzt starten darf
     */
    @JvmStatic
    fun jetztStarten(
        absicht: Boolean,
        zustand: AufnahmeZustand.Zustand,
        speicherErlaubt: Boolean,
    ): Boolean {
        // Intent and storage are checked before the state, so a missing wish or a full storage
        // refuses the start in every state.
        if (!absicht) return false
        if (!speicherErlaubt) return false
        // The when has no else branch, so a new recording state fails to compile until someone
        // decides whether it may start.
        return when (zustand) {
            AufnahmeZustand.Zustand.bereit,
            AufnahmeZustand.Zustand.beendet,
            AufnahmeZustand.Zustand.abgebrochen,
            AufnahmeZustand.Zustand.fehler -> true
            AufnahmeZustand.Zustand.laeuft,
            AufnahmeZustand.Zustand.pausiert,
            AufnahmeZustand.Zustand.unterbrochen -> false
        }
    }
}
