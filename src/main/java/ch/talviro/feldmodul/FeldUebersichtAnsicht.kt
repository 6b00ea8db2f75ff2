package ch.talviro.feldmodul

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import ch.talviro.feldmodul.kern.AbmeldeEntscheid
import ch.talviro.feldmodul.kern.Sitzungswechsel
import ch.talviro.feldmodul.kern.Uebersicht

/**
 * Die Hauptseite des Gastes ([FeldUebersichtAnsicht]) — der
 * Posten-Stapel, die Leiste am Fuß und die Rückfragen und Meldungen
 * darüber.
 *
 * Der Stand kommt aus [UebersichtModell]; hier wird gezeigt und
 * getippt.
 */
private const val TAG = "Feldmodul/rahmen"

@Composable
fun FeldUebersichtAnsicht(
    rahmen: FeldRahmenModell,
    modifier: Modifier = Modifier,
) {
    // remember keeps the model alive across recompositions; it is only rebuilt if this view leaves
    // the composition.
    val modell = remember { UebersichtModell() }
    // Holds the post whose discard is being asked about; null means no prompt is open.
    val warnung = remember { mutableStateOf<FeldPosten?>(null) }
    // Rückfrage vor dem Abmelden: den Warntext aus [AbmeldeEntscheid]
    // bekommt das Fenster erst beim Zeigen
    val zuAbmelden = remember { mutableStateOf(false) }
    // Rückfrage „Aufnahme läuft": Abmelden käme dem Verwerfen des
    // aufgenommenen Tons gleich — gewarnt wird mit dem eigenen Satz
    // aus [Abmeldeweg]
    val aufnahmeRueckfrage = remember { mutableStateOf<String?>(null) }
    // Rückfrage vor dem Neu-Anmelden: die Warnung dazu kommt aus
    // [Sitzungswechsel]
    val zuErneuern = remember { mutableStateOf(false) }
    // bei jedem neuen Meldungsstand neu lesen
    DisposableEffect(rahmen.meldungsstand) {
        // The DisposableEffect re-reads the model when it is first shown and on every change of
        // meldungsstand; there is nothing to clean up, so onDispose stays empty.
        modell.lesen()
        onDispose { }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Ueberschrift
        Text(
            text = modell.ueberschrift,
            modifier = Modifier
                .fillMaxWidth()
                .background(Color(0.08f, 0.08f, 0.08f))
                .padding(horizontal = 16.dp, vertical = 12.dp),
            color = Color.White.copy(alpha = 0.85f),
            style = Hausschrift.haus(size = 15f, weight = FontWeight.Medium),
        )
        Trennstrich()
        // Der Posten-Stapel — scrollt, wenn er länger wird als der
        // Bildschirm. Die Posten-ID als Schlüssel hält jeden Eintrag
        // an seinem Posten, auch wenn Posten davor wegfallen.
        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            val posten = modell.posten
            // Post IDs have to be unique within the list, because LazyColumn does not allow
            // duplicate keys.
            items(posten, key = { it.id }) { eintrag ->
                Postenkarte(
                    posten = eintrag,
                    onNochmal = { modell.nochmal(eintrag) },
                    onAusweg = { warnung.value = eintrag },
                )
            }
        }
        Trennstrich()
        // Der Fuß: die Fusszeile und die Knöpfe zum Neu-Anmelden und
        // Abmelden
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color(0.08f, 0.08f, 0.08f))
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                text = modell.fusszeile,
                modifier = Modifier.fillMaxWidth(),
                color = Color.White.copy(alpha = 0.6f),
                style = Hausschrift.haus(size = 13f),
            )
            // Neu anmelden nur, wenn der Abmeldeweg es zulässt
            if (Abmeldeweg.erneuernMoeglich) {
                Erneuernknopf(onClick = { zuErneuern.value = true })
            }
            Abmeldeknopf(onClick = { zuAbmelden.value = true })
        }
    }

    // Rückfrage, bevor ein Posten verworfen wird
    warnung.value?.let { posten ->
        val text = Uebersicht.warnungBeimVerwerfen(posten.inhalt)
        HausDialog(
            titel = "Wirklich verwerfen?",
            text = text,
            bestaetigen = "Verwerfen",
            abbrechen = "Behalten",
            beiBestaetigen = { modell.verwerfen(posten); warnung.value = null },
            beiAbbrechen = { warnung.value = null },
        )
    }

    // Meldungen des Modells, wenn etwas nicht geklappt hat
    modell.fehler?.let { meldung ->
        HausDialog(
            titel = "Das hat nicht geklappt",
            text = meldung,
            bestaetigen = null,
            abbrechen = "Verstanden",
            beiBestaetigen = {},
            beiAbbrechen = { modell.fehlerWeg() },
        )
    }

    // Abmelden — erst fragen; die Warnung liefert [AbmeldeEntscheid]
    // nach der Zahl der Posten
    if (zuAbmelden.value) {
        // The warning is built from the number of posts at the moment the dialog is shown, not
        // when the button was tapped, so it reflects the current stack.
        val text = AbmeldeEntscheid.warnungVorAbmelden(modell.posten.size)
        HausDialog(
            titel = "Abmelden?",
            text = text,
            bestaetigen = "Abmelden",
            abbrechen = "Bleiben",
            beiBestaetigen = {
                zuAbmelden.value = false
                abmelden(modell, aufnahmeVerwerfen = false) { klartext ->
                    aufnahmeRueckfrage.value = klartext
                }
            },
            beiAbbrechen = { zuAbmelden.value = false },
        )
    }

    // „Es läuft noch eine Aufnahme": abmelden hieße, den gerade
    // aufgenommenen Ton verwerfen — erst dieses Fenster trägt die
    // Entscheidung weiter
    aufnahmeRueckfrage.value?.let { klartext ->
        HausDialog(
            titel = "Es läuft noch eine Aufnahme",
            text = klartext,
            bestaetigen = "Abmelden und Aufnahme verwerfen",
            abbrechen = "Bleiben",
            beiBestaetigen = {
                aufnahmeRueckfrage.value = null
                abmelden(modell, aufnahmeVerwerfen = true) { klartext ->
                    aufnahmeRueckfrage.value = klartext
                }
            },
            beiAbbrechen = { aufnahmeRueckfrage.value = null },
        )
    }

    // Neu anmelden — erst fragen, mit der Warnung aus [Sitzungswechsel]
    if (zuErneuern.value) {
        // Like the logout, the warning is computed from the current post count each time the
        // dialog is composed.
        val text = Sitzungswechsel.warnung(modell.posten.size)
        HausDialog(
            titel = "Neu anmelden?",
            text = text,
            bestaetigen = "Neu anmelden",
            abbrechen = "Bleiben",
            beiBestaetigen = {
                zuErneuern.value = false
                erneuern(modell)
            },
            beiAbbrechen = { zuErneuern.value = false },
        )
    }
}

