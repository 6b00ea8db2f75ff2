package ch.talviro.feldmodul.kern

/**
 * Reine Schritte über einen festen Pfad: Projekte → Protokolle (oder ein neues
 * Protokoll) → einzelnes Protokoll → eine Sache darin; die Übersicht lässt sich
 * von überall öffnen, nur nicht von sich selbst aus.
 *
 * Kein Android dahinter.
 */
class FeldNavigation {

    /** Wohin der Pfad zeigt. */
    sealed class Ort {
        object projekte : Ort()
        data class protokolle(val projekt: Long) : Ort()
        data class protokoll(val kennung: Protokollkennung) : Ort()

        /** Ein neues Protokoll im Projekt. */
        data class neuesProtokoll(val projekt: Long) : Ort()
        object aufnahme : Ort()
        object fotos : Ort()
        object teilnehmer : Ort()
        object pdf : Ort()
        object uebersicht : Ort()
    }

    /** Zuunterst die Wurzel, dann nach innen. */
    var pfad: List<Ort> = listOf(Ort.projekte)
        private set

    val hier: Ort get() = pfad.last()
    val tiefe: Int get() = pfad.size
    val kannZurueck: Boolean get() = pfad.size > 1

    /** Das innerste Projekt im Pfad. */
    val projekt: Long?
        get() = pfad.reversed().firstNotNullOfOrNull { ort ->
            when (ort) {
                is Ort.protokolle -> ort.projekt
                is Ort.neuesProtokoll -> ort.projekt
                else -> null
            }
        }

    /** Das innerste Protokoll im Pfad. */
    val protokoll: Protokollkennung?
        get() = pfad.reversed().firstNotNullOfOrNull { (it as? Ort.protokoll)?.kennung }

    /** Ein Schritt hierhin, wenn er erlaubt ist; sonst bleibt der Pfad, wie er ist. */
    fun zu(ort: Ort): Boolean {
        // A refused step leaves pfad untouched and reports false, so callers can ignore invalid
        // taps.
        if (!darfHierhin(ort)) return false
        // pfad is replaced rather than mutated, so a list handed out earlier keeps its old
        // content.
        pfad = pfad + ort
        return true
    }

    /** Eine Stufe zurück, solange es eine gibt. */
    fun zurueck(): Boolean {
        // The root is never removed; pfad always holds at least one entry.
        if (!kannZurueck) return false
        pfad = pfad.dropLast(1)
        return true
    }

    /** Ganz nach oben. */
    fun zurWurzel() { pfad = listOf(Ort.projekte) }

    /**
     * projekte is only ever the root, reached through zurWurzel, never stepped into.
     */
    private fun darfHierhin(zu: Ort): Boolean = when (zu) {
        is Ort.projekte -> false
        is Ort.protokolle -> hier == Ort.projekte
        is Ort.neuesProtokoll -> hier == Ort.protokolle(zu.projekt)
        is Ort.protokoll -> hier is Ort.protokolle || hier is Ort.neuesProtokoll
        is Ort.aufnahme, is Ort.fotos, is Ort.teilnehmer, is Ort.pdf -> hier is Ort.protokoll
        is Ort.uebersicht -> hier != Ort.uebersicht
    }

    /** Das Protokoll ist weg: der Pfad wird bis vor seine Stelle gekürzt. */
    fun protokollWeg(kennung: Protokollkennung): Boolean {
        // The first match is used, so everything from the outermost matching protocol inward is
        // dropped, including items opened inside it.
        val stelle = pfad.indexOfFirst { (it as? Ort.protokoll)?.kennung?.bezeichnetDasselbe(kennung) == true }
        if (stelle < 0) return false
        // take(stelle) keeps the places before the protocol; stelle is at least 1 here, since the
        // root is projekte, so the root survives.
        pfad = pfad.take(stelle)
        return true
    }

    /** Das lokale Protokoll hat seine Server-Kennung bekommen; der Pfad trägt sie nach. */
    fun serverIdNachgetragen(lokal: String, serverId: Long): Boolean {
        // An unparsable local id changes nothing and returns false.
        val gesucht = Protokollkennung(lokal) ?: return false
        var veraendert = false
        val neu = pfad.map { ort ->
            when (ort) {
                is Ort.protokoll -> if (ort.kennung.serverId == null && ort.kennung.bezeichnetDasselbe(gesucht)) {
                    veraendert = true
                    Ort.protokoll(ort.kennung.mitServerId(serverId))
                } else ort
                else -> ort
            }
        }
        // pfad is assigned only on a real change, keeping the same list instance otherwise.
        if (veraendert) pfad = neu
        return veraendert
    }

    /** Eine neue Navigation mit demselben Pfad. */
    fun kopie(): FeldNavigation = FeldNavigation().also { it.pfad = pfad }

    /**
     * Two navigations are equal when their paths are equal, so copies from kopie compare equal
     * until one moves.
     */
    override fun equals(other: Any?) = other is FeldNavigation && other.pfad == pfad
    override fun hashCode() = pfad.hashCode()
    override fun toString() = "FeldNavigation(pfad=$pfad)"
}
