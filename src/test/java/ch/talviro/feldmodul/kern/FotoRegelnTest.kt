/*
 * Checks the pure photo rules of the package: how Fotostand turns a transfer state, a file-present
 * flag and a reason into a tile, markability and a summary, how Scanmeldung words a scan that
 * stopped part way or ran long, and how Waisenfund picks leftover files to delete. Each test
 * passes fixed inputs and compares exact German texts or values, so any change of wording in those
 * objects must be repeated here.
 */
package ch.talviro.feldmodul.kern

import ch.talviro.feldmodul.kern.Fotostand.Lage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Die Regeln unter Fotoliste, Scan und Aufräumen. */
class FotoRegelnTest {

    @Test
    fun kachelFolgtZustandUndDatei() {
        // Unterwegs ohne Datei ist sie weg; übertragen und hängend bleiben es auch ohne Datei.
        assertEquals(Fotostand.Kachel(Lage.Verschwunden, "Datei weg", false), Fotostand.kachel("laeuft", false, null))
        assertEquals(Fotostand.Kachel(Lage.Uebertragen, "übertragen", false), Fotostand.kachel("fertig", false, null))
        // An empty reason string is expected to fall back to the generic server-rejection text
        // inside Haengt.
        assertEquals(Lage.Haengt("Der Server hat das Foto nicht angenommen."), Fotostand.kachel("angehalten", true, "").lage)
        assertEquals(Lage.Wartet, Fotostand.kachel("offen", true, null).lage)
        // Markierbar ist genau, was keinen Hinweis hat.
        for (lage in listOf(Lage.Wartet, Lage.Unterwegs, Lage.Uebertragen, Lage.Haengt("x"), Lage.Verschwunden)) {
            // The message is the Lage's toString, so a failure names the case where markierbar and
            // a null markierhinweis disagree.
            assertEquals(lage.toString(), Fotostand.markierbar(lage), Fotostand.markierhinweis(lage) == null)
        }
    }

    @Test
    fun zusammenfassungZaehltUnterwegsAlsWartend() {
        assertEquals("Noch keine Fotos von diesem Gerät.", Fotostand.zusammenfassung(emptyList()))
        // A lone Unterwegs counts as waiting for network, and a count of one takes the singular
        // "Foto".
        assertEquals("1 Foto von diesem Gerät, 1 wartet auf Netz.", Fotostand.zusammenfassung(listOf(Lage.Unterwegs)))
        assertEquals(
            "3 Fotos von diesem Gerät, 1 wartet auf Netz, 2 hängen.",
            Fotostand.zusammenfassung(listOf(Lage.Wartet, Lage.Haengt("a"), Lage.Haengt("b"))),
        )
    }

    @Test
    fun scanmeldungNenntWasFehlt() {
        assertEquals("Die Seite liess sich nicht speichern: kaputt", Scanmeldung.teilweise(0, 1, "kaputt"))
        // With nothing saved, one page and several pages get different sentences, and only the
        // latter names the count.
        assertEquals("Keine der 3 Seiten liess sich speichern: kaputt", Scanmeldung.teilweise(0, 3, "kaputt"))
        // Worked case: 3 of 5 saved, so the failure is on page 4 and 5 − 3 = 2 pages are asked for
        // again.
        assertEquals(
            "3 von 5 Seiten sind gespeichert. Bei der 4. ging es nicht weiter: kaputt " +
                "Scanne die 2 fehlenden Seiten noch einmal — die gespeicherten bleiben.",
            Scanmeldung.teilweise(3, 5, "kaputt"),
        )
        assertTrue(Scanmeldung.teilweise(4, 5, "kaputt").contains("Scanne die fehlende Seite noch einmal"))
        assertNull(Scanmeldung.vieleSeiten(Scanmeldung.UEBLICHE_SEITEN))
        assertTrue(Scanmeldung.vieleSeiten(11)!!.startsWith("11 Seiten sind gespeichert"))
    }

    @Test
    fun waisenSindUnbekanntUndAlt() {
        val jetzt = 1_000_000L
        // The files straddle the age limit: alt.jpg is exactly MINDESTALTER old and counts as old,
        // jung.jpg is one unit younger and is kept, and bekannt.jpg is oldest but listed as known,
        // so it stays too.
        val dateien = listOf(
            Waisenfund.Datei("bekannt.jpg", 0),
            Waisenfund.Datei("alt.jpg", jetzt - Waisenfund.MINDESTALTER),
            Waisenfund.Datei("jung.jpg", jetzt - Waisenfund.MINDESTALTER + 1),
        )
        assertEquals(listOf("alt.jpg"), Waisenfund.ueberfluessig(dateien, setOf("bekannt.jpg"), jetzt))
    }
}
