package ch.talviro.feldmodul

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

/**
 * Die Ablage der Tokens: eine private Einstellungsdatei der App, je Dienst
 * und Konto ein Eintrag.
 *
 * Geschrieben wird synchron ([SharedPreferences.Editor.commit]), damit die
 * [Sitzung] gleich danach zuruecklesen kann. Jeder Fehler ergibt beim Lesen
 * null und bleibt beim Schreiben und Loeschen ohne Wirkung.
 */
object Schluesselbund {

    private const val TAG = "Feldmodul/Schluesselbund"
    private const val DATEI = "ch.talviro.feldmodul.schluesselbund"

    /** Lesen, Schreiben und Loeschen laufen nacheinander. */
    private val sperre = Any()

    /**
     * Fetched on every call from FeldUmgebung.context, so the context must be set before the first
     * access.
     */
    private fun ablage(): SharedPreferences =
        FeldUmgebung.context.getSharedPreferences(DATEI, Context.MODE_PRIVATE)

    /**
     * One entry per service and account, joined by a slash: ("sync", "7") becomes "sync/7".
     */
    private fun schluessel(dienst: String, konto: String): String = "$dienst/$konto"

    /** Der Wert zu Dienst und Konto, oder null. */
    @JvmStatic
    fun lesen(dienst: String, konto: String): String? = synchronized(sperre) {
        try {
            ablage().getString(schluessel(dienst, konto), null)
        } catch (e: Exception) {
            // Only the exception class is logged, never its message or the key.
            Log.w(TAG, "Lesen gescheitert: ${e.javaClass.simpleName}")
            null
        }
    }

    /** Legt den Wert zu Dienst und Konto ab und wartet, bis er geschrieben ist. */
    @JvmStatic
    fun schreiben(dienst: String, konto: String, wert: String) {
        // The lock and commit() together ensure a later read on another thread sees this value
        // once this call returns.
        synchronized(sperre) {
            try {
                // commit() returns false when the write fails; this is only logged, and the caller
                // is not told.
                if (!ablage().edit().putString(schluessel(dienst, konto), wert).commit()) {
                    Log.w(TAG, "Schreiben gescheitert")
                }
            } catch (e: Exception) {
                Log.w(TAG, "Schreiben gescheitert: ${e.javaClass.simpleName}")
            }
        }
    }

    /** Entfernt den Wert zu Dienst und Konto. */
    @JvmStatic
    fun loeschen(dienst: String, konto: String) {
        synchronized(sperre) {
            try {
                if (!ablage().edit().remove(schluessel(dienst, konto)).commit()) {
                    Log.w(TAG, "Loeschen gescheitert")
                }
            } catch (e: Exception) {
                Log.w(TAG, "Loeschen gescheitert: ${e.javaClass.simpleName}")
            }
        }
    }
}
