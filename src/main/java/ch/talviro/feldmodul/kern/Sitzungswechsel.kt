package ch.talviro.feldmodul.kern

/**
 * Die Entscheidungsregeln beim Wechsel der Anmeldung.
 *
 * - Geloescht wird NUR, wenn beide Konten bekannt sind und sich unterscheiden.
 * - Ist eine Seite unbekannt, wird abgewartet. IM ZWEIFEL WIRD NIE GELOESCHT.
 */
object Sitzungswechsel {

    const val ANMELDUNG_ABGELAUFEN = "Die Anmeldung ist abgelaufen. Bitte neu anmelden — die Aufnahme bleibt gespeichert."

    /**
     * Was der Vergleich der Anmeldungen ergibt.
     *
     * - [weiterarbeiten]: beide Seiten sind angemeldet UND es ist dasselbe Konto.
     * - [allesLoeschen]: beide Seiten sind bekannt, aber es sind verschiedene Konten.
     * - [abwarten]: mindestens eine Seite ist noch unbekannt. IM ZWEIFEL WIRD NIE
     *   GELOESCHT.
     */
    enum class Beschluss {
        weiterarbeiten,
        allesLoeschen,
        abwarten,
        ;
    }

    /**
     * Vergleicht das erwartete mit dem angemeldeten Konto.
     */
    @JvmStatic
    fun beschluss(erwartet: Long?, angemeldet: Long?): Beschluss {
        // Noch nicht bekannt, wer erwartet wird: nicht entscheidbar.
        if (erwartet == null) return Beschluss.abwarten
        // Die aktuelle Anmeldung ist nicht bekannt: nicht entscheidbar.
        if (angemeldet == null) return Beschluss.abwarten
        // Both values are non-null here, so this compares account numbers by value. Any mismatch
        // between two known accounts means delete everything; that is the only path to
        // allesLoeschen.
        return if (erwartet == angemeldet) Beschluss.weiterarbeiten else Beschluss.allesLoeschen
    }

    /** Die Ankuendigung an den Nutzer, bevor die Anmeldung zurueckgesetzt wird.
     *  Nennt die Zahl der noch offenen Posten, falls es welche gibt. */
    @JvmStatic
    fun warnung(offenePosten: Int): String {
        // Zero or a negative count gets the short notice with no mention of open items, so a bad
        // count never produces a text with a negative number.
        if (offenePosten <= 0) {
            return "Die Anmeldung wird zurückgesetzt und du landest auf der Anmeldemaske. Auf dem Gerät bleibt alles, wie es ist."
        }
        // One open item gets its own singular sentence. Two or more use the number, for example
        // "Die 3 Sachen".
        val sachen = if (offenePosten == 1) "Die eine Sache, die hier noch liegt, bleibt liegen."
            else "Die $offenePosten Sachen, die hier noch liegen, bleiben liegen."
        // This text promises that items are kept for the same account and deleted for a different
        // one. It must stay in line with beschluss.
        return "Die Anmeldung wird zurückgesetzt und du landest auf der Anmeldemaske. $sachen Meldest du dich mit demselben Konto wieder an, geht alles weiter wie bisher. Meldet sich jemand anderes an, wird es gelöscht."
    }
}
