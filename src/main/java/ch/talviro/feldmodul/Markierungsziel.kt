package ch.talviro.feldmodul

import ch.talviro.feldmodul.kern.Markierung

/**
 * Ein Foto, das markiert werden kann, zusammen mit seinen Formen.
 */
data class Markierungsziel(
    val id: Long,
    /** Der Name der aktuellen Datei. */
    val aktuelleDatei: String,
    /** Der lokale Name des unmarkierten Fotos. */
    val originalDatei: String,
    val formen: List<Markierung.Form>,
)
