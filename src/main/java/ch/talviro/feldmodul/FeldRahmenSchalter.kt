package ch.talviro.feldmodul

import android.content.Context
import android.content.SharedPreferences

/**
 * Gemerkter Schalter, ob der Feld-Rahmen gezeigt wird; standardmäßig aus.
 */
object FeldRahmenSchalter {

    private const val SCHLUESSEL = "feldmodul.feldRahmen"

    private val speicher: SharedPreferences
        get() = FeldUmgebung.context.getSharedPreferences("ch.talviro.feldmodul.einstellungen", Context.MODE_PRIVATE)

    /** Ob der Feld-Rahmen gezeigt wird; standardmäßig aus. */
    @JvmStatic
    var an: Boolean
        get() = speicher.getBoolean(SCHLUESSEL, false)
        set(wert) {
            // apply writes asynchronously; a read right afterwards already sees the new value in
            // memory.
            speicher.edit().putBoolean(SCHLUESSEL, wert).apply()
        }

    /** Entfernt die gemerkte Stellung. */
    @JvmStatic
    fun zuruecksetzen() = speicher.edit().remove(SCHLUESSEL).apply()
}
