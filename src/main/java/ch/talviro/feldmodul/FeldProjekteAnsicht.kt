/*
 * Shows the field project list and, beneath it, a card for continuing in the office. The list
 * model reads its entries once on entry and refreshes on request, and tapping a row navigates
 * through the frame model to that project's protocols. The office card is decided from the session
 * and network state at composition time. That decision is checked again when the card is tapped,
 * and the stored office target is dropped if the switch is refused.
 */
package ch.talviro.feldmodul

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import ch.talviro.feldmodul.kern.AufnahmeZustand
import ch.talviro.feldmodul.kern.BueroWeg
import ch.talviro.feldmodul.kern.FeldNavigation
import ch.talviro.feldmodul.kern.Protokollhandlungen

/** Die Projektliste im Feldkleid, mit Aktualisieren und einer Karte zum Büro
 *  unter der Liste. */
@Composable
fun FeldProjekteAnsicht(rahmen: FeldRahmenModell, modifier: Modifier = Modifier) {
    val modell = remember { ProjektlisteModell() }
    // The effect is keyed on Unit, so lesen runs only once when the view enters composition, not
    // on each recomposition. Disposal does nothing.
    DisposableEffect(Unit) {
        modell.lesen()
        onDispose { }
    }

    // The empty text is passed as the title only while there are no entries, so a filled list
    // shows no title.
    FeldListe(
        titel = if (modell.eintraege.isEmpty()) modell.leerText else null,
        fusszeile = modell.standzeile,
        aktualisieren = { modell.aktualisieren() },
        modifier = modifier,
        overlay = { BueroAusgang(rahmen) },
    ) {
        // Keying rows by project id keeps each row's identity stable when entries are reordered or
        // refreshed.
        items(modell.eintraege, key = { it.id }) { projekt ->
            FeldZeile(
                titel = projekt.name,
                wert = projekt.unterzeile,
                modifier = Modifier.feldZeilenGrund { rahmen.zu(FeldNavigation.Ort.protokolle(projekt.id)) },
            )
        }
    }
}

/** Die Karte unter der Liste: ein Weg ins Büro. Ist er versperrt, steht die
 *  Karte still und nennt den Grund aus [BueroWeg]. */
@Composable
private fun BueroAusgang(modell: FeldRahmenModell) {
    // Nur gelesen, damit Änderungen am Kopf beobachtet werden.
    modell.kopf
    val angemeldet = Sitzung.geteilt.istAngemeldet
    val da = Netzlage.geteilt.da
    // The safe cast yields null for any decision other than bleiben, and then the tappable card
    // below is shown.
    val bleibt = BueroWeg.beschlussOhneZiel(angemeldet, da) as? BueroWeg.Beschluss.bleiben

    // When the way is blocked, the card is dimmed, has no click handler and shows the reason text.
    // It returns early so the tappable card is never built.
    if (bleibt != null) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color(0.10f, 0.10f, 0.10f), RoundedCornerShape(12.dp))
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(
                text = "Im Büro weiterarbeiten",
                color = Color.White.copy(alpha = 0.45f),
                style = Hausschrift.haus(size = 17f, weight = FontWeight.SemiBold),
            )
            Text(
                text = BueroWeg.klartext(bleibt.grund),
                color = Color.White.copy(alpha = 0.55f),
                style = Hausschrift.haus(size = 14f),
            )
        }
        return
    }

    val stand = AufnahmeKern.geteilt.stand()
    // Running, paused and interrupted all count as a recording in progress, so each of them sets
    // the situation to anderswo.
    val aufnahmeImGang = when (stand.zustand) {
        AufnahmeZustand.Zustand.laeuft,
        AufnahmeZustand.Zustand.pausiert,
        AufnahmeZustand.Zustand.unterbrochen -> true
        else -> false
    }

    val lage = if (aufnahmeImGang) Protokollhandlungen.Aufnahmelage.anderswo
               else Protokollhandlungen.Aufnahmelage.keine
    // When aufnahmeSatz gives null, the fixed sentence about the next start and the start-view
    // setting is shown instead.
    val satz = BueroWeg.aufnahmeSatz(lage, stand.titel)
        ?: "Beim nächsten Start öffnet sich wieder die Baustelle. Umstellen im Büro " +
            "unter Einstellungen, «Start-Ansicht»."

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0.16f, 0.16f, 0.16f), RoundedCornerShape(12.dp))
            .clickable {
                // Erst beim Tippen erneut prüfen, ob der Weg ins Büro offen ist.
                val nochDa = BueroWeg.beschlussOhneZiel(
                    Sitzung.geteilt.istAngemeldet, Netzlage.geteilt.da) is BueroWeg.Beschluss.gehen
                // If the state changed since composition and the decision is no longer gehen, the
                // tap does nothing.
                if (nochDa) {
                    // The target must be stored before insBuero is called. If the switch returns
                    // false, the target is forgotten so it does not carry over to a later switch.
                    BueroUebergang.zielMerken(BueroWeg.ziel(null, null))
                    if (!BueroUebergang.insBuero()) BueroUebergang.zielVergessen()
                }
            }
            .padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Feldsymbol(art = Symbolart.buero, groesse = 20.dp)
        Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(
                text = "Im Büro weiterarbeiten",
                color = Color.White,
                style = Hausschrift.haus(size = 17f, weight = FontWeight.SemiBold),
            )
            Text(
                text = satz,
                color = Color.White.copy(alpha = 0.55f),
                style = Hausschrift.haus(size = 13f),
            )
        }
    }
}
