package ch.talviro.feldmodul

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember

import ch.talviro.feldmodul.kern.Protokollkennung

/**
 * Dünne Hülle über dem geteilten Modell: baut das Modell, bindet den Rahmen an und stellt es dar.
 */
@Composable
fun FeldAufnahmeAnsicht(
    rahmen: FeldRahmenModell,
    kennung: Protokollkennung,
    titel: String,
) {
    // The model is rebuilt only when the identifier or title changes, so recompositions keep the
    // same model.
    val modell = remember(kennung, titel) { gebaut(kennung, titel) }

    // Schliessen an den Rahmen binden und die Aufnahmeabsicht einmalig verbrauchen.
    LaunchedEffect(modell, rahmen) {
        modell.beiSchliessen = { rahmen.zurueck() }
        // Read the intent before marking it consumed; reversing these steps would lose it, and a
        // relaunched effect finds it already consumed.
        val absicht = rahmen.aufnahmeAbsicht
        rahmen.aufnahmeAbsichtVerbraucht()
        modell.startenFallsGemeint(absicht)
    }

    AufnahmeAnsicht(modell = modell)
}

/**
 * Baut das Aufnahmemodell über [AufnahmeAufbau] mit Foto-, Scan- und Bibliotheksknopf;
 * der Ergebnis-Callback tut nichts.
 */
private fun gebaut(kennung: Protokollkennung, titel: String): AufnahmeModell {
    val modell = AufnahmeAufbau.modell(titel = titel, protokollLokal = kennung.lokal, protokollServerId = kennung.serverId) { _ -> }
    AufnahmeAufbau.fotoKnopf(modell)
    AufnahmeAufbau.scanKnopf(modell)
    AufnahmeAufbau.bibliothekKnopf(modell)
    return modell
}
