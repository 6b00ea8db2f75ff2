package ch.talviro.feldmodul

import ch.talviro.feldmodul.kern.Markierung

/**
 * Die Netzfarbe "#rgb" oder "#rrggbb" als deckende ARGB-Zahl. Was sich nicht
 * lesen lässt, nimmt wie beim Einlesen der Formen die erste Farbe der Palette.
 */
fun farbeAusNetzfarbe(netzfarbe: String): Int {
    val ziffern = netzfarbe.removePrefix("#")
    // "#e11" steht für "#ee1111".
    val voll = if (ziffern.length == 3) ziffern.map { "$it$it" }.joinToString("") else ziffern
    // A wrong length or a non-hex digit falls back to the first palette colour.
    val wert = voll.takeIf { it.length == 6 }?.toIntOrNull(16)
        ?: return farbeAusNetzfarbe(Markierung.FARBEN[0])
    // Forces the alpha to opaque: "#e11" gives 0xFFEE1111.
    return wert or 0xFF000000.toInt()
}
