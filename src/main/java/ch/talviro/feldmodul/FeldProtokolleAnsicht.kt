/*
 * Shows the list of protocols under one frame, with a header row that depends on whether the
 * caller may write. A list model is created once per composition and filled by lesen whenever
 * rahmenId changes. Navigation goes through rahmen.zu, either to create a protocol or to open one
 * from a tapped row. The two helpers at the end turn each protocol's row data into the subline and
 * the coloured badge.
 */
package ch.talviro.feldmodul

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import ch.talviro.feldmodul.kern.FeldNavigation
import ch.talviro.feldmodul.kern.Protokollzeile

/**
 * Die Protokolle unter einem Rahmen.
 *
 * Hat der Platz des Aufrufers **keine Schreibberechtigung**, erscheint kein
 * «Neues Protokoll»-Knopf, sondern ein Hinweis.
 */
@Composable
fun FeldProtokolleAnsicht(rahmen: FeldRahmenModell, rahmenId: Long, modifier: Modifier = Modifier) {
    // Remembered without a key, so the same model instance survives a change of rahmenId and is
    // only reloaded, not replaced.
    val modell = remember { ProtokollisteModell() }
    // Keyed on rahmenId, so lesen runs on first composition and again on every id change; there is
    // nothing to release on dispose.
    DisposableEffect(rahmenId) {
        modell.lesen(rahmenId)
        onDispose { }
    }

    Column(
        modifier = modifier.fillMaxSize().background(Color.Black),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Read during composition, so the header switches between button and notice whenever the
        // model's write flag changes.
        if (modell.darfSchreiben) {
            NeuesProtokollKnopf { rahmen.zu(FeldNavigation.Ort.neuesProtokoll(rahmenId)) }
        } else {
            NurMitlesenHinweis()
        }

        // The empty text is shown as title only when there are no entries; otherwise the title is
        // null.
        FeldListe(
            titel = if (modell.eintraege.isEmpty()) modell.leerText else null,
            fusszeile = modell.standzeile,
            aktualisieren = { modell.aktualisieren() },
        ) {
            // Keying by id keeps row identity across reloads; ids must be unique, since lazy lists
            // reject duplicate keys.
            items(modell.eintraege, key = { it.id }) { protokoll ->
                FeldZeile(
                    titel = protokoll.zeile.titel,
                    wert = unterzeileVon(protokoll),
                    merkmal = merkmalVon(protokoll),
                    Modifier.feldZeilenGrund {
                        // Rows without a kennung still react to taps but navigate nowhere.
                        protokoll.kennung?.let { rahmen.zu(FeldNavigation.Ort.protokoll(it)) }
                    },
                )
            }
        }
    }
}

@Composable
private fun NeuesProtokollKnopf(onClick: () -> Unit) {
    // The whole full-width row is the click target, not just the icon or text.
    Row(
        modifier =
            Modifier.fillMaxWidth()
                .background(Color(0.08f, 0.08f, 0.08f))
                .clickable { onClick() }
                .height(60.dp)
                .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Feldsymbol(Symbolart.plus, groesse = 22.dp, farbe = akzent)
        Text("Neues Protokoll", color = akzent, style = Hausschrift.haus(18f, FontWeight.SemiBold))
    }
}

@Composable
private fun NurMitlesenHinweis() {
    Row(
        modifier =
            Modifier.fillMaxWidth()
                .background(Color(0.08f, 0.08f, 0.08f))
                .height(60.dp)
                .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            "Du kannst dieses Projekt mitlesen. Zum Mitschreiben braucht es einen Platz.",
            color = Color.White.copy(alpha = 0.7f),
            style = Hausschrift.haus(14f),
        )
    }
}

/**
 * A hinweis wins over the subline; an empty subline yields null, so the row shows no second line.
 */
private fun unterzeileVon(protokoll: FeldProtokoll): String? =
    if (protokoll.zeile.hinweis != null) {
        protokoll.zeile.hinweis
    } else {
        protokoll.zeile.unterzeile.ifEmpty { null }
    }

/**
 * Without a merkmal there is no badge; a stopped facility gets a red-orange badge, any other state
 * a grey one.
 */
private fun merkmalVon(protokoll: FeldProtokoll): Merkmal? {
    val symbol = protokoll.zeile.merkmal ?: return null
    return if (protokoll.zeile.lage is Protokollzeile.Lage.AnlageAngehalten) {
        Merkmal(text = symbol, farbe = Color(0.9f, 0.35f, 0.2f))
    } else {
        Merkmal(text = symbol, farbe = Color(0.7f, 0.7f, 0.7f))
    }
}
