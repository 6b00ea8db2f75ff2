/*
 * Checks StartEntscheid: three switches are tested in order, and the first that fails names the
 * reason for falling back to the web view; only when all pass does the field frame open.
 */
package ch.talviro.feldmodul.kern

import ch.talviro.feldmodul.kern.StartEntscheid.Beschluss.web
import ch.talviro.feldmodul.kern.StartEntscheid.Grund
import org.junit.Assert.*
import org.junit.Test

class StartEntscheidTest {

    @Test
    fun ersteFehlgeschlagenePruefungBestimmtDenGrund() {
        assertEquals(StartEntscheid.Beschluss.feldRahmen, StartEntscheid.beschluss(true, true, true))
        assertEquals(web(Grund.schalterAus), StartEntscheid.beschluss(false, false, false))
        assertEquals(web(Grund.aufnahmeSchalterAus), StartEntscheid.beschluss(true, false, false))
        assertEquals(web(Grund.nichtAngemeldet), StartEntscheid.beschluss(true, true, false))
        // Nur wenn der Hauptschalter aus ist, gibt es keinen Hinweis.
        assertNull(StartEntscheid.klartext(Grund.schalterAus))
        // drop(1) skips the first entry of Grund, taken here to be schalterAus, so reordering the
        // enum would break this check.
        assertTrue(Grund.entries.drop(1).all { StartEntscheid.klartext(it) != null })
    }
}
