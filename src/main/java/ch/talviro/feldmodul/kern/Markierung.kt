package ch.talviro.feldmodul.kern

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Einfach markieren am Foto — zwei Werkzeuge, fuenf Farben.
 * Pfeil (mit Kopf) und Kreis; Koordinaten in Prozent des Bildes.
 */
object Markierung {

    /**
     * rohwert is the stored text of the tool and is separate from the "arrow"/"circle" used in
     * JSON.
     */
    enum class Werkzeug(val rohwert: String) {
        kreis("kreis"),
        pfeil("pfeil"),
    }

    /** 5 Farben als Hex. */
    val FARBEN = listOf("#e11", "#f90", "#1a1", "#06c", "#fff")

    /**
     * Eine Markierung. Punkte in Prozent (0…1), Farbe als Hex.
     */
    data class Form(
        val werkzeug: Werkzeug,
        val farbe: String,
        val x1: Double,
        val y1: Double,
        val x2: Double,
        val y2: Double,
    )

    /** Ein Punkt, z. B. in vollen Bildpunkten. */
    data class Punkt(val x: Double, val y: Double)

    /** Eine Form ab 2 % in der Diagonale — darunter ist ein Tippen daneben. */
    const val MINDEST_ZUG = 0.02

    /** Ob die Form lang genug gezogen wurde, um zu zaehlen. */
    @JvmStatic
    fun gezogen(form: Form): Boolean {
        val dx = form.x2 - form.x1
        val dy = form.y2 - form.y1
        // Strictly greater: a drag of exactly 2 % of the diagonal does not count. Coordinates are
        // fractions, so a move from (0.5, 0.5) to (0.51, 0.51) gives about 0.014 and is dropped.
        return sqrt(dx * dx + dy * dy) > MINDEST_ZUG
    }

    /** Mehr als 100 % am Rand? Gibt es nicht. */
    @JvmStatic
    fun begrenzt(wert: Double): Double = min(1.0, max(0.0, wert))

    /** Striche werden mit dem Bild dicker — aber nie duenner als 3. */
    @JvmStatic
    fun strichstaerke(breite: Double, hoehe: Double): Double =
        max(3.0, floor(max(breite, hoehe) * 0.006 + 0.5))

    /** Ein Prozentpunkt auf die volle Aufloesung. */
    @JvmStatic
    fun absolut(x: Double, y: Double, breite: Double, hoehe: Double): Punkt =
        Punkt(x * breite, y * hoehe)

    /**
     * Mittelpunkt und Halbachsen in Bildpunkten: die Halbachsen sind der
     * halbe Abstand von x1/x2 bzw. y1/y2, jeweils mit Breite bzw. Hoehe skaliert.
     */
    data class Ellipse(val mitte: Punkt, val halbachsen: Punkt)

    @JvmStatic
    fun ellipse(form: Form, breite: Double, hoehe: Double): Ellipse {
        val mitte = Punkt(
            ((form.x1 + form.x2) / 2.0) * breite,
            ((form.y1 + form.y2) / 2.0) * hoehe,
        )
        // abs makes the semi-axes non-negative whichever corner the drag started from; x1 0.2 and
        // x2 0.6 at width 1000 give centre 400 and semi-axis 200.
        return Ellipse(
            mitte,
            Punkt(abs(form.x2 - form.x1) / 2.0 * breite, abs(form.y2 - form.y1) / 2.0 * hoehe),
        )
    }

    /** Laenge des Pfeilkopfs, abhaengig von der Strichstaerke, mindestens 8. */
    @JvmStatic
    fun kopflaenge(strichstaerke: Double): Double = max(strichstaerke * 3.2, 8.0)

    /**
     * Die Kopfspitze steckt genau am Endpunkt; die beiden Auslaeufer
     * gehen je 30 Grad auf die Gegenseite auf.
     */
    @JvmStatic
    fun pfeilkopf(form: Form, breite: Double, hoehe: Double, strichstaerke: Double): List<Punkt> {
        val start = absolut(form.x1, form.y1, breite, hoehe)
        val ende = absolut(form.x2, form.y2, breite, hoehe)
        // atan2 takes y first; the result is the direction of the shaft from start to end, so the
        // head follows the drawn direction even when the arrow points left or up.
        val winkel = atan2(ende.y - start.y, ende.x - start.x)
        val laenge = kopflaenge(strichstaerke)
        val seite = PI / 6.0
        // Both barbs are subtracted from the tip, so they trail back along the shaft, each turned
        // 30 degrees off it. With stroke 6, the head is 19.2 pixels long.
        return listOf(
            ende,
            Punkt(ende.x - cos(winkel - seite) * laenge, ende.y - sin(winkel - seite) * laenge),
            Punkt(ende.x - cos(winkel + seite) * laenge, ende.y - sin(winkel + seite) * laenge),
        )
    }

    /**
     * Die Formen als JSON-Liste mit den Feldern type, color, x1, y1, x2, y2.
     */
    @JvmStatic
    fun alsJSON(formen: List<Form>): String {
        // linkedMapOf keeps the key order, so the fields are written as type, color, x1, y1, x2,
        // y2.
        val netz = formen.map { form ->
            linkedMapOf(
                "type" to (if (form.werkzeug == Werkzeug.pfeil) "arrow" else "circle"),
                "color" to form.farbe,
                "x1" to form.x1,
                "y1" to form.y1,
                "x2" to form.x2,
                "y2" to form.y2,
            )
        }
        return MiniJSON.schreiben(netz)
    }

    /** Zurueck vom Netz in Formen. Ungueltige Stuecke fallen still raus, Werte klemmen sich in den Bereich. */
    @JvmStatic
    fun ausJSON(text: String?): List<Form> =
        text?.let { MiniJSON.listeVonObjekten(it) }?.mapNotNull { form(it) } ?: emptyList()

    private fun form(roh: Map<String, Any?>): Form? {
        // Each coordinate may arrive as a number or as text; one unreadable coordinate drops the
        // whole shape instead of guessing a value.
        val x1 = zahl(roh["x1"]) ?: return null
        val y1 = zahl(roh["y1"]) ?: return null
        val x2 = zahl(roh["x2"]) ?: return null
        val y2 = zahl(roh["y2"]) ?: return null
        // Any type other than "arrow", including a missing one, becomes a circle; a missing or
        // non-text colour falls back to the first palette colour.
        return Form(
            werkzeug = if (roh["type"] as? String == "arrow") Werkzeug.pfeil else Werkzeug.kreis,
            farbe = roh["color"] as? String ?: FARBEN[0],
            x1 = begrenzt(x1), y1 = begrenzt(y1),
            x2 = begrenzt(x2), y2 = begrenzt(y2),
        )
    }

    private fun zahl(wert: Any?): Double? = when (wert) {
        is Number -> wert.toDouble()
        is String -> wert.toDoubleOrNull()
        else -> null
    }

    /** Hinweis, wenn die Markierung auf dem Foto steht, aber der Vermerk nicht gespeichert werden konnte. */
    @JvmStatic
    fun notizFehltHinweis(grund: String): String =
        "Die Markierung ist auf dem Foto und geht so hinaus — daran fehlt nichts." +
            " Nur der Vermerk daneben liess sich nicht speichern: $grund" +
            " Wenn du dieses Foto später noch einmal markierst, kommen die neuen Striche über die alten, statt sie zu ersetzen."
}
