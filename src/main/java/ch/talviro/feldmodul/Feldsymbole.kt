/*
 * Draws a fixed set of single-colour icons with Jetpack Compose, each chosen by a Symbolart value
 * and built from paths, circles and arcs laid out on a 24-unit grid. Feldsymbol scales the canvas
 * once so that grid units fill the requested size, hands off to one private DrawScope extension
 * per glyph, and then undoes the scaling. Each glyph builds its shapes from the helpers
 * rundesRechteck and ellipse or from inline paths. It paints them through strich for outlines,
 * fuellen for solid areas, or direct drawCircle and drawArc calls. Because this happens inside the
 * scaling, coordinates and stroke widths are all in grid units.
 */
package ch.talviro.feldmodul

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.sin

/**
 * Zeichnet die Glyphe einer [Symbolart] als Composable.
 *
 * Die Geometrie ist in einem 24er-Raster angegeben und wird auf
 * Breite / 24 skaliert; die Farbe ist standardmässig weiss.
 */
@Composable
fun Feldsymbol(
    art: Symbolart,
    groesse: Dp = 30.dp,
    farbe: Color = Color.White,
    modifier: Modifier = Modifier
) {
    Canvas(
        modifier = modifier
            .size(groesse)
            .semantics { }
    ) {
        // Only the width is read, so the grid assumes a square canvas. For example, a canvas 72 px
        // wide gives a factor of 3: grid point 12,12 lands at 36,36, and a 2-unit stroke becomes 6
        // px wide.
        val skalierung = size.width / 24f
        // The pivot is the top-left corner, so the grid origin stays at the canvas origin. Scaling
        // around the centre would shift every glyph.
        val zentrum = Offset.Zero

        // Auf das 24er-Raster skalieren, danach Zustand wiederherstellen.
        val drawContext = this@Canvas.drawContext
        val vorherigeGroesse = drawContext.size
        // The canvas state is saved before scaling. The finally block restores both the canvas
        // matrix and the recorded size, so the scale cannot leak into later drawing in this scope,
        // even if a glyph throws.
        drawContext.canvas.save()
        try {
            drawContext.transform.scale(skalierung, skalierung, zentrum)

            // Each Symbolart value maps to exactly one glyph function. A new value needs its own
            // branch here before it can be drawn.
            when (art) {
                Symbolart.mikrofon -> mikrofon(farbe)
                Symbolart.pause -> pause(farbe)
                Symbolart.weiter -> weiter(farbe)
                Symbolart.foto -> foto(farbe)
                Symbolart.haken -> haken(farbe)
                Symbolart.scanner -> scanner(farbe)
                Symbolart.bibliothek -> bibliothek(farbe)
                Symbolart.winkel -> winkel(farbe)
                Symbolart.zurueck -> zurueck(farbe)
                Symbolart.plus -> plus(farbe)
                Symbolart.personen -> personen(farbe)
                Symbolart.buero -> buero(farbe)
                Symbolart.abmelden -> abmelden(farbe)
                Symbolart.kreis -> kreis(farbe)
                Symbolart.personPlus -> personPlus(farbe)
                Symbolart.neuAnmelden -> neuAnmelden(farbe)
                Symbolart.pfeil -> pfeil(farbe)
                Symbolart.rueckgaengig -> rueckgaengig(farbe)
                Symbolart.ablage -> ablage(farbe)
                Symbolart.dokument -> dokument(farbe)
            }
        } finally {
            drawContext.canvas.restore()
            drawContext.size = vorherigeGroesse
        }
    }
}

// Linienbreite in Rastereinheiten; sie skaliert mit der Symbolgrösse.
private fun DrawScope.strich(pfad: Path, farbe: Color, breite: Float = 2f) =
    drawPath(
        path = pfad,
        color = farbe,
        style = Stroke(width = breite, cap = StrokeCap.Round, join = StrokeJoin.Round)
    )

/**
 * Uses the default fill style, so open subpaths are filled as if they were closed.
 */
private fun DrawScope.fuellen(pfad: Path, farbe: Color) =
    drawPath(path = pfad, color = farbe)

// -- Primitiven --------------------------------------------------------

private fun rundesRechteck(x: Float, y: Float, breite: Float, hoehe: Float, radius: Float): Path =
    Path().apply {
        // Rect takes left, top, right and bottom, so width and height are turned into edges. For
        // example, 6, 4, 4, 16 becomes x 6..10 and y 4..20.
        addRoundRect(
            RoundRect(
                rect = Rect(x, y, x + breite, y + hoehe),
                cornerRadius = CornerRadius(radius)
            )
        )
    }

