/*
 * Renders the recording screen from an AufnahmeModell by reading its state (title, duration,
 * running and paused flags, photos, messages, error) and wiring its actions (starten, pausieren,
 * fortsetzen, beenden, verwerfen) to buttons. The model is attached with anschliessen when the
 * screen enters composition and released with loesen when it leaves. Two local flags open the
 * discard confirmation and the photo chooser overlay, while the error dialog is driven directly by
 * modell.fehler and closed by setting it to null. RunderKnopf, HausDialog, knopfEtikett and the
 * colour and size values are declared public, the rest is private to this screen.
 */
package ch.talviro.feldmodul

import android.graphics.Bitmap
import androidx.compose.foundation.Image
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
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ch.talviro.feldmodul.kern.AufnahmeZustand
import ch.talviro.feldmodul.kern.Fotostand

/**
 * Der eigene Aufnahme-Bildschirm als Hausansicht auf schwarzem Grund: Titel oben, Uhr und Lage in der
 * Mitte, die Knöpfe am Boden, darüber bei Bedarf die Foto-Auswahl und die Dialoge.
 */
@Composable
fun AufnahmeAnsicht(modell: AufnahmeModell) {
    // Held with remember, not rememberSaveable, so an open discard dialog survives recomposition
    // but not a configuration change.
    var verwerfenOffen by remember { mutableStateOf(false) }
    // Set only by the photo button when a scan or library option exists; cleared through
    // FotoWahl's onDone.
    var fotoWahlOffen by remember { mutableStateOf(false) }

    // Keyed on the model, so each model is connected once when it enters composition and torn
    // down once when it leaves or is replaced, not on every recomposition.
    DisposableEffect(modell) {
        modell.anschliessen()
        onDispose { modell.loesen() }
    }

    // The Box stacks the chooser overlay on top of the column because FotoWahl is emitted after
    // it, so the overlay covers the whole screen and catches taps.
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        Column(
            Modifier.fillMaxSize().safeDrawingPadding(),
            verticalArrangement = Arrangement.spacedBy(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Oben der Titel, mittig die Uhr mit Lage, Meldung und Fotoleiste, unten der Knopfblock.
            Text(
                text = modell.titel,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp).padding(top = 28.dp),
                color = Color.White.copy(alpha = 0.75f),
                textAlign = TextAlign.Center,
                maxLines = 3,
                style = Hausschrift.haus(17f, FontWeight.SemiBold),
            )
            // Together with the second weighted spacer this splits the leftover height evenly,
            // keeping the clock block centred between title and buttons.
            Spacer(Modifier.weight(1f))
            Uhr(modell.dauer)
            Lage(modell.laeuft, lageText(modell))
            // meldung yields null when there is nothing to say, and only then is the highlighted
            // box left out.
            meldung(modell)?.let { s ->
                Text(
                    s,
                    modifier = Modifier
                        .padding(horizontal = 24.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(akzent.copy(alpha = 0.22f))
                        .padding(16.dp),
                    color = Color.White,
                    textAlign = TextAlign.Center,
                    style = Hausschrift.haus(16f),
                )
            }
            // The photo strip takes no space at all until the first photo exists.
            if (modell.fotos.isNotEmpty()) {
                Fotoleiste(modell.fotos)
            }
            Spacer(Modifier.weight(1f))
            // onFoto only opens the chooser; the actual capture choice is made inside FotoWahl.
            Knoepfe(modell, onFoto = { fotoWahlOffen = true }, Modifier.padding(bottom = 8.dp))
            Abbrechen(modell.begonnen, Modifier.padding(bottom = 24.dp)) {
                // Vor dem Start ist es ein einfaches Zurück, ohne Dialog.
                if (modell.begonnen) verwerfenOffen = true else modell.verwerfen()
            }
        }

        // The overlay sits inside the Box, so it covers the screen content; the two dialogs below
        // are AlertDialog windows and appear above it.
        if (fotoWahlOffen) {
            FotoWahl(modell, onDone = { fotoWahlOffen = false })
        }
    }

    if (verwerfenOffen) {
        HausDialog(
            titel = "Aufnahme verwerfen?",
            text = "Das Aufgenommene wird gelöscht und lässt sich nicht zurückholen.",
            bestaetigen = "Verwerfen",
            abbrechen = "Weiter aufnehmen",
            beiBestaetigen = {
                verwerfenOffen = false
                modell.verwerfen()
            },
            beiAbbrechen = { verwerfenOffen = false },
        )
    }
    // The error dialog has no confirm button because bestaetigen is null; both the Verstanden
    // button and a dismiss request clear modell.fehler, which removes the dialog on the next
    // recomposition.
    modell.fehler?.let { f ->
        HausDialog(
            titel = "Das hat nicht geklappt",
            text = f,
            bestaetigen = null,
            abbrechen = "Verstanden",
            beiBestaetigen = {},
            beiAbbrechen = { modell.fehler = null },
        )
    }
}

