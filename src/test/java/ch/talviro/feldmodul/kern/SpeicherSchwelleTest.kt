/*
 * Checks SpeicherSchwelle, which turns free bytes into recording minutes left above a fixed
 * reserve and classifies them as reichlich, knapp or zuWenig, and the hint text for each class.
 * The helper fuer builds byte counts that land exactly on a minute boundary.
 */
package ch.talviro.feldmodul.kern

import ch.talviro.feldmodul.kern.SpeicherSchwelle.Lage
import ch.talviro.feldmodul.kern.SpeicherSchwelle.RESERVE
import org.junit.Assert.*
import org.junit.Test

class SpeicherSchwelleTest {

    /** Bytes für genau [minuten] Aufnahme über der Reserve. */
    private fun fuer(minuten: Int) = RESERVE + (minuten * SpeicherSchwelle.KB_PRO_MINUTE).toLong() * 1024

    @Test
    fun schwellenTrennenReichlichKnappZuWenig() {
        // The bounds sit at 60 and 10 minutes: one byte below 60 minutes rounds down to 59 and
        // becomes knapp, exactly 10 stays knapp, one byte below gives 9 and zuWenig.
        assertEquals(Lage.reichlich(60), SpeicherSchwelle.pruefen(fuer(60)))
        assertEquals(Lage.knapp(59), SpeicherSchwelle.pruefen(fuer(60) - 1))
        assertEquals(Lage.knapp(10), SpeicherSchwelle.pruefen(fuer(10)))
        assertEquals(Lage.zuWenig(9), SpeicherSchwelle.pruefen(fuer(10) - 1))
        // Unter der Reserve bleibt nichts, und nie weniger als nichts.
        assertEquals(Lage.zuWenig(0), SpeicherSchwelle.pruefen(RESERVE - 1))
        assertEquals(0, SpeicherSchwelle.minutenFuer(0))
        // Recording may still start when the space is tight, but not at zuWenig.
        assertTrue(Lage.knapp(10).startErlaubt)
        assertFalse(Lage.zuWenig(9).startErlaubt)
    }

    @Test
    fun klartextNenntDieMinutenDerEntscheidung() {
        // Enough space gives an empty text rather than null.
        assertEquals("", SpeicherSchwelle.klartext(Lage.reichlich(90)))
        assertTrue(SpeicherSchwelle.klartext(Lage.knapp(59)).startsWith("Der Speicher reicht noch für rund 59 Minuten"))
        assertTrue(SpeicherSchwelle.klartext(Lage.zuWenig(9)).startsWith("Der Speicher reicht nur noch für rund 9 Minuten"))
        assertTrue(SpeicherSchwelle.klartext(Lage.zuWenig(0)).contains("ist voll"))
    }
}