/**
 * Uses the same edge conversion as rundesRechteck. The lens in foto, with 8, 9, 8, 8, is a circle
 * of radius 4 centred at 12,13.
 */
private fun ellipse(x: Float, y: Float, breite: Float, hoehe: Float): Path =
    Path().apply { addOval(Rect(x, y, x + breite, y + hoehe)) }

// -- Glyphen -----------------------------------------------------------

private fun DrawScope.mikrofon(farbe: Color) {
    // The body spans x 9..15 and y 1..14. A corner radius of 3 on a 6-wide rectangle rounds both
    // short ends fully into a capsule.
    strich(rundesRechteck(9f, 1f, 6f, 13f, 3f), farbe)
    val boegen = Path().apply {
        moveTo(19f, 10f); lineTo(19f, 12f)
        // Unterer Halbkreis um 12,12 mit Radius 7, in 16 Schritten angenähert.
        val schritte = 16
        // The range is inclusive, so it yields 17 points. Because y grows downward on the canvas,
        // a positive sine gives the lower half. Tracing it: i=0 gives 19,12; i=8 gives 12,19,
        // where the stand starts; i=16 gives 5,12.
        for (i in 0..schritte) {
            val winkel = i / schritte.toDouble() * Math.PI
            val px = 12.0 + 7.0 * cos(winkel)
            val py = 12.0 + 7.0 * sin(winkel)
            lineTo(px.toFloat(), py.toFloat())
        }
        // Rises back to 5,10, mirroring the start at 19,10, so the bowl has equal arms.
        lineTo(5f, 10f)
    }
    strich(boegen, farbe)
    val standBein = Path().apply {
        moveTo(12f, 19f); lineTo(12f, 23f)
        moveTo(8f, 23f); lineTo(16f, 23f)
    }
    strich(standBein, farbe)
}

private fun DrawScope.pause(farbe: Color) {
    // The two bars cover x 6..10 and 14..18, which leaves a 4-unit gap centred on x=12.
    fuellen(rundesRechteck(6f, 4f, 4f, 16f, 1f), farbe)
    fuellen(rundesRechteck(14f, 4f, 4f, 16f, 1f), farbe)
}

private fun DrawScope.weiter(farbe: Color) {
    // A filled triangle whose tip at 19,12 points right.
    val dreieck = Path().apply { moveTo(8f, 5f); lineTo(8f, 19f); lineTo(19f, 12f); close() }
    fuellen(dreieck, farbe)
}

private fun DrawScope.winkel(farbe: Color) {
    val pfad = Path().apply { moveTo(9f, 5f); lineTo(16f, 12f); lineTo(9f, 19f) }
    strich(pfad, farbe, breite = 2.5f)
}

private fun DrawScope.plus(farbe: Color) {
    // A ring of radius 10 with a 2-unit stroke reaches 11 units from the centre, so it spans 1..23
    // and stays inside the grid.
    drawCircle(farbe, 10f, Offset(12f, 12f), style = Stroke(width = 2f))
    val plus = Path().apply {
        moveTo(12f, 7f); lineTo(12f, 17f)
        moveTo(7f, 12f); lineTo(17f, 12f)
    }
    strich(plus, farbe, breite = 2.5f)
}

private fun DrawScope.personPlus(farbe: Color) {
    // The head and the filled shoulders take the left part of the grid. The plus at 166-167 is
    // centred at 19,9 with arms 4 units long.
    drawCircle(farbe, 3.6f, Offset(8f, 8.5f))
    val schulter = Path().apply {
        moveTo(1f, 20f); lineTo(15f, 20f); lineTo(15f, 18f)
        cubicTo(15f, 14.5f, 12f, 13f, 8f, 13f)
        cubicTo(4f, 13f, 1f, 14.5f, 1f, 18f)
        close()
    }
    fuellen(schulter, farbe)
    val plus = Path().apply {
        moveTo(19f, 5f); lineTo(19f, 13f)
        moveTo(15f, 9f); lineTo(23f, 9f)
    }
    strich(plus, farbe, breite = 2.5f)
}

private fun DrawScope.kreis(farbe: Color) {
    drawCircle(farbe, 9f, Offset(12f, 12f), style = Stroke(width = 2.2f))
}

