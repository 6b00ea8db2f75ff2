/*
 * Turns one press-and-drag on the shown image into callbacks. Each update reports the fixed press
 * point, the current point and the image area, and beiAblegen runs when the drag ends.
 */
package ch.talviro.feldmodul

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/**
 * Faengt das Ziehen auf dem Bild ab. Die Positionen bleiben im Ansichts-Koordinatenraum.
 */
private suspend fun AwaitPointerEventScope.flaecheEingabe(
    bild: ImageBitmap,
    beiZug: (Offset, Offset, Rect) -> Unit,
    beiAblegen: () -> Unit
) {
    val bildfeld = bildfeld(bild, Size(size.width.toFloat(), size.height.toFloat()))
    // An empty image area, for example from a zero-size layout, ends the handler before any touch
    // is awaited.
    if (bildfeld.width <= 0f || bildfeld.height <= 0f) return
    val start = awaitFirstDown(requireUnconsumed = false)
    // The press point is passed as both points, so callers see the press before any movement.
    beiZug(start.position, start.position, bildfeld)
    drag(start.id) { veraendert ->
        beiZug(start.position, veraendert.position, bildfeld)
        veraendert.consume()
    }
    // This runs once drag returns, whether the pointer was lifted or the drag was cancelled.
    beiAblegen()
}
