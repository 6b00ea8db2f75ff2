package ch.talviro.feldmodul

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.Log

import ch.talviro.feldmodul.kern.Markierung

import java.io.FileOutputStream
import java.io.IOException

import org.json.JSONException
import org.json.JSONObject

/**
 * Markierte Fassungen von Fotos und ihr Beiwerk.
 *
 * Eine markierte Fassung ist das Foto mit eingebrannten Formen, unter eigenem
 * Dateinamen mit dem Anhang [ANHANG]. Daneben liegt eine Beidatei (JSON), die
 * das Original und die Formen festhält.
 */
object Fotomarkierung {

    /**
     * Das Ergebnis des Speicherns: der Dateiname der markierten Fassung und ein
     * Hinweis, wenn die Beidatei nicht geschrieben werden konnte.
     */
    data class Ablage(val dateiname: String, val hinweis: String?)

    /** Ob dieses Foto eine markierte Fassung ist. */
    @JvmStatic
    fun istMarkiert(dateiname: String): Boolean =
        ohneEndung(dateiname).endsWith(ANHANG)

    /**
     * Die Fassung vor der Markierung laut Beidatei — sonst der Dateiname
     * selbst.
     */
    @JvmStatic
    fun original(dateiname: String): String {
        /**
         * Unmarked names, a missing or unreadable side file, and an empty or non-string "original"
         * entry all fall back to the given name.
         */
        if (!istMarkiert(dateiname)) return dateiname
        val zeichen = notiz(dateiname) ?: return dateiname
        return text(zeichen, "original")?.takeUnless { it.isEmpty() } ?: dateiname
    }

    /** Die Formen einer markierten Fassung laut Beidatei, sonst keine. */
    @JvmStatic
    fun formen(dateiname: String): List<Markierung.Form> {
        // Without a readable side file, a marked version yields no shapes, the same as an unmarked
        // file.
        if (!istMarkiert(dateiname)) return emptyList()
        val zeichen = notiz(dateiname) ?: return emptyList()
        return Markierung.ausJSON(text(zeichen, "formen"))
    }

    /**
     * Brennt eine markierte Fassung aus dem Original und den Formen und legt
     * die Beidatei daneben.
     */
    @JvmStatic
    @Throws(Fehler.bildNichtLesbar::class, Fehler.schreibenFehlgeschlagen::class, IOException::class)
    fun speichern(originalDatei: String, formen: List<Markierung.Form>): Ablage {
        // The original is loaded scaled so that its longest edge is at most `MAX_KANTE`, and the
        // shapes are burned in at that size.
        val bild = Fotovorschau.verkleinert(originalDatei, MAX_KANTE)
            ?: throw Fehler.bildNichtLesbar
        // The loaded bitmap is freed even when drawing throws.
        val markiert = try {
            zeichnen(bild, formen)
        } finally {
            bild.recycle()
        }

        // For example, "foto.jpg" becomes "foto--markiert.jpg". Because the caller passes the
        // original, re-marking never stacks the suffix. The output is always ".jpg", whatever the
        // original's extension.
        val dateiname = ohneEndung(originalDatei) + ANHANG + ".jpg"
        FeldDatenbank.ordnerAnlegen(FeldDatenbank.medienOrdner)
        try {
            // `schreibenFehlgeschlagen` thrown here is not an `IOException`, so it passes through
            // unchanged. Only real I/O errors are wrapped below.
            FileOutputStream(FeldDatenbank.medienDatei(dateiname)).use { ziel ->
                if (!markiert.compress(Bitmap.CompressFormat.JPEG, 90, ziel)) {
                    throw Fehler.schreibenFehlgeschlagen("JPEG liess sich nicht erzeugen")
                }
                ziel.flush()
            }
        } catch (e: IOException) {
            throw Fehler.schreibenFehlgeschlagen(e.message ?: e.javaClass.simpleName)
        } finally {
            // The drawn bitmap is freed whether or not writing succeeded.
            markiert.recycle()
        }

        // A failure to write the side file does not fail the save. The image stays, but without a
        // side file `original` and `formen` can no longer recover the source.
        val defekt = notizSchreiben(dateiname, originalDatei, formen)
        // Fehlt die Beidatei, wird der Grund zum Hinweis für den Aufrufer.
        return Ablage(dateiname, defekt?.let { Markierung.notizFehltHinweis(it) })
    }

    /** Zeichnet die Formen auf eine Kopie des Bildes. */
    private fun zeichnen(bild: Bitmap, formen: List<Markierung.Form>): Bitmap {
        val breite = bild.width
        val hoehe = bild.height
        // The source is drawn onto a new `ARGB_8888` bitmap, so `bild` stays unchanged and can be
        // recycled by the caller.
        val ziel = Bitmap.createBitmap(breite, hoehe, Bitmap.Config.ARGB_8888)
        val tafel = Canvas(ziel)
        tafel.drawBitmap(bild, 0f, 0f, null)

        // All shapes share one stroke width derived from this image's size, so marks look alike
        // regardless of resolution.
        val dicke = Markierung.strichstaerke(breite.toDouble(), hoehe.toDouble())
        val stift = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            strokeWidth = dicke.toFloat()
            strokeCap = Paint.Cap.ROUND
        }