// MARK: - Bestandteile

@Composable
private fun Uhr(dauer: Double) {
    // Jedes Zeichen in einer eigenen, zentrierten Box fester Breite; der Doppelpunkt bekommt eine schmalere.
    val text = AufnahmeModell.dauerText(dauer)
    // Fixed widths derived from the clock size keep the digits from shifting as they change: with
    // UHR_GROESSE 72 a digit box is 43.2 dp and a colon box 23.04 dp.
    val ziffer = UHR_GROESSE * 0.6f
    val trenner = UHR_GROESSE * 0.32f
    val schrift = Hausschrift.uhr(UHR_GROESSE)
    Row(
        // Die Zeile wird als Ganzes vorgelesen, nicht Zeichen für Zeichen.
        modifier = Modifier.clearAndSetSemantics { contentDescription = text },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // One box per character, so a text of four digits and one colon gives a row 4 × 43.2 +
        // 23.04 = 195.84 dp wide.
        for (zeichen in text) {
            Box(
                modifier = Modifier.width((if (zeichen == ':') trenner else ziffer).dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(text = zeichen.toString(), color = Color.White, style = schrift)
            }
        }
    }
}

/**
 * Status line with a small dot and the text from lageText; the dot takes the accent colour only
 * while recording runs.
 */
@Composable
private fun Lage(laeuft: Boolean, text: String) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Box(
            Modifier
                .size(12.dp)
                .clip(CircleShape)
                .background(if (laeuft) akzent else Color.White.copy(alpha = 0.35f)),
        )
        Text(text, color = Color.White.copy(alpha = 0.85f), style = Hausschrift.haus(20f, FontWeight.Medium))
    }
}

/**
 * Order decides ties: if laeuft and pausiert were both true the text is "Aufnahme läuft", and
 * "Fertig" shows only when neither flag is set; every other state falls to "Bereit".
 */
private fun lageText(modell: AufnahmeModell): String = when {
    modell.laeuft -> "Aufnahme läuft"
    modell.pausiert -> "Angehalten"
    modell.zustand == AufnahmeZustand.Zustand.beendet -> "Fertig"
    else -> "Bereit"
}

/** Die anzuzeigende Meldung: Hinweis vor Zuordnungshinweis, die Speicherwarnung nur vor dem Start. */
private fun meldung(modell: AufnahmeModell): String? = when {
    // An empty string counts as no message, so a non-empty hinweis hides the others completely;
    // with both hints empty and begonnen true, even a set speicherWarnung yields null.
    modell.hinweis.isNotEmpty() -> modell.hinweis
    modell.zuordnungshinweis.isNotEmpty() -> modell.zuordnungshinweis
    !modell.begonnen && modell.speicherWarnung.isNotEmpty() -> modell.speicherWarnung
    else -> null
}

