package ch.talviro.feldmodul

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.addCallback
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

/**
 * Das Vollbild-Fenster der Aufnahme. Es zeigt das Modell, das [AufnahmeFenster]
 * bereitstellt.
 */
class AufnahmeActivity : ComponentActivity() {

    override fun onCreate(gespeichert: Bundle?) {
        super.onCreate(gespeichert)
        // Ohne Modell gibt es nichts anzuzeigen; das Fenster schliesst sich
        // gleich wieder.
        val modell = AufnahmeFenster.geteilt.modellFuersFenster()
        // If there is no model, for example after the process was rebuilt, the activity ends
        // before it registers as a carrier.
        if (modell == null) {
            finish()
            return
        }
        // The activity registers before the content is set, so AufnahmeFenster can close it
        // through schliessen.
        AufnahmeFenster.geteilt.traegerSteht(this)
        enableEdgeToEdge(SystemBarStyle.dark(0), SystemBarStyle.dark(0))

        // Die Zurueck-Taste bleibt wirkungslos.
        onBackPressedDispatcher.addCallback(this) { }

        setContent { FensterInhalt(modell) }
    }

    /** Nur wenn das Fenster wirklich geschlossen wird, meldet es das an
     *  [AufnahmeFenster] zurueck. */
    override fun onDestroy() {
        super.onDestroy()
        // A rebuild due to a configuration change is not reported as the window being gone.
        if (isFinishing) AufnahmeFenster.geteilt.fensterWeg(this)
    }
}
