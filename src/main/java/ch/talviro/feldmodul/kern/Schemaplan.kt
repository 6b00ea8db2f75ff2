package ch.talviro.feldmodul.kern

import kotlin.jvm.JvmStatic

/**
 * Welche Schemastufen dem Gerät noch zu reichen sind (Logik ohne
 * Android-Import).
 */
object Schemaplan {

    /** Der Schemastand, den das Gerät erreichen soll. */
    const val ZIELSTAND = 8

    /**
     * Die Stufen nach [ab] bis einschliesslich [bis]; leer, wenn [ab]
     * schon so weit ist.
     */
    @JvmStatic
    @JvmOverloads
    fun offeneStufen(ab: Int, bis: Int = ZIELSTAND): List<Int> =
        if (ab >= bis) emptyList() else (ab + 1..bis).toList()

    /** Ist die Schemaleiter noch nicht durch? */
    @JvmStatic
    @JvmOverloads
    fun istOffen(stand: Int, bis: Int = ZIELSTAND): Boolean = stand < bis
}
