/*
 * Shows a photo fitted whole into the screen and lets the user draw circle or arrow marks over it,
 * then reports the marks, or null on cancel, through the fertig callback. FeldMarkierungsAnsicht
 * owns all state: the bitmap read off the main thread, the committed list, the draft being
 * dragged, and the chosen tool and colour. Flaeche turns a one-finger drag into beiZug calls and a
 * final beiAblegen. The main composable converts these into a Markierung.Form whose coordinates
 * are fractions of the photo rectangle from bildfeld. zeichnen maps those fractions back to pixels
 * in that same rectangle, so touches and drawing share one coordinate space.
 */
package ch.talviro.feldmodul

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.toSize

import ch.talviro.feldmodul.kern.Markierung

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import kotlin.math.min
import kotlin.math.roundToInt

/// Markieren im Feld - über dem Foto wird mit Kreis oder Pfeil gezeichnet;
/// das Foto wird immer ganz gezeigt.
@Composable
fun FeldMarkierungsAnsicht(
    originalDatei: String,
    vorhandene: List<Markierung.Form>,
    fertig: (List<Markierung.Form>?) -> Unit,
) {
    // Keyed on originalDatei, so opening a different file drops the old bitmap, load flag, marks
    // and draft; the effect below, keyed the same way, then loads the new photo.
    var bild by remember(originalDatei) { mutableStateOf<ImageBitmap?>(null) }
    var geladen by remember(originalDatei) { mutableStateOf(false) }
    // Seeded from vorhandene only when the list is created for a file, so later changes to
    // vorhandene for the same file are not picked up. Because it is a snapshot state list, adding
    // or removing entries redraws the canvas and updates the undo button.
    val liste = remember(originalDatei) {
        mutableStateListOf<Markierung.Form>().apply { addAll(vorhandene) }
    }
    // The shape being dragged right now; it stays out of liste until the finger lifts, and
    // zeichnen draws it separately.
    var form by remember(originalDatei) { mutableStateOf<Markierung.Form?>(null) }
    // Tool and colour are not keyed on the file, so the user's choice carries over from one photo
    // to the next; the colour starts at the first entry of Markierung.FARBEN.
    var werkzeug by remember { mutableStateOf(Markierung.Werkzeug.kreis) }
    var farbe by remember { mutableStateOf(Markierung.FARBEN[0]) }

    // Reads the file on the IO dispatcher; if geholt yields null, bild stays null while geladen
    // still turns true, which switches Flaeche from the loading text to the error text.
    LaunchedEffect(originalDatei) {
        bild = withContext(Dispatchers.IO) { geholt(originalDatei) }?.asImageBitmap()
        geladen = true
    }

    Column(
        modifier = Modifier.fillMaxSize().background(Color.Black),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Undo is offered only when at least one mark is committed; Fertig becomes available once
        // loading has finished, whether or not the photo opened. Fertig hands over a copy of the
        // list, not the live state list.
        Kopfzeile(
            zurueckMoeglich = liste.isNotEmpty(),
            fertigMoeglich = geladen,
            onAbbrechen = { fertig(null) },
            onZuruecknehmen = {
                if (liste.isNotEmpty()) liste.removeAt(liste.lastIndex)
            },
            onFertig = { fertig(liste.toList()) },
        )

        HorizontalDivider(color = trennlinie)

        // beiZug rebuilds the draft on every move from the fixed start point and the current
        // finger position, each converted to a fraction of the photo rectangle; beiAblegen then
        // commits or drops it.
        Flaeche(
            bild = bild,
            geladen = geladen,
            formen = liste,
            entwurf = form,
            beiZug = { start, ort, feld ->
                form = Markierung.Form(
                    werkzeug = werkzeug,
                    farbe = farbe,
                    x1 = relativX(start, feld),
                    y1 = relativY(start, feld),
                    x2 = relativX(ort, feld),
                    y2 = relativY(ort, feld),
                )
            },
            beiAblegen = {
                form?.let { aktuell ->
                    // Ein einzelner Tupfer ist noch kein Kreis, sondern ein
                    // Versehen - das verwirft die App stillschweigend.
                    if (Markierung.gezogen(aktuell)) liste.add(aktuell)
                }
                form = null
            },
            modifier = Modifier.weight(1f),
        )

        HorizontalDivider(color = trennlinie)

        // Changing tool or colour affects only strokes started afterwards, since committed forms
        // carry their own werkzeug and farbe.
        Werkzeugleiste(
            werkzeug = werkzeug,
            farbe = farbe,
            onWerkzeug = { werkzeug = it },
            onFarbe = { farbe = it },
        )
    }
}