@Composable
private fun Fotoleiste(fotos: List<AufnahmeModell.Fotobeleg>) {
    Column(
        Modifier.padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // aufnahmezeile may return null, in which case the count line is omitted and only the
        // thumbnails remain.
        Fotostand.aufnahmezeile(fotos.size)?.let { zeile ->
            Text(zeile, color = Color.White.copy(alpha = 0.8f), style = Hausschrift.haus(16f, FontWeight.Medium))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // At most four thumbnails are drawn, while the count line above is still computed from
            // the full list size.
            for (foto in fotos.take(4)) {
                Daumennagel(foto.dateiname)
            }
        }
    }
}

/** Der Startknopf ist bedienbar, wenn der Start erlaubt ist und kein Sofortstart läuft. */
private fun startKnopfBereit(modell: AufnahmeModell): Boolean =
    modell.startErlaubt && !modell.sofortstartLaeuft

@Composable
private fun Knoepfe(modell: AufnahmeModell, onFoto: () -> Unit, modifier: Modifier = Modifier) {
    // The big start button appears only while nothing has begun and no instant start is running;
    // once a Sofortstart is under way the three-button row appears, dimmed until begonnen turns
    // true.
    if (!modell.begonnen && !modell.sofortstartLaeuft) {
        // Vor dem Start nur der große Aufnahmeknopf.
        val bereit = startKnopfBereit(modell)
        // aktiv false disables the click inside RunderKnopf, and the alpha of 0.35 shows the same
        // state visually.
        RunderKnopf(
            symbol = Symbolart.mikrofon,
            beschriftung = "Aufnahme starten",
            farbe = akzent,
            groesse = 120f,
            symbolGroesse = 46f,
            aktiv = bereit,
            modifier = modifier.alpha(if (bereit) 1f else 0.35f),
            handlung = modell::starten,
        )
    } else {
        // Solange die Aufnahme noch nicht begonnen hat, ist die Reihe abgeblendet.
        val bereit = modell.begonnen
        // The alpha applies to the whole row, while among its buttons only Fertig receives bereit
        // as its aktiv flag.
        Row(
            modifier = (if (bereit) modifier else modifier.alpha(0.35f)),
            horizontalArrangement = Arrangement.spacedBy(KNOPF_ABSTAND.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Both side slots fall back to Platzhalter, so the row keeps three columns and Fertig
            // stays in the same place.
            LinksFotoScan(modell, onFoto)
            MitteKnopf(modell)
            RunderKnopf(
                symbol = Symbolart.haken,
                beschriftung = "Fertig",
                farbe = grau,
                aktiv = bereit,
                handlung = modell::beenden,
            )
        }
    }
}

/** Links der Foto-Knopf; gibt es Scan oder Bibliothek, öffnet er die Auswahl. */
@Composable
private fun LinksFotoScan(modell: AufnahmeModell, onFoto: () -> Unit) {
    when {
        // With neither scan nor library available the tap calls beiFoto directly; if either exists
        // it opens the chooser instead, which lists the photo entry plus the extra options.
        modell.beiFoto != null -> RunderKnopf(
            symbol = Symbolart.foto,
            beschriftung = "Foto",
            farbe = grau,
            handlung = { if (modell.beiScan == null && modell.beiBibliothek == null) modell.beiFoto?.invoke() else onFoto() },
        )
        // Ohne Foto-Baustein hält ein Platzhalter den Platz frei.
        else -> Platzhalter()
    }
}

@Composable
private fun MitteKnopf(modell: AufnahmeModell) {
    when {
        // laeuft is checked first, so a running recording always shows Pause; Weiter appears only
        // when not running and fortsetzenMoeglich is true, otherwise an empty slot.
        modell.laeuft -> RunderKnopf(
            symbol = Symbolart.pause,
            beschriftung = "Pause",
            farbe = akzent,
            handlung = modell::pausieren,
        )
        modell.fortsetzenMoeglich -> RunderKnopf(
            symbol = Symbolart.mikrofon,
            beschriftung = "Weiter",
            farbe = akzent,
            handlung = modell::fortsetzen,
        )
        else -> Platzhalter()
    }
}

/** Auswahl zwischen Foto, Scan und Bibliothek auf abgedunkeltem Grund; ein Tipp daneben schließt sie. */
@Composable
private fun FotoWahl(modell: AufnahmeModell, onDone: () -> Unit) {
    // The dimmed backdrop is itself clickable and calls onDone, which is how a tap beside the card
    // closes the chooser.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.55f))
            .clickable(onClick = onDone),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 40.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(karteGrund),
            horizontalAlignment = Alignment.Start,
        ) {
            // Each entry closes the overlay before invoking its callback; the photo entry is
            // always listed because the chooser is only reachable when beiFoto is set.
            WahlEintrag(Symbolart.foto, "Foto aufnehmen") {
                onDone(); modell.beiFoto?.invoke()
            }
            // Separators are emitted only in front of the optional entries, so there is never a
            // line above the first row.
            if (modell.beiScan != null) {
                Trenner()
                WahlEintrag(Symbolart.scanner, "Dokument scannen") {
                    onDone(); modell.beiScan?.invoke()
                }
            }
            if (modell.beiBibliothek != null) {
                Trenner()
                WahlEintrag(Symbolart.bibliothek, "Aus Bibliothek wählen") {
                    onDone(); modell.beiBibliothek?.invoke()
                }
            }
        }
    }
}

