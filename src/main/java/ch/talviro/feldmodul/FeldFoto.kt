package ch.talviro.feldmodul

import ch.talviro.feldmodul.kern.Fotostand

/**
 * Ein Foto des Feldes mit seinem Dateinamen und seiner Kachel im [Fotostand].
 */
data class FeldFoto(
	val id: Long,
	val dateiname: String?,
	val kachel: Fotostand.Kachel,
)
