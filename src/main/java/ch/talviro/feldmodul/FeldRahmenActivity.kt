package ch.talviro.feldmodul

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.addCallback
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/**
 * Das Fenster des Feld-Rahmens. Es zeigt das Modell, das [FeldRahmenWurzel]
 * bereitstellt, und darüber die Aufnahme-Ebenen.
 */
class FeldRahmenActivity : ComponentActivity() {

    override fun onCreate(gespeichert: Bundle?) {
        super.onCreate(gespeichert)
        // Das Modell überdauert einen Neuaufbau; erst ein neues Setzen verwirft es.
        val modell = FeldRahmenWurzel.modellFuerRahmen()
        enableEdgeToEdge(SystemBarStyle.dark(0), SystemBarStyle.dark(0))

        // Zurück geht im Rahmen zurück; an der Wurzel schliesst sich das Fenster.
        onBackPressedDispatcher.addCallback(this) { if (!modell.zurueck()) finish() }

        setContent {
            // Der Rahmen bleibt im sicheren Bereich; die Ebenen halten ihn selbst ein.
            Box(Modifier.fillMaxSize().background(Color.Black)) {
                FeldRahmenAnsicht(modell, Modifier.safeDrawingPadding())
                Aufnahmeebenen()
            }
        }
    }
}
