package ch.talviro.feldmodul

import ch.talviro.feldmodul.kern.Meldeverteiler

/**
 * Geteilter [Meldeverteiler] des Pakets: Teile melden über diese Brücke, der Rahmen abonniert sie.
 * Eine Meldung trägt einen Namen und einen lockeren Inhalt.
 */
object FeldMelder {

    /**
     * One instance for the whole process, so every part reports into and every subscriber reads
     * from the same distributor.
     */
    @JvmStatic
    val geteilt = Meldeverteiler()

    @JvmStatic
    @JvmOverloads
    fun melden(name: String, inhalt: Map<String, Any?> = emptyMap()) = geteilt.melden(name, inhalt)

    @JvmStatic
    fun abonnieren(wer: Meldeverteiler.Abonnent, empfang: (String, Map<String, Any?>) -> Unit) {
        // The listener gets only name and content; the envelope of the message is unpacked here so
        // callers never depend on its type.
        geteilt.abonnieren(wer) { meldung -> empfang(meldung.name, meldung.inhalt) }
    }

    @JvmStatic
    fun abbestellen(wer: Meldeverteiler.Abonnent) = geteilt.abbestellen(wer)

    /** Leert den Stau des geteilten Verteilers. */
    @JvmStatic
    fun stauLeeren() = geteilt.stauLeeren()
}
