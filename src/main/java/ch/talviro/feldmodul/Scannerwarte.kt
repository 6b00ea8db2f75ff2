package ch.talviro.feldmodul

/**
 * Scannerwarte: die wartende Stimme, solange der Seiten-Scanner des Geräts geöffnet wird
 * oder Seiten übernimmt. [satz] ist der Satz für die schwebende Scheibe, [frist] die
 * Wartedauer, [laeuft] sagt, ob gewartet wird.
 */
object Scannerwarte {
    /** Die Sätze der schwebenden Scheibe. */
    const val SATZ_OEFFNET = "Scanner wird ge\u00F6ffnet \u2026"
    const val SATZ_UEBERNIMMT = "Seiten werden \u00FCbernommen \u2026"
    const val SATZ_KEINE_ANTWORT = "Der Seiten-Scanner des Ger\u00E4ts hat nicht geantwortet."

    /** Wartefrist, solange das Modul nicht als fehlend bekannt ist. */
    const val FRIST_BEREIT_MS: Long = 15_000L

    /** Wartefrist, wenn das Modul fehlt und erst nachgeladen wird. */
    const val FRIST_NACHLADEN_MS: Long = 60_000L

    /** Der Satz der schwebenden Scheibe, solange noch kein Inhalt gewonnen ist. */
    fun satz(legtAb: Boolean): String = if (legtAb) SATZ_UEBERNIMMT else SATZ_OEFFNET

    /** Wartedauer bis zur ehrlichen Absage. */
    fun frist(modulDa: Boolean?): Long = if (modulDa == false) FRIST_NACHLADEN_MS else FRIST_BEREIT_MS

    /** Ob gewartet wird: weder gestartet noch am Ablegen. */
    fun laeuft(gestartet: Boolean, legtAb: Boolean): Boolean = !gestartet && !legtAb

    const val TAG_SCHEIBE = "Feldmodul/geraetescanner"
}