// Diagonaler Pfeil nach rechts oben.
private fun DrawScope.pfeil(farbe: Color) {
    // The shaft ends at 16.5,7.5, which lies inside the filled head: the hypotenuse y = x − 6 is
    // at 10.5 there. So the round cap is hidden under the tip.
    strich(Path().apply { moveTo(5f, 19f); lineTo(16.5f, 7.5f) }, farbe, breite = 2.4f)
    val spitze = Path().apply {
        moveTo(19f, 5f); lineTo(19f, 13f); lineTo(11f, 5f); close()
    }
    fuellen(spitze, farbe)
}

// Geschwungener Rückwärts-Pfeil.
private fun DrawScope.rueckgaengig(farbe: Color) {
    val schwung = Path().apply {
        moveTo(4f, 10f)
        cubicTo(9f, 4f, 19f, 5f, 20f, 12f)
        cubicTo(20.6f, 16f, 18f, 19f, 14f, 20f)
    }
    strich(schwung, farbe, breite = 2.2f)
    // The arrowhead sits at the left end of the curve, near its start at 4,10.
    val spitze = Path().apply { moveTo(3f, 15f); lineTo(3f, 6f); lineTo(10.5f, 11f); close() }
    fuellen(spitze, farbe)
}

private fun DrawScope.personen(farbe: Color) {
    // The rear figure is drawn first so that the front figure painted later covers it where they
    // overlap. Swapping the order would bring the rear person to the front.
    drawCircle(farbe, 3f, Offset(15.5f, 8f))
    val hinten = Path().apply {
        moveTo(11f, 19f); lineTo(21f, 19f); lineTo(21f, 17f)
        cubicTo(21f, 13.5f, 18.5f, 12f, 15.5f, 12f)
        cubicTo(14.6f, 12f, 13.8f, 12.1f, 13f, 12.4f)
        close()
    }
    fuellen(hinten, farbe)
    drawCircle(farbe, 3.6f, Offset(9f, 9f))
    val vorne = Path().apply {
        moveTo(2f, 20.5f); lineTo(16f, 20.5f); lineTo(16f, 18.5f)
        cubicTo(16f, 15f, 13f, 13.5f, 9f, 13.5f)
        cubicTo(5f, 13.5f, 2f, 15f, 2f, 18.5f)
        close()
    }
    fuellen(vorne, farbe)
}

private fun DrawScope.buero(farbe: Color) {
    // A screen outline spanning x 3..21 and y 4..16. The base line below it is wider, from 1.5 to
    // 22.5.
    strich(rundesRechteck(3f, 4f, 18f, 12f, 2f), farbe)
    val boden = Path().apply { moveTo(1.5f, 19f); lineTo(22.5f, 19f) }
    strich(boden, farbe, breite = 2.5f)
    val ablage = Path().apply {
        moveTo(12f, 7f); lineTo(12f, 12.5f)
        moveTo(9f, 10f); lineTo(12f, 13f); lineTo(15f, 10f)
    }
    strich(ablage, farbe)
}

private fun DrawScope.abmelden(farbe: Color) {
    // The outline is open on the right, and the arrow at 231-232 leaves through that opening.
    val tuer = Path().apply { moveTo(14f, 3f); lineTo(6f, 3f); lineTo(6f, 21f); lineTo(14f, 21f) }
    strich(tuer, farbe, breite = 2.2f)
    val pfeil = Path().apply {
        moveTo(11f, 12f); lineTo(21f, 12f)
        moveTo(17.5f, 8.5f); lineTo(21f, 12f); lineTo(17.5f, 15.5f)
    }
    strich(pfeil, farbe, breite = 2.2f)
}

// Drehbogen + Profil + Haken.
private fun DrawScope.neuAnmelden(farbe: Color) {
    // Compose measures angles clockwise from three o'clock, so this arc runs from 40° to 340° and
    // leaves 60° open on the right. It is centred at 11,11 with radius 8.5, and the check mark
    // sits at the lower right.
    drawArc(
        color = farbe,
        startAngle = 40f,
        sweepAngle = 300f,
        useCenter = false,
        topLeft = Offset(2.5f, 2.5f),
        size = Size(17f, 17f),
        style = Stroke(width = 2f, cap = StrokeCap.Round)
    )
    drawCircle(farbe, 2.6f, Offset(11f, 9f))
    strich(Path().apply { moveTo(6f, 17.5f); cubicTo(6f, 14f, 8.5f, 12.8f, 11f, 12.8f); cubicTo(13.5f, 12.8f, 16f, 14f, 16f, 17.5f) }, farbe, breite = 2f)
    strich(Path().apply { moveTo(15.5f, 18.5f); lineTo(17.8f, 21f); lineTo(22f, 15.5f) }, farbe, breite = 2.4f)
}

