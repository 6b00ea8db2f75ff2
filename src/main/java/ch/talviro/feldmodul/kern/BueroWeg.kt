package ch.talviro.feldmodul.kern

/**
 * Der Weg ins Büro als Entscheidung: die Ansicht liest nur das Ergebnis
 * ([Beschluss]) und, falls es nicht losgeht, den [Grund] samt Klartext.
 */
object BueroWeg {

    /**
     * Warum es nicht losgeht.
     */
    enum class Grund(val rohwert: String) {
        /** Kein Netz: die Büro-Ansicht holt sich alles vom Server. */
        keinNetz(rohwert = "keinNetz"),

        /** Dieses Protokoll ist noch nicht beim Server angekommen. */
        nurAufDemGeraet(rohwert = "nurAufDemGeraet"),

        /** Die Anmeldung ist abgelaufen. */
        nichtAngemeldet(rohwert = "nichtAngemeldet");
    }

    /** Worüber [beschluss] entscheidet. */
    sealed class Beschluss {
        object gehen : Beschluss()
        data class bleiben(val grund: Grund) : Beschluss()
    }

    /**
     * Ob es ins Büro geht. Geprüft wird der Reihe nach: Anmeldung, Netz,
     * und ob das Protokoll schon eine Server-Kennung hat.
     */
    @JvmStatic
    fun beschluss(angemeldet: Boolean, netz: Boolean, serverId: Long?): Beschluss = when {
        // Order matters: an expired login wins over missing network, so the view points to
        // re-login before anything else, even offline.
        !angemeldet -> Beschluss.bleiben(Grund.nichtAngemeldet)
        !netz -> Beschluss.bleiben(Grund.keinNetz)
        // Reached only with login and network present; a protocol without a server id has nothing
        // to open in the office yet.
        serverId == null -> Beschluss.bleiben(Grund.nurAufDemGeraet)
        else -> Beschluss.gehen
    }

    /**
     * Die Variante ohne ein bestimmtes Protokoll: nur Anmeldung und Netz zählen.
     */
    @JvmStatic
    fun beschlussOhneZiel(angemeldet: Boolean, netz: Boolean): Beschluss = when {
        // Same order as beschluss, minus the server-id check, so both variants report the same
        // reason for the same login and network state.
        !angemeldet -> Beschluss.bleiben(Grund.nichtAngemeldet)
        !netz -> Beschluss.bleiben(Grund.keinNetz)
        else -> Beschluss.gehen
    }

    /** Der Satz, den die Ansicht zum [Grund] zeigt. */
    @JvmStatic
    fun klartext(grund: Grund): String = when (grund) {
        Grund.keinNetz -> "Ohne Netz geht das nicht: die Büro-Ansicht holt sich alles vom Server. " +
            "Alles Aufgenommene ist auf dem Gerät gesichert und geht los, sobald wieder Empfang da ist."
        Grund.nurAufDemGeraet -> "Dieses Protokoll ist noch nicht beim Server angekommen — im Büro gibt es also " +
            "noch nichts zu öffnen. Es geht von selbst los, sobald Empfang da ist."
        Grund.nichtAngemeldet -> "Die Anmeldung ist abgelaufen. Über «Neu anmelden» unten in der Übersicht " +
            "kommst du zurück — was hier liegt, bleibt dabei liegen und geht danach los."
    }

    /**
     * Hinweis, dass eine laufende Aufnahme auch im Büro weiterläuft.
     *
     * `null`, wenn keine Aufnahme läuft.
     */
    @JvmStatic
    fun aufnahmeSatz(
        lage: Protokollhandlungen.Aufnahmelage,
        titel: String?,
    ): String? {
        if (lage == Protokollhandlungen.Aufnahmelage.keine) return null
        // An empty title counts as missing and falls back to the generic phrase instead of showing
        // empty quotes.
        val name = titel?.takeIf { it.isNotEmpty() }
        return "Die Aufnahme läuft weiter, auch im Büro. Sie gehört zu " +
            (name?.let { "«$it»" } ?: "dem Protokoll, in dem sie gestartet wurde") +
            " und wird dort eingereiht."
    }

    /**
     * Welche Büro-Ansicht geöffnet wird: das Protokoll, sonst das Projekt,
     * sonst die Liste der Projekte.
     */
    @JvmStatic
    fun ziel(projektId: Long?, protokollId: Long?): Ziel = when {
        // Zero and negative ids count as absent: protokollId 0 with projektId 5 opens the project
        // view, not a meeting.
        protokollId != null && protokollId > 0L ->
            Ziel(ansicht = "meeting", projektId = projektId, protokollId = protokollId)
        // projektId is carried along with a protocol target but dropped for the project list,
        // which never gets ids.
        projektId != null && projektId > 0L ->
            Ziel(ansicht = "project", projektId = projektId, protokollId = null)
        else -> Ziel(ansicht = "projects", projektId = null, protokollId = null)
    }

    /**
     * ansicht holds the fixed keys "meeting", "project" or "projects" chosen in ziel.
     */
    data class Ziel(val ansicht: String, val projektId: Long?, val protokollId: Long?)
}