        for (form in formen) {
            // Die Formen werden auf die Pixelmasse dieses Bildes umgerechnet.
            stift.color = farbeAusNetzfarbe(form.farbe)
            when (form.werkzeug) {
                Markierung.Werkzeug.kreis -> {
                    val oval = Markierung.ellipse(form, breite.toDouble(), hoehe.toDouble())
                    stift.style = Paint.Style.STROKE
                    tafel.drawOval(
                        RectF(
                            (oval.mitte.x - oval.halbachsen.x).toFloat(),
                            (oval.mitte.y - oval.halbachsen.y).toFloat(),
                            (oval.mitte.x + oval.halbachsen.x).toFloat(),
                            (oval.mitte.y + oval.halbachsen.y).toFloat(),
                        ),
                        stift,
                    )
                }
                Markierung.Werkzeug.pfeil -> {
                    val start = Markierung.absolut(form.x1, form.y1, breite.toDouble(), hoehe.toDouble())
                    val spitze = Markierung.pfeilkopf(
                        form, breite.toDouble(), hoehe.toDouble(), dicke,
                    )
                    stift.style = Paint.Style.STROKE
                    // The shaft ends at the tip point, and the filled triangle from the three head
                    // points covers its end.
                    tafel.drawLine(
                        start.x.toFloat(), start.y.toFloat(),
                        spitze[0].x.toFloat(), spitze[0].y.toFloat(), stift,
                    )
                    val kopf = Path().apply {
                        moveTo(spitze[0].x.toFloat(), spitze[0].y.toFloat())
                        lineTo(spitze[1].x.toFloat(), spitze[1].y.toFloat())
                        lineTo(spitze[2].x.toFloat(), spitze[2].y.toFloat())
                        close()
                    }
                    // The style is switched per shape because the same paint is reused for
                    // outlines and for fills.
                    stift.style = Paint.Style.FILL
                    tafel.drawPath(kopf, stift)
                }
            }
        }
        return ziel
    }

    /**
     * Löscht das Beiwerk einer markierten Fassung: das Original, wenn es eine
     * andere Datei ist, und die Beidatei.
     */
    @JvmStatic
    fun beiwerkEntfernen(dateiname: String) {
        if (!istMarkiert(dateiname)) return
        val original = original(dateiname)
        // The original is deleted only when it is a separate file, so a marked name recorded as
        // its own original is not deleted twice.
        if (original != dateiname) FeldDatenbank.medienDatei(original).delete()
        FeldDatenbank.medienDatei(notizname(dateiname)).delete()
    }

    /**
     * Löscht eine markierte Fassung samt Beidatei. Unmarkierte Dateien bleiben
     * unberührt.
     */
    @JvmStatic
    fun entfernen(markiert: String) {
        // This guard keeps an unmarked original from being deleted through this path.
        if (!istMarkiert(markiert)) return
        FeldDatenbank.medienDatei(markiert).delete()
        FeldDatenbank.medienDatei(notizname(markiert)).delete()
    }

    /** Der Dateiname, unter dem die Beidatei daneben liegt. */
    @JvmStatic
    fun notizname(dateiname: String): String = ohneEndung(dateiname) + ".json"

    /**
     * A missing, unreadable or malformed side file all yield null.
     */
    private fun notiz(markiert: String): JSONObject? {
        val datei = FeldDatenbank.medienDatei(notizname(markiert))
        return try {
            JSONObject(datei.readText())
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Schreibt die Beidatei neben die markierte Fassung.
     * @return null bei Erfolg, sonst der Grund, weshalb sie fehlt.
     */
    private fun notizSchreiben(
        markiert: String,
        original: String,
        formen: List<Markierung.Form>,
    ): String? {
        val zeichen = JSONObject()
        try {
            zeichen.put("original", original)
            // If the shapes cannot be serialized, an empty array "[]" is stored.
            zeichen.put("formen", Markierung.alsJSON(formen) ?: "[]")
        } catch (e: JSONException) {
            return "Die Formen liessen sich nicht in Text fassen."
        }
        return try {
            FeldDatenbank.medienDatei(notizname(markiert)).writeText(zeichen.toString())
            null
        } catch (e: Exception) {
            Log.w(TAG, "Beidatei zu $markiert nicht schreibbar: ${e.javaClass.simpleName}")
            e.message ?: e.javaClass.simpleName
        }
    }

    /**
     * Values of any other JSON type count as absent.
     */
    private fun text(notiz: JSONObject, schluessel: String): String? =
        notiz.opt(schluessel) as? String

    /**
     * The text after the last dot is removed, so "a.b.jpg" becomes "a.b". A name without a dot is
     * returned whole.
     */
    private fun ohneEndung(name: String): String = name.substringBeforeLast('.', name)

    sealed class Fehler(meldung: String) : Exception(meldung) {
        data object bildNichtLesbar : Fehler("Das Foto liess sich nicht öffnen.")
        data class schreibenFehlgeschlagen(val grund: String) :
            Fehler("Die Markierung liess sich nicht speichern: $grund")
    }

    /** Namensanhang einer markierten Fassung. */
    const val ANHANG = "--markiert"

    /** Längste Kante der markierten Fassung in Pixeln. */
    const val MAX_KANTE = 1600

    private const val TAG = "Feldmodul/markierung"
}
