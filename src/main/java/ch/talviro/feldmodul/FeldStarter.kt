/*
 * A ContentProvider used only for its creation hook: onCreate records the context in FeldUmgebung
 * and then starts the Feldmodul via FeldStart.einmalig. The data methods query, insert, delete and
 * update always throw UnsupportedOperationException, while getType answers null.
 */
package ch.talviro.feldmodul

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri

/**
 * Startet das Feldmodul beim Anlegen des Prozesses. Stellt keine Daten
 * bereit; alle Datenzugriffe werfen.
 */
class FeldStarter : ContentProvider() {

    private companion object {
        const val NICHT_ZUM_ABFRAGEN =
            "FeldStarter stellt keine Daten bereit — er startet nur das Feldmodul."
    }

    override fun onCreate(): Boolean {
        // Without a context, onCreate returns false before starting anything. FeldUmgebung is
        // filled first, so the environment is set before the start runs.
        FeldUmgebung.merken(context ?: return false)
        // A second call does nothing, because FeldStart keeps its own flag.
        FeldStart.einmalig()
        return true
    }

    override fun query(
        uri: Uri, spalten: Array<out String>?, auswahl: String?,
        auswahlWerte: Array<out String>?, sortierung: String?,
    ): Cursor? {
        // All four data methods throw this same message.
        throw UnsupportedOperationException(NICHT_ZUM_ABFRAGEN)
    }

    override fun insert(uri: Uri, werte: ContentValues?): Uri? {
        throw UnsupportedOperationException(NICHT_ZUM_ABFRAGEN)
    }

    override fun delete(uri: Uri, auswahl: String?, auswahlWerte: Array<out String>?): Int {
        throw UnsupportedOperationException(NICHT_ZUM_ABFRAGEN)
    }

    override fun update(
        uri: Uri, werte: ContentValues?, auswahl: String?, auswahlWerte: Array<out String>?,
    ): Int {
        throw UnsupportedOperationException(NICHT_ZUM_ABFRAGEN)
    }

    /**
     * getType returns null instead of throwing, so no type is reported for any uri.
     */
    override fun getType(uri: Uri): String? = null
}
