package ch.talviro.feldmodul

import android.graphics.Bitmap

/**
 * Loads the original file scaled to a longest edge of 1600; null when no image results.
 */
internal suspend fun geholt(originalDatei: String): Bitmap? =
    Fotovorschau.verkleinert(originalDatei, kante = 1600)
