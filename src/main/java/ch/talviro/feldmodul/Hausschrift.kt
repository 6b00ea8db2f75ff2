package ch.talviro.feldmodul

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Die Schrift der Feld-Ansichten: die Systemschrift, Grösse in sp.
 */
object Hausschrift {

    /** Fliesstext, Titel und Knöpfe. */
    @JvmStatic
    @JvmOverloads
    fun haus(size: Float, weight: FontWeight = FontWeight.Normal): TextStyle =
        TextStyle(fontSize = size.sp, fontWeight = weight)

    /** Die grosse Uhr der Aufnahme: leicht, mit gleich breiten Ziffern. */
    @JvmStatic
    fun uhr(size: Float): TextStyle =
        TextStyle(fontSize = size.sp, fontWeight = FontWeight.Light, fontFeatureSettings = "tnum")
}