private fun DrawScope.foto(farbe: Color) {
    strich(rundesRechteck(1f, 6f, 22f, 15f, 3f), farbe)
    val aufsatz = Path().apply {
        moveTo(7f, 6f); lineTo(9f, 3f); lineTo(15f, 3f); lineTo(17f, 6f)
    }
    strich(aufsatz, farbe)
    strich(ellipse(8f, 9f, 8f, 8f), farbe)
}

private fun DrawScope.haken(farbe: Color) {
    // A short leg down to 9,17, then a long leg up to 20,6.
    val pfad = Path().apply { moveTo(4f, 12f); lineTo(9f, 17f); lineTo(20f, 6f) }
    strich(pfad, farbe, breite = 2.5f)
}

private fun DrawScope.scanner(farbe: Color) {
    strich(rundesRechteck(2f, 3f, 20f, 18f, 2f), farbe)
    strich(Path().apply { moveTo(2f, 12f); lineTo(22f, 12f) }, farbe)
    val seiten = Path().apply {
        moveTo(8f, 21f); lineTo(8f, 3f)
        moveTo(16f, 21f); lineTo(16f, 3f)
    }
    // The two side lines take 30% of the given alpha, so a translucent farbe stays proportionally
    // fainter.
    strich(seiten, farbe.copy(alpha = farbe.alpha * 0.3f))
}

private fun DrawScope.zurueck(farbe: Color) {
    val pfad = Path().apply { moveTo(15f, 5f); lineTo(8f, 12f); lineTo(15f, 19f) }
    strich(pfad, farbe, breite = 2.5f)
}

private fun DrawScope.dokument(farbe: Color) {
    // Blatt mit umgeknickter Ecke und Textzeilen.
    val blatt = Path().apply {
        moveTo(6f, 3f); lineTo(14f, 3f); lineTo(19f, 8f); lineTo(19f, 21f); lineTo(6f, 21f); close()
    }
    strich(blatt, farbe, breite = 2f)
    // Draws the folded corner over the diagonal edge from 14,3 to 19,8 of the outline.
    strich(Path().apply { moveTo(14f, 3f); lineTo(14f, 8f); lineTo(19f, 8f) }, farbe, breite = 2f)
    val zeilen = Path().apply {
        moveTo(9f, 12f); lineTo(16f, 12f)
        moveTo(9f, 15f); lineTo(16f, 15f)
        moveTo(9f, 18f); lineTo(13.5f, 18f)
    }
    // The text lines are thinner and at 55% of the given alpha, with a shorter last line.
    strich(zeilen, farbe.copy(alpha = farbe.alpha * 0.55f), breite = 1.6f)
}

// Flache Mulde mit Blatt darüber.
private fun DrawScope.ablage(farbe: Color) {
    // The tray is an open path, so its top stays open above y=13.
    strich(Path().apply { moveTo(3f, 13f); lineTo(6f, 20f); lineTo(18f, 20f); lineTo(21f, 13f) }, farbe, breite = 2.2f)
    strich(rundesRechteck(7f, 4f, 10f, 7f, 1.5f), farbe, breite = 2f)
    strich(Path().apply { moveTo(9.5f, 6.8f); lineTo(14.5f, 6.8f); moveTo(9.5f, 8.8f); lineTo(13f, 8.8f) },
        farbe.copy(alpha = farbe.alpha * 0.55f), breite = 1.4f)
}

// Rahmen + Kreis + Linienzug.
private fun DrawScope.bibliothek(farbe: Color) {
    strich(rundesRechteck(3f, 3f, 18f, 18f, 2f), farbe)
    strich(ellipse(7f, 7f, 3f, 3f), farbe)
    // A line from the frame's right edge at 21,15, over 16,10, down to its bottom edge at 6,21.
    strich(Path().apply { moveTo(21f, 15f); lineTo(16f, 10f); lineTo(6f, 21f) }, farbe)
}