@Composable
private fun Trennstrich() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(Color.White.copy(alpha = 0.12f)),
    )
}

/** Der Abmeldeknopf am Fuß der Seite — leise gerahmt, hervorgehoben
 *  nur durch seine Farbe; abgemeldet wird erst nach der Rückfrage. */
@Composable
private fun Abmeldeknopf(onClick: () -> Unit) {
    Fussknopf(Symbolart.abmelden, "Abmelden", Color(1f, 0.5f, 0.45f), onClick) // korallrot
}

// Der Knopf zum Neu-Anmelden, in der Akzentfarbe
@Composable
private fun Erneuernknopf(onClick: () -> Unit) {
    Fussknopf(Symbolart.neuAnmelden, "Neu anmelden", akzent, onClick)
}

// vereinigt den Abmelde- und den Neu-Anmelden-Knopf — nur Symbol,
// Wort und Farbe unterscheiden sie
@Composable
private fun Fussknopf(
    art: Symbolart,
    text: String,
    farbe: Color,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .background(Color(0.16f, 0.16f, 0.16f), RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .knopfEtikett(text)
            .padding(horizontal = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Feldsymbol(art, groesse = 18.dp, farbe = farbe)
        Text(
            text = text,
            color = farbe,
            style = Hausschrift.haus(size = 16f, weight = FontWeight.SemiBold),
        )
    }
}

/**
 * Meldet über [Abmeldeweg] ab. Verlangt der Weg eine Rückfrage, geht
 * ihr Klartext an [rueckfrageZeigen]; sonst geht es ins Büro, und das
 * Modell liest den Stand neu.
 */
private fun abmelden(
    modell: UebersichtModell,
    aufnahmeVerwerfen: Boolean,
    rueckfrageZeigen: (String) -> Unit,
) {
    // A first call with aufnahmeVerwerfen = false can come back as rueckfrage; only the recording
    // prompt calls again with true, so recorded sound is only discarded after the guest has
    // confirmed it.
    when (val ergebnis = Abmeldeweg.gehen(verwerfenBestaetigt = aufnahmeVerwerfen)) {
        is Abmeldeweg.Ergebnis.rueckfrage -> rueckfrageZeigen(ergebnis.klartext)
        is Abmeldeweg.Ergebnis.abgemeldet -> {
            // The logout is recorded before the switch is attempted, so it stays noted even if
            // building the Büro view fails below.
            BueroUebergang.abmeldungMerken()
            if (BueroUebergang.insBuero()) {
                modell.lesen()
            } else {
                // Der Weg ins Büro liess sich nicht aufbauen: Ziel
                // vergessen und den Gast bitten, die App neu zu starten
                BueroUebergang.zielVergessen()
                // The model is re-read on this path as well, because the logout itself has already
                // succeeded and only the view is missing; the message is set after re-reading.
                modell.lesen()
                modell.melden(
                    "Abgemeldet — aber die gewohnte Ansicht liess sich nicht " +
                        "aufbauen. Bitte die App einmal schliessen und neu starten.",
                )
            }
        }
    }
}

/**
 * Neu anmelden: die Erneuerung vormerken, ins Büro wechseln und erst
 * dann die Sitzung erneuern ([Abmeldeweg.sitzungErneuern]). Gelingt
 * der Wechsel nicht, bleibt die Sitzung, und der Gast bekommt eine
 * Meldung.
 */
private fun erneuern(modell: UebersichtModell) {
    // vormerken, bevor ins Büro gewechselt wird
    BueroUebergang.erneuerungMerken()
    // The erneuerung is recorded before the switch and cleared again here, so a failed switch
    // leaves no pending renewal behind; the session itself is only renewed after the switch has
    // succeeded.
    if (!BueroUebergang.insBuero()) {
        BueroUebergang.zielVergessen()
        modell.melden(
            "Die Anmeldemaske liess sich nicht aufbauen. Es ist nichts verloren gegangen " +
                "— bitte die App einmal schliessen und neu starten.",
        )
        return
    }
    // Runs only once the switch into the Büro has succeeded; if it fails, the early return above
    // keeps the current session as it is.
    Abmeldeweg.sitzungErneuern()
}

/** Eine Postenkarte: Titel mit Merkmal, Untertitel, Klartext, Auswege. */
@Composable
internal fun Postenkarte(
    posten: FeldPosten,
    onNochmal: () -> Unit,
    onAusweg: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(zeilenGrund, RoundedCornerShape(12.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) leaves the label its natural width; a long title is cut off with an
            // ellipsis instead of pushing the label aside.
            Text(
                text = posten.inhalt.titel,
                modifier = Modifier.weight(1f),
                color = Color.White,
                style = Hausschrift.haus(size = 18f, weight = FontWeight.SemiBold),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = merkmalVon(posten),
                modifier = Modifier
                    .background(
                        merkmalfarbeVon(posten).copy(alpha = 0.18f),
                        RoundedCornerShape(6.dp),
                    )
                    .padding(horizontal = 8.dp, vertical = 3.dp),
                color = merkmalfarbeVon(posten),
                style = Hausschrift.haus(size = 12f, weight = FontWeight.SemiBold),
            )
        }
        Text(
            text = posten.inhalt.untertitel,
            color = Color.White.copy(alpha = 0.65f),
            style = Hausschrift.haus(size = 14f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Text(
            text = posten.inhalt.klartext,
            modifier = Modifier.fillMaxWidth(),
            color = Color.White.copy(alpha = 0.85f),
            style = Hausschrift.haus(size = 15f),
        )
        // Die Auswege, gleich breit nebeneinander; gibt es keine,
        // fällt die Reihe weg
        if (posten.inhalt.auswege.isNotEmpty()) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each way out gets weight 1f, so n buttons share the width equally: with two,
                // each takes half of the width minus the 10 dp gap.
                for (ausweg in posten.inhalt.auswege) {
                    Auswegknopf(
                        ausweg = ausweg,
                        onClick = {
                            if (ausweg == Uebersicht.Ausweg.nochmal) {
                                onNochmal()
                            } else {
                                onAusweg()
                            }
                        },
                        // den Knöpfen gleich viel Breite
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
    }
}

// ein Auswegknopf der Postenkarte — Nochmal in der Akzentfarbe, der
// andere Ausweg dunkel mit korallroter Schrift
@Composable
private fun Auswegknopf(
    ausweg: Uebersicht.Ausweg,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val nochmal = ausweg == Uebersicht.Ausweg.nochmal
    val text = Uebersicht.knopftext(ausweg)
    Box(
        modifier = modifier
            .height(56.dp)
            .background(
                if (nochmal) akzent else Color(0.20f, 0.20f, 0.20f),
                RoundedCornerShape(10.dp),
            )
            .clickable(onClick = onClick)
            .knopfEtikett(text),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = if (nochmal) Color.Black else Color(1f, 0.5f, 0.45f), // korallrot
            style = Hausschrift.haus(size = 16f, weight = FontWeight.SemiBold),
        )
    }
}

/** Das Merkmal in der Karte, aus der Lage. */
private fun merkmalVon(posten: FeldPosten): String = when (posten.inhalt.lage) {
    Uebersicht.Lage.wartet -> "wartet"
    Uebersicht.Lage.unterwegs -> "unterwegs"
    // wartetAufProtokoll shows the same label as wartet, so both look alike on the card;
    // merkmalfarbeVon gives them the same grey as well.
    Uebersicht.Lage.wartetAufProtokoll -> "wartet"
    Uebersicht.Lage.haengt -> "hängt"
}

/** Die Farbe des Merkmals. */
private fun merkmalfarbeVon(posten: FeldPosten): Color = when (posten.inhalt.lage) {
    Uebersicht.Lage.unterwegs -> akzent
    Uebersicht.Lage.haengt -> Color(0.9f, 0.3f, 0.25f)
    Uebersicht.Lage.wartet,
    Uebersicht.Lage.wartetAufProtokoll -> Color(0.7f, 0.7f, 0.7f)
}
