package ch.talviro.feldmodul

import androidx.compose.ui.graphics.Color

/**
 * Die Akzentfarbe der Feld-Ansichten und ihre Lesefarben auf dunklem Grund.
 */
object Hausfarben {

    /** Der Akzent: Knöpfe, Auswahl, Punkt «unterwegs». Schwarze Schrift darauf bleibt lesbar. */
    val orange = Color(1f, 0.58f, 0f)

    /** Fehlertext auf Schwarz: heller als der Akzent, damit er sich gut liest. */
    val orangeHinweis = Color(1f, 0.7f, 0.4f)

    /** Text auf dem weich getönten Akzentgrund. */
    val orangeHinweisWeich = Color(1f, 0.82f, 0.62f)
}