@Composable
private fun Kopfzeile(
    zurueckMoeglich: Boolean,
    fertigMoeglich: Boolean,
    onAbbrechen: () -> Unit,
    onZuruecknehmen: () -> Unit,
    onFertig: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(leistenGrund)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            "Abbrechen",
            color = Color.White.copy(alpha = 0.8f),
            style = Hausschrift.haus(17f),
            modifier = Modifier
                .height(56.dp)
                .clickable(onClick = onAbbrechen)
                .padding(vertical = 17.dp),
        )
        // Flexible spacer that pushes the undo button and Fertig to the right edge.
        Box(Modifier.weight(1f))

        // Icon-only button: clearAndSetSemantics replaces the icon's semantics with a spoken
        // label, and the dimmed alpha matches the disabled click state.
        Box(
            modifier = Modifier
                .size(56.dp)
                .alpha(if (zurueckMoeglich) 1f else 0.35f)
                .clickable(enabled = zurueckMoeglich, onClick = onZuruecknehmen)
                .clearAndSetSemantics { contentDescription = "Letzte Markierung zurücknehmen" },
            contentAlignment = Alignment.Center,
        ) {
            Feldsymbol(Symbolart.rueckgaengig, groesse = 22.dp, farbe = Color.White)
        }

        Text(
            "Fertig",
            color = akzent,
            style = Hausschrift.haus(17f, FontWeight.SemiBold),
            modifier = Modifier
                .height(56.dp)
                .alpha(if (fertigMoeglich) 1f else 0.35f)
                .clickable(enabled = fertigMoeglich, onClick = onFertig)
                .padding(horizontal = 4.dp, vertical = 17.dp),
        )
    }
}

@Composable
private fun Flaeche(
    bild: ImageBitmap?,
    geladen: Boolean,
    formen: List<Markierung.Form>,
    entwurf: Markierung.Form?,
    beiZug: (start: Offset, ort: Offset, feld: Rect) -> Unit,
    beiAblegen: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The Text is placed before the Canvas in the Box, so the Canvas is drawn over it; with no
    // bitmap the Canvas draws no photo and the message shows through.
    Box(modifier.fillMaxWidth().background(Color.Black), contentAlignment = Alignment.Center) {
        if (bild == null) {
            // Solange kein Foto da ist, steht eine Meldung über der leeren Leinwand.
            Text(
                if (geladen) "Das Foto liess sich nicht öffnen." else "Das Foto lädt …",
                color = Color.White.copy(alpha = 0.6f),
                style = Hausschrift.haus(15f),
            )
        }

        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(bild) {
                    awaitEachGesture {
                        // requireUnconsumed = false lets a stroke begin even when another handler
                        // has already consumed the down event.
                        val finger = awaitFirstDown(requireUnconsumed = false)
                        val start = finger.position
                        // The rectangle is recomputed per gesture from the current canvas size
                        // with the same function the draw block uses, so touches and the drawn
                        // photo line up.
                        val feld = bildfeld(bild, size.toSize())
                        // Rechnen nur mit Koordinaten, die auf dem Foto liegen:
                        // fällt ein Finger irgendwo anders auf, geht nichts
                        // hinter dem Bild verloren. Ohne Foto wird nicht gezeichnet.
                        if (bild == null || start !in feld) return@awaitEachGesture

                        var ort = start
                        // Creates the draft at once with start and end at the touch point, so the
                        // mark appears before any movement.
                        beiZug(start, ort, feld)
                        // The loop runs until no pointer at all is pressed, so with several
                        // fingers down the stroke ends only when the last one lifts.
                        do {
                            val ereignis = awaitPointerEvent(PointerEventPass.Main)
                            // Only the finger that started the stroke moves the shape, so further
                            // fingers do not pull it elsewhere.
                            ereignis.changes
                                .firstOrNull { it.id == finger.id }
                                ?.let { aenderung ->
                                    if (aenderung.pressed) {
                                        // ort stays in canvas pixels and may leave the photo
                                        // rectangle; relativX and relativY pass the resulting
                                        // fraction through Markierung.begrenzt.
                                        ort = aenderung.position
                                        beiZug(start, ort, feld)
                                        // Consuming the move tells other pointer handlers, such as
                                        // a scrolling parent, that this drag is already handled.
                                        aenderung.consume()
                                    }
                                }
                        } while (ereignis.changes.any { it.pressed })

                        // Reached once for each gesture that started on the photo; the main
                        // composable decides there whether the draft is kept.
                        beiAblegen()
                    }
                },
        ) {
            // Same rectangle as in the gesture handler, so the photo is drawn exactly where
            // touches are measured.
            val feld = bildfeld(bild, size)
            bild?.let { bitmap ->
                drawImage(
                    image = bitmap,
                    dstOffset = IntOffset(feld.left.roundToInt(), feld.top.roundToInt()),
                    dstSize = IntSize(
                        (feld.right - feld.left).roundToInt(),
                        (feld.bottom - feld.top).roundToInt(),
                    ),
                )
            }
            // Shapes are drawn after the photo so they lie on top; without a bitmap bildfeld
            // yields the whole canvas.
            zeichnen(formen, entwurf, feld)
        }
    }
}

