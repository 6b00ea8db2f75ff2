/*
 * Renders one protocol in the field on a black screen and picks one of three layouts from the
 * zuschnitt reported by a remembered ProtokollModell. The entry composable loads that model for
 * the given kennung, loads it again when the frame's meldungsstand changes, and passes the model's
 * title up to the FeldRahmenModell. The unknown layout shows only the header. The read layout puts
 * the PDF above the office path. The working layout stacks the header, the recording button, the
 * tool buttons and the office path in a scrolling column. Navigation and recording calls go to the
 * frame model, while the office hand-off goes to the protocol model.
 */
package ch.talviro.feldmodul

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ch.talviro.feldmodul.kern.BueroWeg
import ch.talviro.feldmodul.kern.FeldNavigation
import ch.talviro.feldmodul.kern.Protokollkennung
import ch.talviro.feldmodul.kern.Protokollzuschnitt

/**
 * Protokoll im Feld — je nach Zuschnitt nur der Kopf, die Leseform oder
 * die Arbeitsform.
 *
 * Die Ansicht liest ihren Stand aus [ProtokollModell].
 */
@Composable
fun FeldProtokollAnsicht(
    rahmen: FeldRahmenModell,
    kennung: Protokollkennung,
    modifier: Modifier = Modifier
) {
    // remember has no key, so the same ProtokollModell instance stays for the composable's
    // lifetime even when kennung changes; switching protocols relies on the effect below calling
    // lesen again, not on a new model.
    val stand = remember { ProtokollModell() }
    // Ändert sich der Meldungsstand, wird das Protokoll neu gelesen.
    DisposableEffect(kennung, rahmen.meldungsstand) {
        // The effect runs on entering composition and again whenever kennung or
        // rahmen.meldungsstand differs from the previous composition, so lesen is called once per
        // such change, not on every recomposition.
        stand.lesen(kennung)
        // Nothing is acquired here, so there is nothing to release; the effect is used only for
        // its keyed re-run.
        onDispose { }
    }
    // Den Titel an den Rahmen melden.
    DisposableEffect(stand.titel) {
        // Keyed on the title value read in this composition, so the frame is told again only when
        // a recomposition sees a different title; the first composition reports whatever title the
        // model holds at that moment.
        rahmen.protokollTitelSetzen(stand.titel)
        onDispose { }
    }

    // Each branch passes the caller's modifier on, so outside sizing and placement apply to
    // whichever layout is chosen.
    when (stand.zuschnitt) {
        Protokollzuschnitt.Art.unbekannt -> {
            Column(
                modifier = modifier
                    .fillMaxSize()
                    .background(Color.Black)
                    .padding(16.dp)
            ) {
                // Without a known cut only the header appears, with no PDF, no buttons and no
                // office path.
                Kopf(stand.titel, stand.unterzeile, stand.lagehinweis)
            }
        }

        Protokollzuschnitt.Art.lesen -> {
            Leseansicht(rahmen, stand, kennung, modifier)
        }

        Protokollzuschnitt.Art.arbeiten -> {
            Arbeitsansicht(rahmen, stand, kennung, modifier)
        }
    }
}

/** Leseform: die PDF-Fläche nimmt den Platz, der Büroweg steht darunter. */
@Composable
private fun Leseansicht(
    modell: FeldRahmenModell,
    stand: ProtokollModell,
    protokollkennung: Protokollkennung,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black)
    ) {
        // weight(1f) gives the PDF the height left after the divider and the office box are
        // measured, so the office path stays visible at the bottom instead of being pushed off
        // screen.
        FeldPdfAnsicht(modell, protokollkennung, Modifier.weight(1f))
        HorizontalDivider(color = Color.White.copy(alpha = 0.12f))
        Box(
            modifier = Modifier.padding(16.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // In the read form the office path sits outside any scroll and stays fixed under the
            // PDF.
            Bueroweg(stand, protokollkennung)
        }
    }
}

