package ch.talviro.feldmodul

import android.content.Context
import android.content.SharedPreferences

/**
 * Die eine Schalterlesung für die native Aufnahme.
 */
object AufnahmeSchalter {
    private const val SCHLUESSEL = "feldmodul.aufnahmeNativ"
    private const val UMSTELLUNG_SCHLUESSEL = "feldmodul.aufnahmeNativ.standardB102"

    private val speicher: SharedPreferences
        get() = FeldUmgebung.context.getSharedPreferences(
            "ch.talviro.feldmodul.einstellungen", Context.MODE_PRIVATE
        )

    /**
     * Schalter ein.
     *
     * Vorgabe ist ein; ein früher gespeicherter Wert wird einmal verworfen,
     * damit die Vorgabe gilt.
     */
    @JvmStatic
    var an: Boolean
        get() {
            // This runs on every read. Only the first read ever removes the stored value, after
            // which the default of true applies until set again.
            standardZiehenFallsNoetig()
            return speicher.getBoolean(SCHLUESSEL, true)
        }
        set(wert) { speicher.edit().putBoolean(SCHLUESSEL, wert).apply() }

    /** Entfernt den gespeicherten Wert einmalig und vermerkt die Umstellung. */
    private fun standardZiehenFallsNoetig() {
        // The marker is stored together with the removal in a single edit, so the removal happens
        // only once.
        if (speicher.getBoolean(UMSTELLUNG_SCHLUESSEL, false)) return
        speicher.edit()
            .remove(SCHLUESSEL)
            .putBoolean(UMSTELLUNG_SCHLUESSEL, true)
            .apply()
    }

    @JvmStatic
    fun zuruecksetzen() { speicher.edit().remove(SCHLUESSEL).apply() }
}