/**
 * One full-width tappable row of the chooser, with the icon in the accent colour and the title
 * beside it.
 */
@Composable
private fun WahlEintrag(symbol: Symbolart, titel: String, handlung: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = handlung)
            .padding(horizontal = 20.dp, vertical = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Feldsymbol(symbol, groesse = 26.dp, farbe = akzent)
        Text(titel, color = Color.White, style = Hausschrift.haus(17f, FontWeight.Medium))
    }
}

@Composable
private fun Trenner() {
    // A 1 dp hairline at 8 percent white between chooser entries.
    Box(Modifier.fillMaxWidth().height(1.dp).background(Color.White.copy(alpha = 0.08f)))
}

@Composable
private fun Platzhalter() {
    Column(
        // Leerer Platzhalter in Knopfgröße, für Bildschirmleser stumm.
        Modifier.clearAndSetSemantics { },
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // KNOPF_KANTE is also RunderKnopf's default size, so the placeholder occupies exactly the
        // footprint of a default button plus its caption line.
        Box(Modifier.size(KNOPF_KANTE.dp))
        // Leere Zeile in Höhe einer Knopfbeschriftung.
        Text(" ", color = Color.White, style = Hausschrift.haus(13f, FontWeight.Medium))
    }
}

@Composable
private fun Abbrechen(begonnen: Boolean, modifier: Modifier = Modifier, handlung: () -> Unit) {
    // The label follows begonnen, matching the caller, which shows the confirmation dialog only
    // after the start and otherwise discards directly.
    val text = if (begonnen) "Aufnahme verwerfen" else "Zurück"
    Text(
        text,
        modifier = modifier.clickable(onClick = handlung).padding(horizontal = 24.dp, vertical = 8.dp),
        color = Color.White.copy(alpha = 0.55f),
        style = Hausschrift.haus(16f),
    )
}

