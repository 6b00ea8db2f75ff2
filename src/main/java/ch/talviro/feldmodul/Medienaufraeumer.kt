/*
 * Deletes media-folder files that nothing references any more: it stamps each file with a time in
 * seconds and lets Waisenfund.ueberfluessig pick the orphans from the names still in use.
 * bekannteNamen opens the shared FeldDatenbank before it reads the queue and the open recordings,
 * so nothing is deleted unless that succeeds.
 */
package ch.talviro.feldmodul

import android.util.Log
import ch.talviro.feldmodul.kern.Waisenfund
import java.io.File
import java.io.IOException

/**
 * Räumt verwaiste Dateien aus dem Medienordner weg.
 */
object Medienaufraeumer {

    private const val TAG = "Feldmodul/aufraeumen"

    /** Läuft mit der aktuellen Zeit in Sekunden. */
    @JvmStatic
    fun laufen() = laufen(System.currentTimeMillis() / 1000)

    /** @return die Zahl der gelöschten Dateien. */
    @JvmStatic
    fun laufen(jetzt: Long): Int {
        val ordner = FeldDatenbank.medienOrdner
        // File.list yields null if the folder cannot be listed, and that case is treated like an
        // empty folder.
        val dateien = ordner.list() ?: return 0
        if (dateien.isEmpty()) return 0
        // Ohne lesbaren Bestand wird nichts gelöscht.
        val bekannte = try {
            bekannteNamen()
        } catch (fehler: Exception) {
            Log.e(TAG, "Aufraeumen abgebrochen, Bestand nicht lesbar: ${fehler.message ?: fehler.javaClass.simpleName}")
            return 0
        }
        // lastModified is in milliseconds and is 0 when it cannot be read, so 90_500 ms becomes 90
        // s while 0 falls back to jetzt.
        val dateiAngaben = dateien.map { Waisenfund.Datei(it, File(ordner, it).lastModified().let { ms -> if (ms > 0) ms / 1000 else jetzt }) }
        val waisen = Waisenfund.ueberfluessig(dateiAngaben, bekannte, jetzt)
        if (waisen.isEmpty()) return 0
        var geloescht = 0
        // A failed delete is logged but not counted, so the result can be lower than the number of
        // orphans.
        waisen.forEach { name ->
            if (FeldDatenbank.medienDatei(name).delete()) geloescht++ else Log.e(TAG, "Waise nicht loeschbar: $name")
        }
        Log.i(TAG, "$geloescht verwaiste Mediendatei(en) weggeraeumt")
        return geloescht
    }

    /**
     * Alles, was noch gebraucht wird.
     */
    @Throws(FeldDatenbank.Fehler::class, IOException::class)
    private fun bekannteNamen(): Set<String> {
        FeldDatenbank.geteilt.oeffnen()
        val referenziert = Warteschlange.geteilt.alleDateinamen().toMutableSet()
        referenziert += LaufendeAufnahme.offene().map { it.datei }
        // Zu markierten Fotos gehören auch Notiz und Original.
        val begleiter = mutableSetOf<String>()
        // Companion names go into a separate set because adding to referenziert while iterating it
        // would throw ConcurrentModificationException.
        for (datei in referenziert) {
            if (Fotomarkierung.istMarkiert(datei)) {
                begleiter += Fotomarkierung.notizname(datei)
                begleiter += Fotomarkierung.original(datei)
            }
        }
        referenziert += begleiter
        return referenziert
    }
}
