package ch.talviro.feldmodul

import android.content.Context
import android.content.Intent
import android.util.Log
import ch.talviro.feldmodul.kern.StartEntscheid

/**
 * Entscheidet beim Start der Anwendung, ob das Feldmodul den Start
 * übernimmt, und setzt bei Bedarf den Feld-Rahmen.
 */
object FeldRahmenWurzel {

    private const val TAG = "Feldmodul/rahmen"

    /** Das Modell des Rahmens; wird bei jedem neuen Setzen verworfen. */
    private var modell: FeldRahmenModell? = null

    /**
     * Der Startbeschluss aus den beiden Schaltern und dem Zustand der
     * geteilten Sitzung (angemeldet und mit gesetzter API-Basis).
     */
    @JvmStatic
    val beschluss: StartEntscheid.Beschluss
        get() {
            // A null and an empty API base count the same: either one makes the session count as
            // not logged in for the decision.
            val apiBasisFehlt = Sitzung.geteilt.apiBasis.isNullOrEmpty()
            return StartEntscheid.beschluss(
                FeldRahmenSchalter.an,
                AufnahmeSchalter.an,
                Sitzung.geteilt.istAngemeldet && !apiBasisFehlt,
            )
        }

    /**
     * Soll das Feldmodul diesen Start übernehmen? Nur bei einem neuen
     * Start und nur, wenn kein Büro-Übergang ansteht.
     */
    @JvmStatic
    fun uebernimmtDenStart(neuerStart: Boolean): Boolean {
        // A pending office handover always wins, so the field module never takes a start while one
        // exists, whatever the switches say.
        if (!neuerStart || BueroUebergang.zielLesen() != null) return false
        val beschluss = FeldRahmenWurzel.beschluss
        if (beschluss is StartEntscheid.Beschluss.web) {
            // A switched-off feature is the normal case and is not logged; every other reason for
            // starting on the web is.
            if (beschluss.grund != StartEntscheid.Grund.schalterAus) {
                Log.i(TAG, "Start im Web, Grund: ${beschluss.grund.rohwert}")
            }
            return false
        }
        Log.i(TAG, "Start im Feld-Rahmen")
        return true
    }

    /**
     * Öffnet [FeldRahmenActivity] in einer neuen, geleerten Aufgabe und
     * beginnt dabei mit einem frischen Modell.
     */
    @JvmStatic
    fun rahmenSetzen(context: Context) {
        // The old model is dropped first, so the new activity gets a fresh one through
        // modellFuerRahmen.
        modellVergessen()
        context.startActivity(Intent(context, FeldRahmenActivity::class.java)
            .apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK) })
    }

    /** Gibt das Modell des Rahmens heraus und legt es bei Bedarf an. */
    internal fun modellFuerRahmen(): FeldRahmenModell =
        modell ?: FeldRahmenModell().also { modell = it }

    private fun modellVergessen() {
        modell = null
    }
}
