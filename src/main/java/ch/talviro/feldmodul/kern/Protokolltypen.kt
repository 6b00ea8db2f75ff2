package ch.talviro.feldmodul.kern

import kotlin.jvm.JvmStatic

/**
 * Die Protokolltypen mit ihren Namen je Land.
 *
 * «Diktat» heisst in der Wahl *Notiz*.
 */
object Protokolltypen {

    data class Typ(val id: String, val name: String)

    /** Der Ausgangstyp, wenn kein Typ angegeben ist. */
    const val STANDARD = "baubesprechung"

    /** Die Reihenfolge der Wahl. */
    private val REIHENFOLGE = listOf(
        "baubesprechung",
        "bautagebuch",
        "abnahmeprotokoll",
        "abnahmeprotokoll_sia",
        "offertvergleich",
        "maengelprotokoll",
        "begehungsprotokoll",
        "bemusterung",
        "diktat",
        "sitzungsprotokoll",
    )

    private val GRUNDNAMEN = mapOf(
        "baubesprechung" to "Baubesprechung",
        "bautagebuch" to "Bautagebuch",
        "abnahmeprotokoll" to "Abnahmeprotokoll",
        "abnahmeprotokoll_sia" to "Abnahmeprotokoll (gemäss SIA 118)",
        "offertvergleich" to "Offertvergleich",
        "maengelprotokoll" to "Mängelprotokoll",
        "begehungsprotokoll" to "Begehungsprotokoll",
        "bemusterung" to "Bemusterung",
        "diktat" to "Notiz",
        "sitzungsprotokoll" to "Sitzungsprotokoll",
    )

    /** Abweichungen der Länder; ohne Eintrag gilt der
     *  CH-Grundname. */
    private val ABWEICHUNGEN = mapOf(
        "DE" to mapOf("offertvergleich" to "Angebotsvergleich"),
        "AT" to mapOf(
            "offertvergleich" to "Angebotsvergleich",
            "abnahmeprotokoll" to "Übernahmeprotokoll",
        ),
    )

    /** Typen, die nur in bestimmten Ländern wählbar sind. */
    private val NUR_FUER_LAND = mapOf("abnahmeprotokoll_sia" to "CH")

    /** Der Name eines Protokolltyps; ohne Typ der Name des
     *  Ausgangstyps, unbekannte Typen bleiben, wie sie sind. */
    @JvmStatic
    @JvmOverloads
    fun name(typ: String?, land: String? = null): String {
        // Null and the empty string both fall back to the name of STANDARD; the Elvis only guards
        // a STANDARD missing from GRUNDNAMEN.
        if (typ.isNullOrEmpty()) return GRUNDNAMEN[STANDARD] ?: STANDARD
        // A country's deviation wins over the base name, so for "AT", "abnahmeprotokoll" yields
        // "Übernahmeprotokoll" instead of "Abnahmeprotokoll".
        ABWEICHUNGEN[landOderCH(land)]?.get(typ)?.let { return it }
        // An unknown id comes back unchanged, so "xyz" is shown as "xyz".
        return GRUNDNAMEN[typ] ?: typ
    }

    /** Die wählbaren Typen für ein Land, in der Reihenfolge der Wahl. */
    @JvmStatic
    @JvmOverloads
    fun zurWahl(land: String? = null): List<Typ> {
        val l = landOderCH(land)
        // The order comes from REIHENFOLGE, not from the maps, and country-bound types appear only
        // for their own country.
        return REIHENFOLGE
            .filter { NUR_FUER_LAND[it] == null || NUR_FUER_LAND[it] == l }
            .map { Typ(it, name(it, l)) }
    }

    /** Ist ein Typ für das Land wählbar? Typen mit Landesbindung
     *  sind es nur in ihrem Land. */
    @JvmStatic
    @JvmOverloads
    fun waehlbar(typ: String, land: String? = null): Boolean {
        // Only ids that have a base name are selectable; unknown ids are rejected before the
        // country check.
        if (GRUNDNAMEN[typ] == null) return false
        val nur = NUR_FUER_LAND[typ] ?: return true
        return nur == landOderCH(land)
    }

    /** Länder ohne eigene Abweichungen gelten als CH. */
    private fun landOderCH(land: String?): String {
        // Case is ignored, so "de" and "DE" both reach the German deviations; a null country
        // counts as CH.
        val l = land?.uppercase() ?: return "CH"
        // Any country without an entry in ABWEICHUNGEN, such as "FR", is treated as CH, so
        // "abnahmeprotokoll_sia" is selectable there too.
        return if (ABWEICHUNGEN[l] == null && l != "CH") "CH" else l
    }
}