/// Das Rechteck, in das das ganze Foto mittig und mit seinen eigenen
/// Proportionen eingepasst wird.
internal fun bildfeld(bild: ImageBitmap?, flaeche: Size): Rect {
    // A missing or zero-sized bitmap falls back to the full area, which also avoids dividing by a
    // zero width or height below.
    if (bild == null || bild.width <= 0 || bild.height <= 0) {
        return Rect(Offset.Zero, flaeche)
    }
    // The smaller scale factor makes the photo fit in both directions. Example: area 1000×800 and
    // photo 4000×3000 give min(0.25, 0.2667) = 0.25, so the photo is shown at 1000×750.
    val skala = min(flaeche.width / bild.width, flaeche.height / bild.height)
    val breite = bild.width * skala
    val hoehe = bild.height * skala
    // Leftover space is split evenly; in the example x = 0 and y = (800 − 750) / 2 = 25, giving
    // the rectangle from (0, 25) to (1000, 775).
    val x = (flaeche.width - breite) / 2f
    val y = (flaeche.height - hoehe) / 2f
    return Rect(Offset(x, y), Size(breite, hoehe))
}

/**
 * Turns a canvas point into a fraction of the photo width: with feld from x 0 to 1000, a touch at
 * x 250 gives 0.25 before Markierung.begrenzt is applied.
 */
private fun relativX(punkt: Offset, feld: Rect): Double =
    Markierung.begrenzt(((punkt.x - feld.left) / (feld.right - feld.left)).toDouble())

/**
 * Same as relativX for the vertical axis, measured from the top of the photo rectangle.
 */
private fun relativY(punkt: Offset, feld: Rect): Double =
    Markierung.begrenzt(((punkt.y - feld.top) / (feld.bottom - feld.top)).toDouble())

private fun DrawScope.zeichnen(
    formen: List<Markierung.Form>,
    entwurf: Markierung.Form?,
    feld: Rect,
) {
    // An empty rectangle would pass zero sizes to the Markierung calculations, so nothing is
    // drawn.
    if (feld.width <= 0f || feld.height <= 0f) return
    val breite = feld.width.toDouble()
    val hoehe = feld.height.toDouble()
    // One stroke width for all marks, computed from the size of the photo rectangle rather than
    // the canvas.
    val staerke = Markierung.strichstaerke(breite, hoehe).toFloat()

    (formen + listOfNotNull(entwurf)).forEach { form ->
        val farbe = Color(farbeAusNetzfarbe(form.farbe))
        // The draft is appended after the committed forms, so the shape being dragged is painted
        // above them.
        when (form.werkzeug) {
            Markierung.Werkzeug.kreis -> {
                // The ellipse's centre and semi-axes are relative to the photo rectangle;
                // subtracting the semi-axes gives the bounding box corner, and doubling them gives
                // its size.
                val kreis = Markierung.ellipse(form, breite, hoehe)
                drawOval(
                    color = farbe,
                    topLeft = Offset(
                        feld.left + (kreis.mitte.x - kreis.halbachsen.x).toFloat(),
                        feld.top + (kreis.mitte.y - kreis.halbachsen.y).toFloat(),
                    ),
                    size = Size(
                        (kreis.halbachsen.x * 2.0).toFloat(),
                        (kreis.halbachsen.y * 2.0).toFloat(),
                    ),
                    style = Stroke(width = staerke),
                )
            }
            Markierung.Werkzeug.pfeil -> {
                // The shaft runs from the start point to flansche[0], and flansche[0] to
                // flansche[2] are the corners of the head; all are relative to the photo rectangle
                // and get shifted by feld.left and feld.top.
                val start = Markierung.absolut(form.x1, form.y1, breite, hoehe)
                val flansche = Markierung.pfeilkopf(form, breite, hoehe, staerke.toDouble())
                drawLine(
                    color = farbe,
                    start = Offset(feld.left + start.x.toFloat(), feld.top + start.y.toFloat()),
                    end = Offset(
                        feld.left + flansche[0].x.toFloat(),
                        feld.top + flansche[0].y.toFloat(),
                    ),
                    strokeWidth = staerke,
                    cap = StrokeCap.Round,
                )
                // The closed triangle is filled, since drawPath uses a fill style by default.
                val kopf = Path().apply {
                    moveTo(feld.left + flansche[0].x.toFloat(), feld.top + flansche[0].y.toFloat())
                    lineTo(feld.left + flansche[1].x.toFloat(), feld.top + flansche[1].y.toFloat())
                    lineTo(feld.left + flansche[2].x.toFloat(), feld.top + flansche[2].y.toFloat())
                    close()
                }
                drawPath(kopf, farbe)
            }
        }
    }
}

