/*
 * Checks Markierung, which holds shapes drawn on a photo as relative coordinates from 0 to 1 and
 * turns them into pixel geometry and JSON. The tests cover the minimum drag for a shape, the
 * stroke width for an image size, ellipse and arrowhead in pixels, an exact JSON round trip, and
 * lenient reading that clamps values and drops broken entries.
 */
package ch.talviro.feldmodul.kern

import ch.talviro.feldmodul.kern.Markierung.Form
import ch.talviro.feldmodul.kern.Markierung.Punkt
import ch.talviro.feldmodul.kern.Markierung.Werkzeug
import org.junit.Assert.*
import org.junit.Test

class MarkierungTest {

    private fun nah(soll: Punkt, ist: Punkt) {
        assertEquals(soll.x, ist.x, 1e-3)
        assertEquals(soll.y, ist.y, 1e-3)
    }

    @Test
    fun formenAbMindestzugUndImBild() {
        // A drag of 0.01 on each axis is too short, while 0.025 on one axis alone counts as a
        // shape.
        assertFalse(Markierung.gezogen(Form(Werkzeug.kreis, "#e11", 0.5, 0.5, 0.51, 0.51)))
        assertTrue(Markierung.gezogen(Form(Werkzeug.kreis, "#e11", 0.5, 0.5, 0.5, 0.475)))
        assertEquals(3.0, Markierung.strichstaerke(400.0, 300.0), 0.0)
        assertEquals(24.0, Markierung.strichstaerke(3000.0, 4000.0), 0.0)
    }

    @Test
    fun ellipseUndPfeilkopfInBildpunkten() {
        // Von rechts unten nach links oben gezogen: Halbachsen trotzdem positiv.
        val e = Markierung.ellipse(Form(Werkzeug.kreis, "#e11", 0.75, 1.0, 0.25, 0.5), 1000.0, 500.0)
        // Traced: x 0.75·1000 = 750 and 0.25·1000 = 250 give centre 500 and half-axis 250; y
        // 1.0·500 = 500 and 0.5·500 = 250 give centre 375 and half-axis 125.
        assertEquals(Markierung.Ellipse(Punkt(500.0, 375.0), Punkt(250.0, 125.0)), e)

        assertEquals(8.0, Markierung.kopflaenge(1.0), 0.0)
        // Nach rechts, Strich 6: Kopf 19.2 lang, Auslaeufer 30 Grad zurueck.
        val kopf = Markierung.pfeilkopf(Form(Werkzeug.pfeil, "#e11", 0.0, 0.5, 0.5, 0.5), 100.0, 100.0, 6.0)
        nah(Punkt(50.0, 50.0), kopf[0])
        // The tip is at (0.5·100, 0.5·100); with a head of 19.2 at 30 degrees each barb lies
        // 19.2·cos 30° ≈ 16.628 behind it and 19.2·sin 30° = 9.6 to either side, hence 59.6 and
        // 40.4.
        nah(Punkt(50 - 16.628, 59.6), kopf[1])
        nah(Punkt(50 - 16.628, 40.4), kopf[2])
    }

    @Test
    fun jsonHinUndZurueck() {
        val formen = listOf(
            Form(Werkzeug.pfeil, "#e11", 0.1, 0.2, 0.3, 0.4),
            Form(Werkzeug.kreis, "#06c", 0.0, 1.0, 0.5, 0.25),
        )
        val text = Markierung.alsJSON(formen)
        assertEquals("""[{"type":"arrow","color":"#e11","x1":0.1,"y1":0.2,"x2":0.3,"y2":0.4},""" +
            """{"type":"circle","color":"#06c","x1":0.0,"y1":1.0,"x2":0.5,"y2":0.25}]""", text)
        assertEquals(formen, Markierung.ausJSON(text))
    }

    @Test
    fun jsonLesenKlemmtUndLaesstUngueltigesWeg() {
        val roh = """[{"type":"linie","x1":"0.5","y1":-1,"x2":2,"y2":0.5},
            {"type":"arrow","color":"#fff","x1":"a","y1":0,"x2":0,"y2":0}, {"type":"arrow","x1":0,"y1":0,"x2":1}, 5]"""
        // Only the first entry survives: the unknown type "linie" becomes kreis with colour #e11,
        // the string "0.5" is read as a number, and −1 and 2 are clamped to 0 and 1; the others
        // fail on a non-numeric x1, a missing y2 and a non-object.
        assertEquals(listOf(Form(Werkzeug.kreis, "#e11", 0.5, 0.0, 1.0, 0.5)), Markierung.ausJSON(roh))
        assertEquals(emptyList<Form>(), Markierung.ausJSON(null))
        // A top-level object instead of an array gives an empty list, as null does.
        assertEquals(emptyList<Form>(), Markierung.ausJSON("""{"type":"arrow"}"""))
    }
}
