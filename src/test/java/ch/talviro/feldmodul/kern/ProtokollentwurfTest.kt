/*
 * Checks Protokollentwurf, the form for a new protocol, and the Kalender checks it relies on.
 * beanstandung returns the first failed check in the order type, date, time, or null when all
 * pass; felder builds the field map sent on, leaving out blank values; heute fills date and time
 * from a given instant and calendar. The Kalender test pins the accepted year range and the strict
 * formats.
 */
package ch.talviro.feldmodul.kern

import org.junit.Assert.*
import org.junit.Test
import java.time.Instant
import java.util.GregorianCalendar
import java.util.TimeZone

/** Prüfung des Protokollentwurfs und der Kalender, auf dem sie ruht. */
class ProtokollentwurfTest {

    private val typFalsch = "Diesen Protokolltyp gibt es hier nicht."
    private val datumFalsch = "Das Datum fehlt oder stimmt nicht (JJJJ-MM-TT)."
    private val zeitFalsch = "Die Uhrzeit stimmt nicht (Stunde:Minute)."

    @Test
    fun beanstandungMeldetDieErsteFehlgeschlagenePruefung() {
        // All three fields are wrong here, yet only the type error is reported.
        assertEquals(typFalsch, Protokollentwurf(typ = "xyz", datum = "", zeit = "99").beanstandung())
        // February 30 is rejected before the bad time is looked at.
        assertEquals(datumFalsch, Protokollentwurf(datum = "2024-02-30", zeit = "99").beanstandung())
        // A one-digit hour fails; the time needs two digits on both sides.
        assertEquals(zeitFalsch, Protokollentwurf(datum = "2024-02-29", zeit = "9:05").beanstandung())
        assertTrue(Protokollentwurf(datum = "2024-02-29").kannLosgehen())
        // Der SIA-Typ gilt nur für die Schweiz und Länder ohne eigene Abweichungen.
        val sia = Protokollentwurf(typ = "abnahmeprotokoll_sia", datum = "2024-02-29", zeit = "07:30")
        // The SIA type is refused for the code "de" but accepted for "FR" and with no code given.
        assertEquals(typFalsch, sia.beanstandung("de"))
        assertNull(sia.beanstandung("FR"))
        assertNull(sia.beanstandung())
    }

    @Test
    fun felderLassenLeereAngabenWeg() {
        // Defaults show here: type baubesprechung marked as chosen, status draft, the occasion
        // trimmed into name, and a blank place and a missing time left out entirely.
        assertEquals(
            mapOf("protocol_type" to "baubesprechung", "protocol_type_gewaehlt" to true, "date" to "2024-03-05",
                "status" to "draft", "name" to "Rohbau"),
            Protokollentwurf(anlass = "  Rohbau ", datum = "2024-03-05", ort = "  ").felder(),
        )
        val voll = Protokollentwurf(typ = "diktat", datum = "2024-03-05", zeit = "07:30", ort = " Zürich ").felder()
        // A missing name gives null from the map, so the key is absent rather than empty.
        assertEquals(listOf("diktat", "07:30", "Zürich", null), listOf(voll["protocol_type"], voll["time"], voll["location"], voll["name"]))
    }

    @Test
    fun heuteSchreibtDatumUndZeitDesKalenders() {
        val utc = GregorianCalendar(TimeZone.getTimeZone("UTC"))
        val jetzt = Instant.parse("2024-03-05T14:07:59Z").toEpochMilli()
        // Seconds are dropped: 14:07:59 in the UTC calendar becomes "14:07", and the calendar's
        // zone decides the date.
        assertEquals(Protokollentwurf("bautagebuch", datum = "2024-03-05", zeit = "14:07"), Protokollentwurf.heute("bautagebuch", jetzt, utc))
    }

    @Test
    fun kalenderKenntNurEchteTageUndZeiten() {
        // Years 1900 to 2200 pass, and leap days follow Gregorian rules: 2000 is a leap year, 1900
        // is not.
        for (gut in listOf("2024-02-29", "2000-02-29", "1900-01-01", "2200-12-31")) assertTrue(gut, Kalender.istDatum(gut))
        // Besides impossible days and years out of range, any format slip fails: one-digit month,
        // letters, a sign, an extra part or an empty string.
        for (falsch in listOf("2023-02-29", "1900-02-29", "2024-04-31", "2024-13-01", "2024-00-10", "1899-12-31",
            "2201-01-01", "2024-2-05", "20a4-01-01", "2024-+3-01", "2024-01-01-01", "")) {
            assertFalse(falsch, Kalender.istDatum(falsch))
        }
        for (gut in listOf("00:00", "23:59")) assertTrue(gut, Kalender.istZeit(gut))
        // 24:00 and minute 60 are out of range; a one-digit hour, a sign, a dash or seconds fail
        // on format.
        for (falsch in listOf("24:00", "12:60", "9:05", "+9:05", "12-30", "12:30:00")) assertFalse(falsch, Kalender.istZeit(falsch))
    }
}