@Composable
private fun Werkzeugleiste(
    werkzeug: Markierung.Werkzeug,
    farbe: String,
    onWerkzeug: (Markierung.Werkzeug) -> Unit,
    onFarbe: (String) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(64.dp)
            .background(leistenGrund)
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each button is highlighted when it matches the current tool and only reports its tool
        // upward; the state lives in FeldMarkierungsAnsicht.
        WerkzeugKnopf(Symbolart.kreis, "Kreis", werkzeug == Markierung.Werkzeug.kreis) {
            onWerkzeug(Markierung.Werkzeug.kreis)
        }
        WerkzeugKnopf(Symbolart.pfeil, "Pfeil", werkzeug == Markierung.Werkzeug.pfeil) {
            onWerkzeug(Markierung.Werkzeug.pfeil)
        }

        Box(Modifier.weight(1f))

        // One swatch per entry in Markierung.FARBEN; the outer 44×56 dp box is the tap target,
        // larger than the 30 dp visible circle.
        Markierung.FARBEN.forEach { netzfarbe ->
            val gewaehlt = farbe == netzfarbe
            Box(
                modifier = Modifier
                    .size(width = 44.dp, height = 56.dp)
                    .clickable { onFarbe(netzfarbe) }
                    .clearAndSetSemantics { contentDescription = "Farbe $netzfarbe" },
                contentAlignment = Alignment.Center,
            ) {
                Box(
                    modifier = Modifier
                        .size(30.dp)
                        .clip(CircleShape)
                        .background(Color(farbeAusNetzfarbe(netzfarbe)))
                        .drawBehind {
                            // The ring is 3 dp wide for the chosen colour and 1 dp otherwise,
                            // converted to pixels. Because a stroke is centred on its path, the
                            // radius is reduced by the full width: at 30 dp and density 2, (60 −
                            // 6) / 2 = 27 px, and 27 + 3 = 30 px, exactly the circle's edge.
                            val rand = (if (gewaehlt) 3f else 1f) * density
                            drawCircle(
                                color = Color.White,
                                radius = (size.minDimension - rand) / 2f,
                                style = Stroke(width = rand),
                            )
                        },
                )
            }
        }
    }
}

@Composable
private fun WerkzeugKnopf(
    symbolart: Symbolart,
    beschriftung: String,
    gewaehlt: Boolean,
    onClick: () -> Unit,
) {
    // Selection shows as an accent background with a black icon, otherwise a dark grey tile with a
    // white icon; the label is exposed only through semantics.
    Box(
        modifier = Modifier
            .size(width = 56.dp, height = 48.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(if (gewaehlt) akzent else Color(0.18f, 0.18f, 0.18f))
            .clickable(onClick = onClick)
            .clearAndSetSemantics { contentDescription = beschriftung },
        contentAlignment = Alignment.Center,
    ) {
        Feldsymbol(symbolart, groesse = 24.dp, farbe = if (gewaehlt) Color.Black else Color.White)
    }
}
