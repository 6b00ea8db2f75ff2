package ch.talviro.feldmodul

import android.graphics.Bitmap

/**
 * Loads the original file scaled to width 1600; null when no image results.
 */
internal suspend fun geholt(originalDatei: String): Bitmap? =
    Fotovorschau.verkleinert(originalDatei, breite = 1600)
