package ch.talviro.feldmodul.kern

import kotlin.jvm.JvmStatic

/**
 * Meldungen zum Speichern gescannter Seiten (Logik ohne
 * Android-Import).
 */
object Scanmeldung {

    /** Bei mehr Seiten als diesen weist die App auf die Menge hin;
     *  gespeichert werden trotzdem alle. */
    const val UEBLICHE_SEITEN = 10

    /**
     * Die Meldung, wenn nicht alle Seiten gespeichert werden konnten.
     *
     * @param eingereiht Wie viele Seiten gespeichert sind (alle vor der,
     *                   an der es scheiterte).
     * @param gesamt Alle Seiten des Scans.
     * @param grund Warum es nicht weiterging.
     */
    @JvmStatic
    fun teilweise(eingereiht: Int, gesamt: Int, grund: String): String {
        // With nothing saved, the message is about the whole scan; zero or a negative count both
        // land here.
        if (eingereiht <= 0) {
            return if (gesamt == 1) "Die Seite liess sich nicht speichern: $grund"
            else "Keine der $gesamt Seiten liess sich speichern: $grund"
        }
        // Worked example: 3 of 5 saved leaves rest 2, and the failure was at page 4.
        val rest = gesamt - eingereiht
        // The remainder is not guarded; an eingereiht larger than gesamt makes it negative.
        val restText = if (rest == 1) "die fehlende Seite" else "die $rest fehlenden Seiten"
        return "$eingereiht von $gesamt Seiten sind gespeichert. " +
            "Bei der ${eingereiht + 1}. ging es nicht weiter: $grund " +
            "Scanne $restText noch einmal — die gespeicherten bleiben."
    }

    /**
     * Der Hinweis bei mehr als [UEBLICHE_SEITEN] Seiten; sonst null.
     */
    @JvmStatic
    fun vieleSeiten(gesamt: Int): String? {
        // Exactly UEBLICHE_SEITEN pages (10) still counts as usual and gives no notice.
        if (gesamt <= UEBLICHE_SEITEN) return null
        return "$gesamt Seiten sind gespeichert — mehr als üblich. Sie sind alle da " +
            "und gehen nacheinander los; bei wenig Empfang dauert das entsprechend."
    }
}
