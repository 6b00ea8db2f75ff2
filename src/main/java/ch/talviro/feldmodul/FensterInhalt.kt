package ch.talviro.feldmodul

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier

/**
 * Der Inhalt des Aufnahme-Fensters: die [AufnahmeAnsicht], darüber die
 * Aufnahme-Ebenen für Foto, Scan und Bibliothek.
 */
@Composable
fun FensterInhalt(modell: AufnahmeModell) {
    // Die beim Öffnen mitgegebene Absicht einmal einlösen; ein Neuaufbau findet sie verbraucht.
    LaunchedEffect(modell) { AufnahmeFenster.absichtEinloesen(modell) }

    Box(Modifier.fillMaxSize()) {
        AufnahmeAnsicht(modell)
        // Die Ebenen liegen über der Ansicht, damit Kamera und Auswahl sie ganz bedecken.
        Aufnahmeebenen()
    }
}
