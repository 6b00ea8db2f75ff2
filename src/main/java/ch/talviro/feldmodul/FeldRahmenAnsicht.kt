/*
 * Draws the shared frame around every screen: a top bar, a divider and, below them, the screen
 * picked from the model's current navigation place. FeldRahmenAnsicht attaches the model while it
 * is in composition. Kopfzeile and Inhalt both read modell.navigation.hier, so the title, the bar
 * buttons and the content change together when the place changes. Places that depend on an open
 * protocol read modell.navigation.protokoll and show a fallback sentence when it is null.
 */
package ch.talviro.feldmodul

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import ch.talviro.feldmodul.kern.FeldKopfstand
import ch.talviro.feldmodul.kern.FeldNavigation

/**
 * Der gemeinsame Rahmen über allen Schirmen: Kopfzeile mit Zurück, Titel, Kopfstand-Punkt
 * und dem Knopf zur Übersicht. Darunter der jeweilige Schirm.
 */
@Composable
fun FeldRahmenAnsicht(modell: FeldRahmenModell, modifier: Modifier = Modifier) {
    // Keyed on modell, so a new model instance first gets loesen on the old one and then
    // anschliessen on itself; leaving composition also calls loesen, which keeps the two calls
    // paired.
    DisposableEffect(modell) { modell.anschliessen(); onDispose { modell.loesen() } }
    Column(modifier.fillMaxSize().background(Color.Black)) {
        Kopfzeile(modell)
        HorizontalDivider(thickness = 1.dp, color = trennlinie)
        // The content box sits under the 64 dp bar and the 1 dp divider.
        Box(Modifier.fillMaxSize()) { Inhalt(modell) }
    }
}

@Composable
private fun Inhalt(modell: FeldRahmenModell) {
    // Each place renders exactly one screen, and the when covers every place with no else branch.
    // key() around a screen ties its remembered state to the project or protocol id, so switching
    // to another id starts that screen afresh instead of reusing the old state.
    when (val ort = modell.navigation.hier) {
        FeldNavigation.Ort.projekte -> FeldProjekteAnsicht(modell)
        is FeldNavigation.Ort.protokolle -> key(ort.projekt) { FeldProtokolleAnsicht(modell, ort.projekt) }
        is FeldNavigation.Ort.neuesProtokoll -> FeldNeuesProtokollAnsicht(modell, ort.projekt)
        is FeldNavigation.Ort.protokoll -> key(ort.kennung) { FeldProtokollAnsicht(modell, ort.kennung) }
        // The recording screen also gets the protocol title, and no key() wraps it.
        FeldNavigation.Ort.aufnahme -> modell.navigation.protokoll
            ?.let { FeldAufnahmeAnsicht(modell, it, modell.protokollTitel) }
            ?: Ersatzsatz("Zu dieser Aufnahme fehlt das Protokoll. Geh zurück und öffne es neu.")
        // If no protocol is open, the screen is replaced by a centered note asking the user to go
        // back.
        FeldNavigation.Ort.fotos -> modell.navigation.protokoll
            ?.let { key(it) { FeldFotosAnsicht(modell, it) } }
            ?: Ersatzsatz("Zu diesen Fotos fehlt das Protokoll. Geh zurück und öffne es neu.")
        FeldNavigation.Ort.teilnehmer -> modell.navigation.protokoll
            ?.let { key(it) { FeldTeilnehmerAnsicht(modell, it) } }
            ?: Ersatzsatz("Zu dieser Anwesenheitsliste fehlt das Protokoll. Geh zurück und öffne es neu.")
        // The fallback here speaks of a missing id rather than a missing protocol.
        FeldNavigation.Ort.pdf -> modell.navigation.protokoll
            ?.let { key(it) { FeldPdfAnsicht(modell, it) } }
            ?: Ersatzsatz("Zu diesem Protokoll fehlt die Kennung. Geh zurück und öffne es neu.")
        FeldNavigation.Ort.uebersicht -> FeldUebersichtAnsicht(modell)
    }
}

