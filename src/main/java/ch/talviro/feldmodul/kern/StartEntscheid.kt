package ch.talviro.feldmodul.kern

/**
 * Die Entscheidung, ob die App im Feld-Rahmen oder in der Web-Oberflaeche startet —
 * und die BEGRUENDUNG, falls nicht im Feld-Rahmen.
 */
object StartEntscheid {

    /**
     * WARUM der Rahmen NICHT startet. [rohwert] ist der stabile Textwert des Grundes.
     */
    enum class Grund(val rohwert: String) {
        /**
         * The raw value is the stable text form of the reason, so renaming a constant must not
         * change its string.
         */
        schalterAus("schalterAus"),
        aufnahmeSchalterAus("aufnahmeSchalterAus"),
        nichtAngemeldet("nichtAngemeldet");
    }

    /** Der Beschluss der Dreifach-Pruefung. */
    sealed class Beschluss {
        /** Die App startet im Feld-Rahmen. */
        object feldRahmen : Beschluss()
        /** Die App startet in der Web-Oberflaeche. [Grund] sagt WARUM. */
        data class web(val grund: Grund) : Beschluss()
    }

    /**
     * Die erste fehlgeschlagene Pruefung bestimmt den Grund.
     */
    @JvmStatic
    fun beschluss(rahmenSchalterAn: Boolean, aufnahmeSchalterAn: Boolean, angemeldet: Boolean): Beschluss = when {
        // The order of the checks decides which reason is reported. When several switches are off,
        // the main switch wins, then the recording switch, then the sign-in check.
        !rahmenSchalterAn -> Beschluss.web(Grund.schalterAus)
        !aufnahmeSchalterAn -> Beschluss.web(Grund.aufnahmeSchalterAus)
        !angemeldet -> Beschluss.web(Grund.nichtAngemeldet)
        else -> Beschluss.feldRahmen
    }

    /**
     * Der Hinweistext fuer den Nutzer zum jeweiligen Grund.
     */
    @JvmStatic
    fun klartext(grund: Grund): String? = when (grund) {
        // Kein Hinweistext, wenn der Schalter aus ist.
        Grund.schalterAus -> null
        // Only the reasons other than the main switch get a text. A null result means no notice is
        // shown.
        Grund.aufnahmeSchalterAus ->
            "Die Baustellen-Ansicht braucht die native Aufnahme, und die ist auf diesem Gerät nicht verfügbar. Die App startet weiter im Büro."
        Grund.nichtAngemeldet ->
            "Angemeldet wird weiterhin in der gewohnten Oberfläche. Sobald Sie angemeldet sind, startet die App beim nächsten Mal auf der Baustelle."
    }
}
