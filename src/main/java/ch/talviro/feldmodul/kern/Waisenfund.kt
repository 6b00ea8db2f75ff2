package ch.talviro.feldmodul.kern

/**
 * Dateien im persönlichen Speicher, die in keinem Posten mehr stehen, dürfen weg.
 */
object Waisenfund {

    /**
     * Jünger bleibt unangetastet.
     */
    const val MINDESTALTER = 24L * 60 * 60

    /**
     * geaendertAm is in seconds since the epoch, matching jetzt.
     */
    data class Datei(val name: String, val geaendertAm: Long)

    /**
     * Gibt die Namen zurück, die weg dürfen.
     *
     * [bekannt] sind die Namen aus den lokalen Posten.
     * [jetzt] in Sekunden seit der Epoche.
     */
    @JvmStatic
    @JvmOverloads
    fun ueberfluessig(
        dateien: List<Datei>,
        bekannt: Set<String>,
        jetzt: Long,
        mindestalter: Long = MINDESTALTER,
    ): List<String> = dateien
        .filter { it.name !in bekannt }
        .filter { jetzt - it.geaendertAm >= mindestalter }
        .map { it.name }
}