/**
 * Fills the whole content area and centers a dimmed, padded sentence in it.
 */
@Composable
private fun Ersatzsatz(text: String) = Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
    Text(
        text,
        Modifier.padding(32.dp),
        color = Color.White.copy(alpha = 0.7f),
        textAlign = TextAlign.Center,
        style = Hausschrift.haus(16f),
    )
}

@Composable
private fun Kopfzeile(modell: FeldRahmenModell) {
    // The bar is a fixed 64 dp high and spaces its three parts 12 dp apart.
    Row(
        Modifier.fillMaxWidth().height(64.dp).background(leistenGrund).padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // When there is no back step, a 56 dp spacer the size of a Leistenknopf keeps the title at
        // the same horizontal position.
        if (modell.navigation.kannZurueck) {
            Leistenknopf(Symbolart.zurueck, "Zurück") { modell.zurueck() }
        } else {
            Spacer(Modifier.size(56.dp))
        }
        // weight(1f) gives the title column all the width left between the side buttons, and both
        // texts are cut to one line with an ellipsis.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(titel(modell), color = Color.White, style = Hausschrift.haus(20f, FontWeight.SemiBold),
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // A 10 dp dot colored by the header status stage, followed by the status text.
                Box(
                    Modifier
                        .size(10.dp)
                        .background(
                            color = modell.kopf.stufe.punktfarbe(),
                            shape = CircleShape,
                        )
                )
                Text(modell.kopf.text, color = Color.White.copy(alpha = 0.75f), style = Hausschrift.haus(14f),
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        // The overview button is hidden while the overview itself is shown.
        if (modell.navigation.hier != FeldNavigation.Ort.uebersicht) {
            Leistenknopf(Symbolart.ablage, "Was noch hier liegt") {
                modell.zu(FeldNavigation.Ort.uebersicht)
            }
        }
    }
}

@Composable
private fun Leistenknopf(symbolart: Symbolart, bezeichnung: String, tun: () -> Unit) {
    // 56 dp square touch target, and bezeichnung is given to accessibility services as the click
    // label.
    Box(Modifier.size(56.dp).clickable(onClickLabel = bezeichnung, onClick = tun),
        contentAlignment = Alignment.Center) {
        Feldsymbol(symbolart, 22.dp, Color.White)
    }
}

/**
 * Mirrors the branches of Inhalt: a protocol screen shows the protocol title, or "Protokoll" when
 * that title is empty.
 */
private fun titel(modell: FeldRahmenModell): String = when (modell.navigation.hier) {
    FeldNavigation.Ort.projekte -> "Projekte"
    is FeldNavigation.Ort.protokolle -> "Protokolle"
    is FeldNavigation.Ort.neuesProtokoll -> "Neues Protokoll"
    is FeldNavigation.Ort.protokoll -> modell.protokollTitel.ifEmpty { "Protokoll" }
    FeldNavigation.Ort.aufnahme -> "Aufnahme"
    FeldNavigation.Ort.fotos -> "Fotos"
    FeldNavigation.Ort.teilnehmer -> "Teilnehmer"
    FeldNavigation.Ort.pdf -> "Protokoll ansehen"
    FeldNavigation.Ort.uebersicht -> "Übersicht"
}

/** Farbe des Kopfstand-Punkts je Stufe. */
private fun FeldKopfstand.Stufe.punktfarbe(): Color = when (this) {
    // The when has no else, so a new Stufe value will not compile here until it is given a color.
    FeldKopfstand.Stufe.ruhig -> Color(0.2f, 0.78f, 0.35f)
    FeldKopfstand.Stufe.unterwegs -> Hausfarben.orange
    FeldKopfstand.Stufe.ohneNetz -> Color(0.6f, 0.6f, 0.6f)
    FeldKopfstand.Stufe.haengt -> Color(0.9f, 0.2f, 0.2f)
}
