package ch.talviro.feldmodul.kern

import kotlin.jvm.JvmStatic

/**
 * Baut die Listenzeile eines Protokolls: Titel, Unterzeile und Lage
 * (Logik ohne Android-Import).
 */
object Protokollzeile {

    /** Wo ein Protokoll steht. */
    sealed class Lage {
        /** Liegt beim Server. */
        data object BeimServer : Lage()

        /** Liegt nur auf diesem Gerät. */
        data object NurAufDemGeraet : Lage()

        /** Das Anlegen ist steckengeblieben, mit [grund]. */
        data class AnlageAngehalten(val grund: String) : Lage()
    }

    /**
     * Was eine Zeile zeigt.
     *
     * @property titel Der Name, ohne Namen die Bezeichnung aus Typ und
     *                 Nummer.
     * @property unterzeile Das Bekannte, gereiht mit «·».
     * @property lage Wo das Protokoll steht.
     * @property hatSummary Ob der Server schon eine Zusammenfassung
     *                      hat; ohne gilt die Zeile beim Server als
     *                      «Entwurf».
     */
    data class Zeile(
        val titel: String,
        val unterzeile: String,
        val lage: Lage,
        var hatSummary: Boolean = true,
    ) {
        /** Das kurze Merkmal zur Zeile, oder null. */
        val merkmal: String?
            get() = when (lage) {
                is Lage.BeimServer -> if (hatSummary) null else "Entwurf"
                is Lage.NurAufDemGeraet -> "nur hier"
                is Lage.AnlageAngehalten -> "hängt"
            }

        /** Der Satz, der das Merkmal erklärt, oder null. */
        val hinweis: String?
            get() = when (lage) {
                is Lage.BeimServer -> null
                is Lage.NurAufDemGeraet -> "Noch nicht beim Server — geht los, sobald Netz da ist."
                is Lage.AnlageAngehalten ->
                    lage.grund.ifEmpty { "Das Anlegen ist steckengeblieben." }
            }
    }

    /** Das Lager aus Offline-Besitz und Anlagezustand. */
    @JvmStatic
    fun lage(nurLokal: Boolean, anlageGrund: String?): Lage = when {
        // A stalled creation outranks "only on this device"; a reason made only of spaces counts
        // as no reason.
        !anlageGrund.isNullOrBlank() -> Lage.AnlageAngehalten(anlageGrund.trim())
        nurLokal -> Lage.NurAufDemGeraet
        else -> Lage.BeimServer
    }

    /**
     * Baut die ganze Zeile.
     *
     * @param name Der Name, den der Host mitschickt (leer meint: keiner).
     * @param typ Der Protokolltyp.
     * @param nummer Pro-Projekt-Zähler; leer/0 meint: noch keine.
     * @param datum Bezugsdatum, «YYYY-MM-DD» so wie vom Host.
     * @param ort Protokollort (Freitext).
     * @param land Das Land des Kontos, damit der Typname zum Land passt.
     * @param nurLokal Sitzt die Zeile ausschliesslich auf diesem Gerät?
     * @param anlageGrund Hängt das Anlegen, steht der Grund hier.
     * @param hatSummary Hat der Server schon eine Zusammenfassung (siehe
     *                   [Zeile.hatSummary])?
     */
    @JvmStatic
    @JvmOverloads
    fun zeile(
        name: String?,
        typ: String?,
        nummer: Long?,
        datum: String?,
        ort: String?,
        land: String? = null,
        nurLokal: Boolean,
        anlageGrund: String?,
        hatSummary: Boolean = true,
    ): Zeile {
        val lage = lage(nurLokal, anlageGrund)
        val typname = Protokolltypen.name(typ, land)
        // A number becomes provisional whenever the protocol is not with the server, e.g.
        // "Bautagebuch #3 (vorläufig)".
        val kennung = bezeichnung(typname, nummer, vorlaeufig = lage != Lage.BeimServer)
        // Ohne Namen wird die Bezeichnung zum Titel.
        val kopf = name?.trim().orEmpty().ifEmpty { kennung }
        // Empty parts are skipped so the joined subtitle never has doubled or dangling "·"
        // separators.
        val mehr = buildList {
            // Steht der Name im Titel, rückt die Bezeichnung in die Unterzeile.
            if (!name.isNullOrBlank()) add(kennung)
            // A date that cannot be read still appears, as the raw text.
            datumLesbar(datum)?.let { add(it) }
            ort?.trim()?.takeIf { it.isNotEmpty() }?.let { add(it) }
        }
        return Zeile(
            kopf,
            mehr.joinToString(" · "),
            lage,
            hatSummary = hatSummary
        )
    }

    private fun bezeichnung(typname: String, nummer: Long?, vorlaeufig: Boolean): String {
        // Zero, negative and null numbers show only the type name, with no "#" and no provisional
        // mark.
        if (nummer == null || nummer <= 0) return typname
        val zusatz = if (vorlaeufig) " (vorläufig)" else ""
        return "$typname #$nummer$zusatz"
    }

    /** «2026-04-27» → «27.04.2026»; Unlesbares bleibt roh. */
    internal fun datumLesbar(roh: String?): String? {
        if (roh.isNullOrEmpty()) return null
        // Only the first 10 characters are read, so "2026-04-27T10:00" also becomes "27.04.2026";
        // empty pieces from "--" are dropped first.
        val teile = roh.take(10).split("-").filter { it.isNotEmpty() }
        // Only the year must have four digits; "2026-4-7" becomes "7.4.2026", while a non-digit
        // anywhere returns the full raw input, time included.
        if (teile.size != 3 || teile[0].length != 4 || teile.any { t -> t.any { !it.isDigit() } }) {
            return roh
        }
        return "${teile[2]}.${teile[1]}.${teile[0]}"
    }
}