/** Arbeitsform: Kopf und Aufnahme zuerst, Werkzeuge darunter. */
@Composable
private fun Arbeitsansicht(
    modell: FeldRahmenModell,
    stand: ProtokollModell,
    protokollkennung: Protokollkennung,
    modifier: Modifier = Modifier
) {
    // Modifier order matters here: background comes before verticalScroll and fills the visible
    // area, while the 16 dp padding comes after it and belongs to the scrolled content, so it
    // scrolls away with the first and last items.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // Same header as in the unknown layout, now followed by the tools.
        Kopf(stand.titel, stand.unterzeile, stand.lagehinweis)

        // Sperrgrund, falls vorhanden.
        stand.stand.sperrgrund?.let { hinweis -> Hinweisfeld(hinweis) }

        // darfSchreiben decides whether the button exists at all, and aufnahmeErlaubt only dims
        // and disables it when it does. For example, darfSchreiben true with aufnahmeErlaubt false
        // shows the highlighted button at 40 % opacity, and it ignores taps.
        if (stand.darfSchreiben) {
            // Leitknopf: führt zur Aufnahme und startet sie gleich.
            GrosserKnopf(
                symbolart = Symbolart.mikrofon,
                beschriftung = stand.stand.aufnahmeknopf,
                hervorgehoben = true,
                aktiv = stand.stand.aufnahmeErlaubt,
                onClick = { modell.zurAufnahmeMitStart() }
            )
        } else {
            // Ohne Platz kein Aufnahmeknopf, stattdessen ein Hinweis.
            Hinweisfeld(
                "Du kannst dieses Protokoll mitlesen. Zum Mitschreiben braucht es einen Platz."
            )
        }

        // Das schon Geschriebene lesen, wo ein PDF vorhanden ist.
        if (stand.hatPdf) {
            // Shown only when hatPdf is true, and then always enabled.
            GrosserKnopf(
                symbolart = Symbolart.dokument,
                beschriftung = "Protokoll ansehen",
                hervorgehoben = false,
                aktiv = true,
                onClick = { modell.zu(FeldNavigation.Ort.pdf) }
            )
        }

        // Always shown, and enabled by the same ergaenzenErlaubt flag as the participants button,
        // so both dim together.
        GrosserKnopf(
            symbolart = Symbolart.foto,
            beschriftung = "Fotos",
            hervorgehoben = false,
            aktiv = stand.stand.ergaenzenErlaubt,
            onClick = { modell.zu(FeldNavigation.Ort.fotos) }
        )

        // Eingang zu den Teilnehmern; der Schreibschutz kommt aus dem
        // Kern (`ergaenzenErlaubt`).
        GrosserKnopf(
            symbolart = Symbolart.personen,
            beschriftung = "Teilnehmer",
            hervorgehoben = false,
            aktiv = stand.stand.ergaenzenErlaubt,
            onClick = { modell.zu(FeldNavigation.Ort.teilnehmer) }
        )

        // Fixed explanatory text at reduced alpha, with no click handling.
        Text(
            text = "Mängel erfassen und das Protokoll fertigmachen geschieht im Büro — dort ist Platz dafür, und hier draussen fehlt die Hand dafür.",
            color = Color.White.copy(alpha = 0.55f),
            style = Hausschrift.haus(size = 14f),
            modifier = Modifier.padding(top = 8.dp)
        )

        // Placed last inside the scrolled column, so in the working form the office path scrolls
        // with the rest, unlike in the read form.
        Bueroweg(stand, protokollkennung)
    }
}

/**
 * Der Weg ins Büro — gemeinsam für Lese- und Arbeitsform. Wo er nicht
 * offensteht, ausgegraut mit dem Grund darunter.
 */
