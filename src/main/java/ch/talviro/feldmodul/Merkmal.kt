package ch.talviro.feldmodul

import androidx.compose.ui.graphics.Color

/**
 * Ein Merkmal aus Text und Farbe.
 */
data class Merkmal(val text: String, val farbe: Color)
