package ch.talviro.feldmodul.kern

import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale
import kotlin.jvm.JvmStatic

/**
 * Der Kalender des Geräts, ohne Android: die jetzige Gerätezeit und die
 * Prüfung von Datum (JJJJ-MM-TT) und Uhrzeit (HH:MM) als Text.
 */
object Kalender {

    /** Ein neuer Kalender auf die jetzige Gerätezeit, für die Schweiz. */
    @JvmStatic
    val geraetezeit: Calendar
        get() = GregorianCalendar(Locale.forLanguageTag("de-CH"))

    /**
     * @return true, wenn der Text ein echtes Datum zwischen 1900 und 2200 im
     *   Gregorianischen Kalender bezeichnet, Schaltjahr eingeschlossen
     *   (31. Februar ist ebenso falsch wie 29. Februar in einem Jahr ohne
     *   29. Tag).
     */
    @JvmStatic
    fun istDatum(text: String): Boolean {
        val teile = text.split("-")
        // Fixed widths reject forms like "2024-2-5" before parsing; only ASCII digits may follow,
        // since toIntOrNull would take a sign ("2024-+3-01") or other digits.
        if (teile.size != 3 || teile[0].length != 4 || teile[1].length != 2 || teile[2].length != 2) {
            return false
        }
        if (teile.any { t -> t.any { it !in '0'..'9' } }) return false
        val jahr = teile[0].toIntOrNull() ?: return false
        val monat = teile[1].toIntOrNull() ?: return false
        val tag = teile[2].toIntOrNull() ?: return false
        if (jahr !in 1900..2200 || monat !in 1..12) return false
        // The day range depends on the year and month, e.g. 2000-02-29 passes, 1900-02-29 fails.
        return tag in 1..tageImMonat(jahr, monat)
    }

    /**
     * @return true, wenn der Text eine Tageszeit bezeichnet (00:00-23:59).
     */
    @JvmStatic
    fun istZeit(text: String): Boolean {
        val teile = text.split(":")
        // Two digits each are required, so "9:05" and "09:5" are rejected even though the values
        // are valid.
        if (teile.size != 2 || teile[0].length != 2 || teile[1].length != 2) {
            return false
        }
        if (teile.any { t -> t.any { it !in '0'..'9' } }) return false
        val stunde = teile[0].toIntOrNull() ?: return false
        val minute = teile[1].toIntOrNull() ?: return false
        return stunde in 0..23 && minute in 0..59
    }

    internal fun tageImMonat(jahr: Int, monat: Int): Int = when (monat) {
        1, 3, 5, 7, 8, 10, 12 -> 31
        4, 6, 9, 11 -> 30
        else -> if (schaltjahr(jahr)) 29 else 28
    }

    /**
     * Gregorian rule: every fourth year, except centuries not divisible by 400; 1900 and 2100 are
     * not leap years, 2000 is.
     */
    internal fun schaltjahr(jahr: Int): Boolean =
        (jahr % 4 == 0 && jahr % 100 != 0) || jahr % 400 == 0
}
