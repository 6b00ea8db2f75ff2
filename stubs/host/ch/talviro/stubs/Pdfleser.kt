/*
 * Stand-in des PDF-Lesers des Geräts für Tests: Robolectric-Schatten von
 * android.graphics.pdf.PdfRenderer und seiner Page, denn der echte Leser rechnet in nativem
 * Code (pdfium), den Robolectric nicht hat. Geschrieben nur nach dem, was PdfModell ruft:
 * die Datei aus dem ParcelFileDescriptor lesen, die Seiten aus dem Seitenbaum des PDFs zählen,
 * die Seitengrösse aus der MediaBox geben und eine schlichte Seite zeichnen (weisser Grund,
 * dunkler Rand und Textbalken). Schriften und Inhalte des PDFs zeichnet er nicht.
 */
package ch.talviro.stubs

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import java.io.IOException
import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow

/** Der Leser: liest beim Anlegen das ganze PDF und merkt sich die Seitengrössen in Punkten. */
@Implements(PdfRenderer::class)
class PdfleserSchatten {

    /** Breite und Höhe je Seite, in der Reihenfolge des Seitenbaums. */
    internal var seiten: List<Pair<Int, Int>> = emptyList()
    internal var zu = false

    @Implementation
    protected fun __constructor__(griff: ParcelFileDescriptor) {
        // Von Anfang an lesen, ohne die Lage des Griffs zu verändern.
        val kanal = FileInputStream(griff.fileDescriptor).channel
        val puffer = ByteBuffer.allocate(kanal.size().toInt())
        while (puffer.hasRemaining() && kanal.read(puffer, puffer.position().toLong()) > 0) Unit
        seiten = Seitenbaum(String(puffer.array(), Charsets.ISO_8859_1)).seiten()
    }

    @Implementation
    protected fun getPageCount(): Int {
        check(!zu) { "Der Leser ist geschlossen." }
        return seiten.size
    }

    @Implementation
    protected fun openPage(nr: Int): PdfRenderer.Page {
        check(!zu) { "Der Leser ist geschlossen." }
        require(nr in seiten.indices) { "Seite $nr gibt es nicht." }
        return Shadow.newInstance(
            PdfRenderer.Page::class.java,
            arrayOf<Class<*>>(PdfRenderer::class.java, Int::class.javaPrimitiveType!!),
            arrayOf<Any>(echt, nr),
        )
    }

    @Implementation
    protected fun close() {
        check(!zu) { "Der Leser ist schon geschlossen." }
        zu = true
    }

    @RealObject
    private lateinit var echt: PdfRenderer
}

/** Eine offene Seite: Grösse aus der MediaBox, gezeichnet als schlichtes Blatt. */
@Implements(PdfRenderer.Page::class)
class PdfseiteSchatten {

    private var breite = 0
    private var hoehe = 0

    @Implementation
    protected fun __constructor__(leser: PdfRenderer, nr: Int) {
        val schatten = Shadow.extract<PdfleserSchatten>(leser)
        breite = schatten.seiten[nr].first
        hoehe = schatten.seiten[nr].second
    }

    @Implementation
    protected fun getWidth(): Int = breite

    @Implementation
    protected fun getHeight(): Int = hoehe

    /** Zeichnet über das ganze Bild: weiss, ein dunkler Rand und einige Textbalken. */
    @Implementation
    protected fun render(ziel: Bitmap, ausschnitt: Rect?, umrechnung: Matrix?, art: Int) {
        // The clip, transform and render mode are ignored and the whole bitmap is drawn. The
        // platform applies them and requires an ARGB_8888 bitmap, which is not checked here.
        val b = ziel.width
        val h = ziel.height
        val punkte = IntArray(b * h) { Color.WHITE }
        val rand = maxOf(1, b / 60)
        for (y in 0 until h) for (x in 0 until b) {
            val amRand = x < rand || y < rand || x >= b - rand || y >= h - rand
            // Balken wie Textzeilen: jede vierte Zeilenhöhe im oberen Drittel der Seite.
            val zeile = h / 40
            val imBalken = zeile > 0 && y in (h / 10) until (h / 3) && (y / zeile) % 4 == 0 &&
                x in (b / 8) until (b * 7 / 8)
            if (amRand || imBalken) punkte[y * b + x] = Color.DKGRAY
        }
        ziel.setPixels(punkte, 0, b, 0, 0, b, h)
    }

    /**
     * Nothing is recorded here, and openPage never checks for a page still open. The platform
     * allows one open page at a time and throws otherwise.
     */
    @Implementation
    protected fun close() = Unit
}

/**
 * Liest den Seitenbaum eines PDFs mit offener Querverweistabelle: vom Katalog über /Pages und
 * /Kids bis zu den Blättern, die MediaBox wie im PDF von oben vererbt.
 */
private class Seitenbaum(private val text: String) {

    /** Die Objekte nach Nummer: der Text zwischen "n 0 obj" und "endobj". */
    private val objekte: Map<Int, String> = Regex("""(\d+)\s+\d+\s+obj\b(.*?)endobj""", RegexOption.DOT_MATCHES_ALL)
        .findAll(text).associate { it.groupValues[1].toInt() to it.groupValues[2] }

    fun seiten(): List<Pair<Int, Int>> {
        if (!text.startsWith("%PDF-")) throw IOException("Kein PDF.")
        val katalog = objekte.values.firstOrNull { Regex("""/Type\s*/Catalog\b""").containsMatchIn(it) }
            ?: throw IOException("Das PDF hat keinen Katalog.")
        val wurzel = verweis(katalog, "Pages") ?: throw IOException("Das PDF hat keinen Seitenbaum.")
        val ergebnis = mutableListOf<Pair<Int, Int>>()
        sammeln(wurzel, null, ergebnis, mutableSetOf())
        return ergebnis
    }

    private fun sammeln(nr: Int, geerbt: List<Double>?, ergebnis: MutableList<Pair<Int, Int>>, gesehen: MutableSet<Int>) {
        if (!gesehen.add(nr)) throw IOException("Der Seitenbaum läuft im Kreis.")
        val obj = objekte[nr] ?: throw IOException("Objekt $nr fehlt.")
        val box = mediaBox(obj) ?: geerbt
        if (Regex("""/Type\s*/Pages\b""").containsMatchIn(obj)) {
            val kinder = Regex("""/Kids\s*\[(.*?)]""", RegexOption.DOT_MATCHES_ALL).find(obj)?.groupValues?.get(1).orEmpty()
            Regex("""(\d+)\s+\d+\s+R""").findAll(kinder).forEach { sammeln(it.groupValues[1].toInt(), box, ergebnis, gesehen) }
        } else {
            val b = box ?: listOf(0.0, 0.0, 612.0, 792.0) // ohne Angabe: US Letter, wie das PDF es vorgibt
            ergebnis += Math.round(b[2] - b[0]).toInt() to Math.round(b[3] - b[1]).toInt()
        }
    }

    private fun mediaBox(obj: String): List<Double>? =
        Regex("""/MediaBox\s*\[([^\]]*)]""").find(obj)?.groupValues?.get(1)
            ?.trim()?.split(Regex("""\s+"""))?.mapNotNull { it.toDoubleOrNull() }?.takeIf { it.size == 4 }

    private fun verweis(obj: String, name: String): Int? =
        Regex("""/$name\s+(\d+)\s+\d+\s+R""").find(obj)?.groupValues?.get(1)?.toInt()
}