@Composable
private fun Bueroweg(
    stand: ProtokollModell,
    protokollkennung: Protokollkennung
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Binding the decision to a val lets the bleiben branch read grund after the smart cast.
        when (val beschluss = stand.bueroBeschluss) {
            is BueroWeg.Beschluss.gehen -> {
                // background comes before clickable, and height and padding are applied inside it,
                // so the whole rounded 60 dp row reacts to a tap and calls insBuero with the
                // current kennung.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color(0.16f, 0.16f, 0.16f), RoundedCornerShape(12.dp))
                        .clickable { stand.insBuero(protokollkennung) }
                        .height(60.dp)
                        .padding(horizontal = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Feldsymbol(art = Symbolart.buero, groesse = 20.dp)
                    Text(
                        text = "Im Büro weiterarbeiten",
                        color = Color.White,
                        style = Hausschrift.haus(17f, FontWeight.SemiBold)
                    )
                }
            }
            is BueroWeg.Beschluss.bleiben -> {
                // The bleiben branch has no click handler; the dimmed title and the reason below
                // show that the path is closed and why.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color(0.1f, 0.1f, 0.1f), RoundedCornerShape(12.dp))
                        .padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    Text(
                        text = "Im Büro weiterarbeiten",
                        color = Color.White.copy(alpha = 0.45f),
                        style = Hausschrift.haus(17f, FontWeight.SemiBold)
                    )
                    // BueroWeg.klartext turns the grund into the sentence shown.
                    Text(
                        text = BueroWeg.klartext(beschluss.grund),
                        color = Color.White.copy(alpha = 0.55f),
                        style = Hausschrift.haus(size = 14f)
                    )
                }
            }
        }

        // Der aktuelle Aufnahme-Stand als Satz, falls vorhanden.
        stand.aufnahmeSatz?.let { satz ->
            Text(
                text = satz,
                color = Color.White.copy(alpha = 0.55f),
                style = Hausschrift.haus(size = 14f),
                modifier = Modifier.padding(horizontal = 2.dp)
            )
        }
    }
}

@Composable
private fun Kopf(titel: String, unterzeile: String, lagehinweis: String?) {
    // The title is always drawn, while the subtitle and the location note appear only when
    // present.
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(
            text = titel,
            color = Color.White,
            style = Hausschrift.haus(24f, FontWeight.Bold)
        )
        // An empty subtitle is skipped, so the header leaves no blank line or extra spacing.
        if (unterzeile.isNotEmpty()) {
            Text(
                text = unterzeile,
                color = Color.White.copy(alpha = 0.65f),
                style = Hausschrift.haus(size = 16f)
            )
        }
        // A null lagehinweis draws nothing.
        lagehinweis?.let {
            Text(
                text = it,
                color = Color.White.copy(alpha = 0.55f),
                style = Hausschrift.haus(size = 14f)
            )
        }
    }
}

/** Ein Hinweis im getönten Feld. */
@Composable
private fun Hinweisfeld(hinweis: String) {
    // background comes before padding, so the tint covers the 14 dp inner margin as well as the
    // text.
    Text(
        text = hinweis,
        color = Hausfarben.orangeHinweisWeich,
        style = Hausschrift.haus(size = 15f),
        modifier = Modifier
            .fillMaxWidth()
            .background(akzent.copy(alpha = 0.16f), RoundedCornerShape(12.dp))
            .padding(14.dp)
    )
}

/**
 * Großer Pfad-Knopf. Hervorgehoben = in der Akzentfarbe gefüllt, sonst
 * zurückhaltend. Nicht aktiv = ausgegraut und nicht anklickbar.
 */
@Composable
private fun GrosserKnopf(
    symbolart: Symbolart,
    beschriftung: String,
    hervorgehoben: Boolean,
    aktiv: Boolean,
    onClick: () -> Unit
) {
    // alpha is applied first, so on an inactive button the fill, symbol and label all drop to 40 %
    // together, and clickable(enabled = aktiv) then ignores taps. The fill is akzent when
    // hervorgehoben and dark gray otherwise, and the height is fixed at 72 dp whatever the label
    // length.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .alpha(if (aktiv) 1f else 0.4f)
            .background(
                color = if (hervorgehoben) akzent else Color(0.16f, 0.16f, 0.16f),
                shape = RoundedCornerShape(14.dp)
            )
            .clickable(enabled = aktiv, onClick = onClick)
            .height(72.dp)
            .padding(horizontal = 18.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Feldsymbol(art = symbolart, groesse = 24.dp)
        Text(
            text = beschriftung,
            color = Color.White,
            style = Hausschrift.haus(19f, FontWeight.SemiBold)
        )
    }
}
