package ch.talviro.feldmodul.kern

/**
 * Wohin gehört eine Aufnahme?
 *
 * Solange eine Aufnahme lebt und ihr Protokoll eine Kennung hat, entscheidet **die laufende
 * Aufnahme** darüber, wohin die Sequenz kommt. Nicht das Protokoll, das gerade offen ist.
 * Sonst geht die Sequenz zum gewünschten Protokoll.
 */
object AufnahmeZuordnung {

    /** Eine Aufnahme nimmt Sequenzen entgegen, solange sie lebt. */
    private val lebt = setOf(
        AufnahmeZustand.Zustand.laeuft,
        AufnahmeZustand.Zustand.pausiert,
        AufnahmeZustand.Zustand.unterbrochen
    )

    sealed class Beschluss {
        /** Keine lebende Aufnahme mit Kennung. Die Sequenz geht zum gewünschten Protokoll. */
        data object gewuenschtes : Beschluss()

        /** Die Sequenz gehört in die laufende Aufnahme. Der Hinweis sagt, wenn nötig, warum. */
        data class laufendes(val bezug: Bezug, val hinweis: String?) : Beschluss()
    }

    /** Verweis auf ein Protokoll, lokal oder über die Server-Id, mit optionalem Titel. */
    data class Bezug(
        val protokollLokal: String? = null,
        val protokollServerId: Long? = null,
        val titel: String? = null
    ) {
        /**
         * An empty local id counts as no id, so a Bezug with only "" and no server id has no
         * Kennung.
         */
        val hatKennung: Boolean get() = !protokollLokal.isNullOrEmpty() || protokollServerId != null
    }

    /**
     * @param laufend das Protokoll, das zu genau dieser Aufnahme gehört — nicht das offene
     * @param gewuenscht das Protokoll, das gerade offen ist
     */
    @JvmStatic
    fun beschluss(zustand: AufnahmeZustand.Zustand, laufend: Bezug, gewuenscht: Bezug): Beschluss {
        // A finished, cancelled, failed or not yet started recording never claims the sequence,
        // even if its protocol has an id.
        if (!lebt.contains(zustand) || !laufend.hatKennung) return Beschluss.gewuenschtes
        return Beschluss.laufendes(laufend, hinweis(laufend, gewuenscht))
    }

    /**
     * Der Hinweis nur dann, wenn er stimmt: das offene Protokoll ist ein **anderes**.
     */
    private fun hinweis(laufend: Bezug, gewuenscht: Bezug): String? {
        // Without an id on the open protocol there is nothing to compare, so no hint is given.
        if (!gewuenscht.hatKennung) return null

        val s = laufend.protokollServerId
        val g = gewuenscht.protokollServerId
        // Server ids win over local ids; if only one side has each kind of id, the protocols are
        // not called different. Example: server ids 7 and 7 with local ids "a" and "b" give no
        // hint.
        val anderes = when {
            s != null && g != null -> s != g
            !laufend.protokollLokal.isNullOrEmpty() && !gewuenscht.protokollLokal.isNullOrEmpty() ->
                laufend.protokollLokal != gewuenscht.protokollLokal
            else -> false
        }
        if (!anderes) return null

        // An empty title is treated like a missing one and falls back to the generic text.
        val titel = laufend.titel?.takeIf { it.isNotEmpty() }
        return if (titel != null) {
            "Die laufende Aufnahme gehört zu «$titel». Sie wird auch dort eingereiht — nicht beim Protokoll, das gerade offen ist."
        } else {
            "Die laufende Aufnahme gehört zu einem anderen Protokoll. Sie wird auch dort eingereiht — nicht beim Protokoll, das gerade offen ist."
        }
    }
}