@Composable
private fun Daumennagel(dateiname: String?) {
    // Die Vorschau wird in Kantengröße geladen, nicht in voller Auflösung.
    var bild by remember(dateiname) { mutableStateOf<Bitmap?>(null) }
    var abgewandert by remember(dateiname) { mutableStateOf(false) }
    // The 56 dp edge converted to pixels for the current screen, for example 154 px at a density
    // of 2.75.
    val pxKante = with(LocalDensity.current) { 56.dp.roundToPx() }
    LaunchedEffect(dateiname) {
        // Without a file name nothing is loaded and the thumbnail keeps the neutral photo symbol.
        val datei = dateiname ?: return@LaunchedEffect
        // When loading yields no bitmap, a file that no longer exists is treated as transferred
        // and shown with a check mark and the description "Foto übertragen"; an existing but
        // unreadable file keeps the photo symbol.
        Fotovorschau.laden(datei, pxKante) { geladen ->
            bild = geladen
            if (geladen == null) abgewandert = !Fotovorschau.dateiVorhanden(datei)
        }
    }
    Box(
        Modifier
            .size(56.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(Color(0.18f, 0.18f, 0.18f))
            .clearAndSetSemantics { contentDescription = if (abgewandert) "Foto übertragen" else "Foto" },
        contentAlignment = Alignment.Center,
    ) {
        // Copied into a local value so the null check smart-casts; the delegated state property
        // cannot be smart-cast directly.
        val b = bild
        if (b != null) {
            Image(b.asImageBitmap(), contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } else {
            Feldsymbol(
                if (abgewandert) Symbolart.haken else Symbolart.foto,
                groesse = 22.dp,
                farbe = Color.White.copy(alpha = 0.5f),
            )
        }
    }
}

/**
 * Die gemeinsame runde Schaltfläche mit Symbol und Beschriftung darunter; für Bildschirmleser trägt
 * sie die Beschriftung als Ganzes.
 */
@Composable
fun RunderKnopf(
    symbol: Symbolart,
    beschriftung: String,
    farbe: Color,
    groesse: Float = KNOPF_KANTE,
    symbolGroesse: Float = 30f,
    aktiv: Boolean = true,
    modifier: Modifier = Modifier,
    handlung: () -> Unit,
) {
    // clickable comes before knopfEtikett, and the merged semantics combine icon and caption into
    // one node announced with beschriftung; aktiv false leaves the button visible but not
    // clickable.
    Column(
        modifier
            .clickable(enabled = aktiv, onClick = handlung)
            .knopfEtikett(beschriftung),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            Modifier
                .size(groesse.dp)
                .clip(CircleShape)
                .background(farbe),
            contentAlignment = Alignment.Center,
        ) {
            Feldsymbol(symbol, symbolGroesse.dp, Color.White)
        }
        Text(beschriftung, color = Color.White.copy(alpha = 0.8f), style = Hausschrift.haus(13f, FontWeight.Medium))
    }
}

/** Der Dialog im Hausstil. */
@Composable
fun HausDialog(
    titel: String,
    text: String,
    bestaetigen: String?,
    abbrechen: String,
    beiBestaetigen: () -> Unit,
    beiAbbrechen: () -> Unit,
) {
    // Tapping outside or pressing back calls beiAbbrechen, so dismissing always behaves like the
    // cancel button; with bestaetigen null the confirm slot stays empty.
    AlertDialog(
        onDismissRequest = beiAbbrechen,
        confirmButton = {
            if (bestaetigen != null) {
                TextButton(onClick = beiBestaetigen) {
                    Text(bestaetigen, color = akzent, style = Hausschrift.haus(16f, FontWeight.Medium))
                }
            }
        },
        dismissButton = {
            TextButton(onClick = beiAbbrechen) {
                Text(abbrechen, color = Color.White.copy(alpha = 0.8f), style = Hausschrift.haus(16f, FontWeight.Medium))
            }
        },
        title = { Text(titel, color = Color.White, style = Hausschrift.haus(17f, FontWeight.SemiBold)) },
        text = { Text(text, color = Color.White.copy(alpha = 0.8f), style = Hausschrift.haus(16f)) },
        containerColor = karteGrund,
    )
}

/** Fasst das Element für Bildschirmleser zusammen und gibt ihm die Beschriftung. */
fun Modifier.knopfEtikett(etikett: String): Modifier =
    semantics(mergeDescendants = true) { contentDescription = etikett }

val akzent = Hausfarben.orange
val grau = Color.White.copy(alpha = 0.16f)
val karteGrund = Color(0.153f, 0.153f, 0.165f)
/**
 * Horizontal gap in dp between the three buttons of the row while recording.
 */
private const val KNOPF_ABSTAND = 32f
/**
 * Default edge in dp of RunderKnopf and the size of Platzhalter; changing it resizes both
 * together.
 */
const val KNOPF_KANTE = 72f
/**
 * Base size of the clock font, from which the per-character box widths are derived.
 */
private const val UHR_GROESSE = 72f
