package ch.talviro.feldmodul

import android.util.Log
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Der Anfang des Feldmoduls: startet den SyncDienst und birgt im
 * Hintergrund die Aufnahme des letzten Laufs.
 */
object FeldStart {

    private const val TAG = "Feldmodul/Start"

    /** Schützt [einmalig] vor einem zweiten Anlauf im selben Prozess. */
    @Volatile private var gelaufen = false

    /** Das Ergebnis der Bergung des letzten Laufs — oder `null`. */
    @JvmStatic
    @Volatile var letzteBergung: LaufendeAufnahme.Bericht? = null
        private set

    /** Ein einzelner Daemon-Faden für die Arbeit beim Start. */
    private val hintergrund: ExecutorService = Executors.newSingleThreadExecutor { arbeit ->
        Thread(arbeit, "feldmodul-start").apply { isDaemon = true }
    }

    private val sperre = Any()

    /** Startet das Feldmodul; weitere Aufrufe bleiben ohne Wirkung. */
    @JvmStatic
    fun einmalig() {
        // Setting the flag under the lock makes check and set one step, so two callers at once
        // cannot both get through.
        synchronized(sperre) {
            if (gelaufen) return
            gelaufen = true
        }
        Log.i(TAG, "Feldmodul startet")

        // The sync service starts on the calling thread; only the recovery goes to the background.
        SyncDienst.starten()
        bergenImHintergrund()
    }

    private fun bergenImHintergrund() {
        hintergrund.execute {
            // Bergung; scheitert sie, wird auch nicht aufgeräumt.
            try {
                // Recovery must finish before media cleanup, so that cleanup cannot remove media
                // from the last run while they are still being recovered.
                val bericht = LaufendeAufnahme.bergen(AufnahmeKern.geteilt.laufendeKennung)
                // An empty report neither replaces an earlier result nor is reported.
                if (!bericht.istLeer) {
                    letzteBergung = bericht
                    FeldMelder.melden("aufnahmeGeborgen", bericht.alsWoerterbuch)
                }
            } catch (e: Exception) {
                Log.w(TAG, "Bergung gescheitert: ${e.javaClass.simpleName}")
                // Leaving here skips cleanup on purpose, so media from a run that could not be
                // recovered are kept.
                return@execute
            }

            try {
                Medienaufraeumer.laufen()
            } catch (e: Exception) {
                Log.w(TAG, "Aufraeumen gescheitert: ${e.javaClass.simpleName}")
            }
        }
    }

    /** Quittiert die letzte Bergung. */
    @JvmStatic
    fun bergungQuittieren() {
        letzteBergung = null
    }
}
