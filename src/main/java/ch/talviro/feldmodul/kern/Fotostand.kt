package ch.talviro.feldmodul.kern

import kotlin.jvm.JvmStatic

/**
 * Der Stand eines auf dem Gerät aufgenommenen Fotos, wie Kachel und
 * Zusammenfassung ihn zeigen. Rein und ohne Android.
 */
object Fotostand {

    /** Die Lage einer Bereitstellung, wie die Kopfzeile sie knapp benennt. */
    sealed class Lage {
        /** Auf dem Gerät, geht raus, sobald das Gerät Netz sieht. */
        data object Wartet : Lage()
        /** Die Übertragung läuft gerade. */
        data object Unterwegs : Lage()
        /** Das Foto ist beim Server; markiert wird ab jetzt im Büro. */
        data object Uebertragen : Lage()
        /** Der Server nimmt das Foto nicht an, mit seinem Grund. */
        data class Haengt(val grund: String) : Lage()
        /** Der Eintrag ist da, die Datei nicht mehr: kein Vorschaubild, keine Markierung. */
        data object Verschwunden : Lage()
    }

    /** Was Ansicht und Vorschaubild einer Kachel wissen müssen. */
    data class Kachel(
        val lage: Lage,
        val etikett: String,
        val vorschauMoeglich: Boolean
    )

    /**
     * Baut die Kachel zu einem gespeicherten Zustand.
     *
     * @param grund zum Wert "angehalten" der Grund des Servers im Klartext; leer
     *   oder null heisst, der Server hat keinen mitgeschickt.
     * @param dateiDa ob die Datei am vermerkten Pfad noch liegt.
     */
    @JvmStatic
    fun kachel(zustand: String, dateiDa: Boolean, grund: String?): Kachel {
        /**
         * The file only counts as present for a running transfer or a waiting photo; "fertig" and
         * "angehalten" ignore dateiDa, so a missing file never hides those states.
         */
        val lage = lage(zustand, dateiDa, grund)
        return Kachel(lage, etikett(lage), dateiDa)
    }

    internal fun lage(zustand: String, dateiDa: Boolean, grund: String?): Lage {
        when (zustand) {
            "laeuft" -> return if (dateiDa) Lage.Unterwegs else Lage.Verschwunden
            "fertig" -> return Lage.Uebertragen
            "angehalten" -> {
                // An empty reason from the server is replaced too, so Haengt always carries a
                // sentence to show.
                val nennen = if (grund.isNullOrEmpty()) {
                    "Der Server hat das Foto nicht angenommen."
                } else {
                    grund
                }
                return Lage.Haengt(nennen)
            }
        }
        // Jeder andere Zustand: noch nicht geschickt, wartet auf Netz.
        return if (dateiDa) Lage.Wartet else Lage.Verschwunden
    }

    /**
     * The when is exhaustive over the sealed class, so a new Lage fails to compile here until it
     * gets a label; Haengt's reason is deliberately not part of the short label.
     */
    internal fun etikett(lage: Lage): String = when (lage) {
        Lage.Wartet -> "wartet auf Netz"
        Lage.Unterwegs -> "geht gerade raus"
        Lage.Uebertragen -> "übertragen"
        is Lage.Haengt -> "hängt"
        Lage.Verschwunden -> "Datei weg"
    }

    /**
     * Die Zeile unter einer Aufnahme: wie viele Fotos zu ihr gehören. Null ohne
     * Fotos — die Zeile bleibt dann still.
     *
     * Der Wortlaut sagt nichts über den Stand: das sagt das Etikett an der Kachel.
     */
    @JvmStatic
    fun aufnahmezeile(anzahl: Int): String? {
        // Zero and negative counts both give null, so callers can hide the line without checking
        // the count themselves.
        if (anzahl <= 0) return null
        val wort = if (anzahl == 1) "Foto" else "Fotos"
        return "$anzahl $wort zu dieser Aufnahme"
    }

    /**
     * Die Infomeldung unter den Kacheln: wie viele Fotos es gibt, dazu wie viele
     * auf Netz warten, hängen oder keine Datei mehr haben.
     */
    @JvmStatic
    fun zusammenfassung(lagen: List<Lage>): String {
        // An empty list gets its own sentence instead of "0 Fotos".
        if (lagen.isEmpty()) return "Noch keine Fotos von diesem Gerät."
        val teile = mutableListOf("${lagen.size} ${if (lagen.size == 1) "Foto" else "Fotos"} von diesem Gerät")
        // Running transfers count as waiting here, so for [Wartet, Unterwegs, Haengt] the result
        // is "3 Fotos von diesem Gerät, 2 warten auf Netz, 1 hängt." Transferred photos only
        // appear in the total.
        val wartet = lagen.count { it == Lage.Wartet || it == Lage.Unterwegs }
        if (wartet > 0) teile.add("$wartet ${if (wartet == 1) "wartet" else "warten"} auf Netz")
        val haengt = lagen.count { it is Lage.Haengt }
        if (haengt > 0) teile.add("$haengt ${if (haengt == 1) "hängt" else "hängen"}")
        val fehlen = lagen.count { it == Lage.Verschwunden }
        if (fehlen > 0) teile.add("bei $fehlen fehlt die Datei")
        return teile.joinToString(", ") + "."
    }

    /**
     * Ob sich das Foto auf dem Gerät noch markieren lässt: nur solange es wartet
     * oder hängt. Unterwegs oder übertragen gehört die Markierung ins Büro; fehlt
     * die Datei, geht es gar nicht mehr.
     */
    @JvmStatic
    fun markierbar(lage: Lage): Boolean = when (lage) {
        // Must stay the exact complement of the null cases in markierhinweis: markable lages have
        // no hint, all others have one.
        Lage.Wartet, is Lage.Haengt -> true
        Lage.Unterwegs, Lage.Uebertragen, Lage.Verschwunden -> false
    }

    /**
     * Der Satz, warum sich das Foto in diesem Stand nicht markieren lässt. Null,
     * wo es sich markieren lässt.
     */
    @JvmStatic
    fun markierhinweis(lage: Lage): String? = when (lage) {
        Lage.Wartet, is Lage.Haengt -> null
        Lage.Unterwegs -> "Dieses Foto geht gerade zum Server. Sobald es durch ist, wird es im Büro markiert."
        Lage.Uebertragen -> "Dieses Foto ist beim Server. Markieren geht ab jetzt im Büro — dort bleibt das Original erhalten und die Markierung lässt sich wieder ändern."
        Lage.Verschwunden -> "Zu diesem Foto fehlt die Datei auf dem Gerät. Es lässt sich nicht mehr markieren."
    }
}
