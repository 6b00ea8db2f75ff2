package ch.talviro.feldmodul.kern

/**
 * Was der Helfer in der Übersicht sieht: Liste der Posten, die noch auf dem Gerät liegen,
 * Klartext statt Code, zwei Ausgänge bei Hängern. Reine Übersetzung, ohne Android und ohne Datenbank.
 */
object Uebersicht {

    enum class Lage { wartet, unterwegs, wartetAufProtokoll, haengt }

    /** Ausgänge bei Hängern, in dieser Reihenfolge. */
    enum class Ausweg(val rohwert: String) { nochmal("nochmal"), aufgeben("aufgeben") }

    data class Posten(
        val id: Long,
        val titel: String,
        val untertitel: String,
        val lage: Lage,
        val klartext: String,
        val auswege: List<Ausweg>,
    )

    /** Fertige Posten stehen nicht auf der Liste. */
    @JvmStatic
    fun posten(
        id: Long,
        art: String,
        zustand: String,
        mime: String?,
        dateiname: String?,
        protokollname: String?,
        grund: String?,
        hatServerId: Boolean,
    ): Posten? {
        /**
         * Finished items return null, so callers drop them from the list.
         */
        if (zustand == "fertig") return null
        val lage = lage(art, zustand, hatServerId)
        return Posten(
            id = id,
            titel = titel(art, mime, dateiname),
            untertitel = untertitel(protokollname, art),
            lage = lage,
            klartext = klartext(lage, grund),
            auswege = auswege(lage),
        )
    }

    internal fun lage(art: String, zustand: String, hatServerId: Boolean): Lage {
        if (zustand == "angehalten") return Lage.haengt
        if (zustand == "laeuft") return Lage.unterwegs
        // Zuerst das Protokoll, dann der Rest.
        if (art == "protokoll-anlage" || hatServerId) return Lage.wartet
        return Lage.wartetAufProtokoll
    }

    /**
     * Order matters: a scan saved as an image still reads "Gescanntes Blatt", because the
     * file-name check runs before the image check.
     */
    internal fun titel(art: String, mime: String?, dateiname: String?): String = when {
        art == "protokoll-anlage" -> "Neues Protokoll"
        art == "teilnehmer-stand" -> "Anwesenheitsliste"
        (mime ?: "").startsWith("audio") -> "Aufnahme"
        (dateiname ?: "").startsWith("scan_") -> "Gescanntes Blatt"
        (mime ?: "").startsWith("image") -> "Foto"
        else -> "Datei"
    }

    internal fun untertitel(protokollname: String?, art: String): String =
        if (!protokollname.isNullOrEmpty()) protokollname
        else if (art == "protokoll-anlage") "Noch ohne Namen"
        else "Protokoll ohne Namen"

    /**
     * Klartext für den Helfer. Der Grund, den der Server geschickt hat, wird weitergereicht;
     * fehlt er, steht ein allgemeiner Satz da.
     */
    internal fun klartext(lage: Lage, grund: String?): String = when (lage) {
        Lage.unterwegs -> "Geht gerade raus."
        Lage.wartet -> "Wartet auf Netz. Sobald es da ist, geht es von selbst raus."
        Lage.wartetAufProtokoll ->
            "Wartet auf sein Protokoll. Sobald das beim Server ist, geht es von selbst mit."
        // A blank reason counts as missing, so an empty string from the server still gets the
        // general sentence.
        Lage.haengt -> grund.orEmpty().ifEmpty {
            "Das ist beim Server nicht durchgegangen. Warum, hat er nicht gesagt."
        }
    }

    /**
     * Only stuck items offer actions, always retry first, then discard.
     */
    internal fun auswege(lage: Lage): List<Ausweg> =
        if (lage == Lage.haengt) listOf(Ausweg.nochmal, Ausweg.aufgeben) else emptyList()

    @JvmStatic
    fun knopftext(ausweg: Ausweg): String = when (ausweg) {
        Ausweg.nochmal -> "Nochmal versuchen"
        Ausweg.aufgeben -> "Verwerfen"
    }

    /**
     * Der Satz vor dem Verwerfen. Er sagt, was der Knopf wirklich tut.
     */
    @JvmStatic
    fun warnungBeimVerwerfen(posten: Posten): String {
        // Matches on the title text, so renaming a title in titel() changes which warning appears.
        if (posten.titel == "Anwesenheitsliste") {
            return "Die Haken bleiben auf diesem Gerät sichtbar, gehen aber nicht mehr zum Server. " +
                "Im fertigen Protokoll stünde dann keine Anwesenheit."
        }
        val basis = "«${posten.titel}» wird von diesem Gerät gelöscht und ist danach weg. "
        return if (posten.titel == "Neues Protokoll") {
            basis + "Alles, was zu diesem Protokoll gehört — Aufnahme, Fotos, Blätter — geht mit."
        } else {
            basis + "Es liegt nirgends sonst."
        }
    }

    /** Der Text über der Liste. */
    @JvmStatic
    fun ueberschrift(posten: List<Posten>): String {
        if (posten.isEmpty()) return "Hier liegt nichts mehr. Alles ist beim Server."
        val haengend = posten.count { it.lage == Lage.haengt }
        // Example: three items, one stuck gives "3 Sachen liegen noch auf dem Gerät, 1 davon
        // hängt."
        val zahl = if (posten.size == 1) "1 Sache liegt" else "${posten.size} Sachen liegen"
        return when {
            haengend == 0 -> "$zahl noch auf dem Gerät. Das geht von selbst raus, sobald Netz da ist."
            else -> "$zahl noch auf dem Gerät, " +
                    (if (haengend == 1) "1 davon hängt" else "$haengend davon hängen") + "."
        }
    }
}
