package ch.talviro.feldmodul

import android.app.Activity
import android.content.Intent
import android.util.Log

import kotlin.jvm.JvmStatic

/**
 * Haelt prozessweit die eine offene Aufnahme und die Activity, die ihr
 * Fenster traegt.
 */
object AufnahmeFenster {
    private const val TAG = "Feldmodul/fenster"

    @JvmStatic
    val geteilt: AufnahmeFenster get() = this

    /** Ob gerade ein Aufnahme-Fenster offen ist. */
    @JvmStatic
    val istOffen: Boolean get() = modell != null

    /** Die Aufnahme, die das Fenster gerade zeigt. Null: kein Fenster. */
    private var modell: AufnahmeModell? = null

    /**
     * Set in oeffnen and used up by absichtEinloesen; every closing path resets it so that no
     * stale intent reaches the next model.
     */
    private var offeneAbsicht = false

    /** Die Activity, die das Fenster traegt. */
    private var traeger: Activity? = null

    /** Das Modell fuer die Activity, die das Fenster aufbaut. */
    internal fun modellFuersFenster(): AufnahmeModell? = modell

    /**
     * Oeffnet die Aufnahme und ihr Fenster. Liefert `false`, wenn schon eines
     * offen ist.
     *
     * [mitAufnahmeAbsicht]: die Absicht wird beim naechsten [absichtEinloesen]
     * an das Modell weitergegeben.
     */
    @JvmStatic
    @JvmOverloads
    fun oeffnen(
        ueber: Activity,
        titel: String,
        protokollLokal: String?,
        protokollServerId: Long?,
        mitAufnahmeAbsicht: Boolean = false,
        beiAbschluss: (Warteschlange.Auftrag) -> Unit
    ): Boolean {
        // Only one window per process; a second open leaves the existing model untouched.
        if (istOffen) return false
        val neu = AufnahmeAufbau.modell(titel, protokollLokal, protokollServerId, beiAbschluss)
        // Schliessen im Modell schliesst auch das Fenster.
        neu.beiSchliessen = ::schliessen
        AufnahmeAufbau.fotoKnopf(neu)
        AufnahmeAufbau.scanKnopf(neu)
        AufnahmeAufbau.bibliothekKnopf(neu)
        offeneAbsicht = mitAufnahmeAbsicht
        // The model must be stored before startActivity so that the new activity can read it
        // through modellFuersFenster.
        modell = neu
        ueber.startActivity(Intent(ueber, AufnahmeActivity::class.java))
        return true
    }

    /** Schliesst das Fenster und vergisst Modell und Traeger. */
    @JvmStatic
    fun schliessen() {
        offeneAbsicht = false
        val weg = traeger
        // References are cleared before finish, so a fensterWeg triggered by finish no longer
        // matches traeger and does nothing.
        modell = null
        traeger = null
        weg?.finish()
    }

    /** Die Activity, die das Fenster traegt, steht. */
    internal fun traegerSteht(activity: Activity) {
        traeger = activity
    }

    /**
     * Das Fenster ist ohne [schliessen] beendet worden: die Aufnahme laeuft
     * weiter, nur Fenster, Modell und Absicht werden vergessen.
     */
    internal fun fensterWeg(activity: Activity) {
        // Only the activity currently carrying the window may clear it; an older instance
        // finishing late must not drop the current model.
        if (activity !== traeger) return
        Log.i(TAG, "Aufnahme-Fenster ohne unser Zutun beendet — die Aufnahme laeuft weiter")
        traeger = null
        modell = null
        offeneAbsicht = false
    }

    /**
     * Loest eine beim Oeffnen mitgegebene Aufnahme-Absicht genau einmal ein.
     */
    internal fun absichtEinloesen(neu: AufnahmeModell) {
        if (!offeneAbsicht) return
        // Reset before starting, so a repeated call, even one made during startenFallsGemeint,
        // does not start again.
        offeneAbsicht = false
        neu.startenFallsGemeint(absicht = true)
    }
}
