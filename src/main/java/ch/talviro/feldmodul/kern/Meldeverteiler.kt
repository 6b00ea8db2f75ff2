package ch.talviro.feldmodul.kern

/**
 * Verteilt Meldungen an die Abonnenten.
 *
 * Solange niemand abonniert hat, stauen sich Meldungen (hoechstens `deckel`
 * Stueck, die aeltesten fallen raus). Der erste Abonnent bekommt den Stau
 * nachgeliefert.
 *
 * Wer mit `abonnieren` anmeldet, ruft spaeter `abbestellen` — sonst haelt der
 * Verteiler den Empfaenger bis zum Zuruecksetzen fest.
 */
class Meldeverteiler(val deckel: Int = 50) {
    enum class Abonnent(val rohwert: String) {
        bruecke("bruecke"),
        rahmen("rahmen"),
    }

    /** Meldungen gelten als gleich, wenn ihr Name gleich ist. */
    class Meldung(val name: String, val inhalt: Map<String, Any?>) {
        /**
         * Content is ignored: two messages with the same name and different content count as
         * equal.
         */
        override fun equals(other: Any?): Boolean {
            if (other !is Meldung) return false
            return name == other.name
        }

        override fun hashCode(): Int = name.hashCode()
    }

    private val sperre = Any()
    private val abonnenten = LinkedHashMap<String, (Meldung) -> Unit>()
    private val rueckstau = ArrayList<Meldung>()

    val gestaut: Int get() = synchronized(sperre) { rueckstau.size }

    fun abonnieren(wer: Abonnent, empfang: (Meldung) -> Unit) {
        // The backlog is handed over only to the first subscriber; it is taken and cleared under
        // the lock so no second subscriber receives it again.
        val abzulassen = synchronized(sperre) {
            val erster = abonnenten.isEmpty()
            abonnenten[wer.rohwert] = empfang
            if (erster) {
                val kopie = rueckstau.toList()
                rueckstau.clear()
                kopie
            } else {
                emptyList()
            }
        }
        // Delivery runs outside the lock, so a receiver may call melden or abonnieren without
        // blocking itself.
        abzulassen.forEach { empfang(it) }
    }

    /** Der Gegenpart zu `abonnieren`. */
    fun abbestellen(wer: Abonnent) {
        synchronized(sperre) { abonnenten.remove(wer.rohwert) }
    }

    @JvmOverloads
    fun melden(name: String, inhalt: Map<String, Any?> = emptyMap()) {
        val meldung = Meldung(name, inhalt)
        val wohin = synchronized(sperre) {
            val ziele = abonnenten.values.toList()
            if (ziele.isEmpty()) {
                rueckstau.add(meldung)
                // Only one message is added per call, so dropping the oldest once keeps the
                // backlog at no more than deckel. With deckel 0, nothing is kept.
                if (rueckstau.size > deckel) rueckstau.removeAt(0)
                // This return leaves melden from inside the lock block, so a message that was
                // queued is never also delivered.
                return
            }
            ziele
        }
        // A snapshot of the receivers is taken, so a receiver unsubscribed meanwhile can still get
        // this message.
        wohin.forEach { it(meldung) }
    }

    /** Verwirft alles Gestaute. */
    fun stauLeeren() = synchronized(sperre) { rueckstau.clear() }

    /**
     * Alle Abos raus, alles Gestaute weg.
     */
    fun zuruecksetzen() = synchronized(sperre) {
        abonnenten.clear()
        rueckstau.clear()
    }
}
