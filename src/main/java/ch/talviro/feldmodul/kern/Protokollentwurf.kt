package ch.talviro.feldmodul.kern

import java.util.Calendar
import java.util.Locale

/**
 * Ein Protokoll, das erst noch auf den Server muss.
 *
 * Anlass und Ort bleiben leer, bis man sie selbst einträgt.
 */
data class Protokollentwurf @JvmOverloads constructor(
    /** Schlüssel aus [Protokolltypen]. */
    var typ: String = "baubesprechung",
    var anlass: String = "",
    /** Datum, wie [heute] es schreibt: `YYYY-MM-DD`. */
    var datum: String = "",
    /** `HH:MM`, oder leer. */
    var zeit: String = "",
    var ort: String = "",
) {
    /**
     * Prüft Typ, Datum und Uhrzeit des Entwurfs.
     *
     * @return die Beanstandung, oder `null`, wenn es geht.
     */
    @JvmOverloads
    fun beanstandung(land: String? = null): String? = when {
        // The checks run in this order and only the first failing one is reported.
        !Protokolltypen.waehlbar(typ, land) ->
            "Diesen Protokolltyp gibt es hier nicht."
        !Kalender.istDatum(datum) ->
            "Das Datum fehlt oder stimmt nicht (JJJJ-MM-TT)."
        // An empty time is allowed; only a non-empty time must pass Kalender.istZeit.
        zeit.isNotEmpty() && !Kalender.istZeit(zeit) ->
            "Die Uhrzeit stimmt nicht (Stunde:Minute)."
        else -> null
    }

    /** Ob der Entwurf ohne Beanstandung ist. */
    @JvmOverloads
    fun kannLosgehen(land: String? = null): Boolean = beanstandung(land) == null

    /** Die Felder des Entwurfs; leere Angaben fehlen darin. */
    fun felder(): Map<String, Any?> {
        // These entries are always present; "status" always starts as "draft".
        val gefuellt = mutableMapOf<String, Any?>(
            "protocol_type" to typ,
            "protocol_type_gewaehlt" to true,
            "date" to datum,
            "status" to "draft",
        )
        // The name and location are stored trimmed and left out if blank. The time is not trimmed
        // and is added whenever it is non-empty.
        anlass.trim().takeIf { it.isNotEmpty() }?.let { gefuellt["name"] = it }
        if (zeit.isNotEmpty()) gefuellt["time"] = zeit
        ort.trim().takeIf { it.isNotEmpty() }?.let { gefuellt["location"] = it }
        return gefuellt
    }

    companion object {
        /**
         * Ein Entwurf mit dem Datum und der Uhrzeit von [jetzt] im [kalender].
         */
        @JvmStatic
        @JvmOverloads
        fun heute(
            typ: String = "baubesprechung",
            jetzt: Long = System.currentTimeMillis(),
            kalender: Calendar = Kalender.geraetezeit,
        ): Protokollentwurf {
            // This sets the time on the given calendar object itself. By default that is the
            // shared Kalender.geraetezeit, so its previous time is overwritten.
            kalender.timeInMillis = jetzt
            // Calendar.MONTH counts from zero, so the +1 is needed; for example, month index 2 is
            // written as "03". Locale.ROOT keeps the digits ASCII on any device locale.
            val datum = "%04d-%02d-%02d".format(
                Locale.ROOT,
                kalender[Calendar.YEAR],
                kalender[Calendar.MONTH] + 1,
                kalender[Calendar.DAY_OF_MONTH],
            )
            // The hour uses HOUR_OF_DAY, which runs 0–23, so the afternoon has no AM/PM ambiguity.
            val zeit = "%02d:%02d".format(
                Locale.ROOT,
                kalender[Calendar.HOUR_OF_DAY],
                kalender[Calendar.MINUTE],
            )
            return Protokollentwurf(typ = typ, datum = datum, zeit = zeit)
        }
    }
}
