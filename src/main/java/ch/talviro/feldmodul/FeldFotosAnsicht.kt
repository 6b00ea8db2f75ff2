/*
 * Builds the Compose photo screen: a button bar that starts photo capture or page scanning, a grid
 * of photo tiles followed by full-width notes, a footer line, and overlays for marking and for
 * errors. All list state sits in one FotolisteModell, which is reread on start, when kennung
 * changes and after each stored capture or scan. It is also told whenever rahmen.meldungsstand
 * changes. Tapping a tile goes through antippen, which either yields a Markierungsziel for the
 * marking view or posts a hint, and returned layers are saved back through the model. Each tile
 * loads its own thumbnail asynchronously.
 */
package ch.talviro.feldmodul

import android.graphics.Bitmap
import androidx.compose.foundation.Image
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ch.talviro.feldmodul.kern.Fotostand
import ch.talviro.feldmodul.kern.Protokollkennung
import kotlin.math.roundToInt

/**
 * Fotoansicht des Feldmoduls: Knopfleiste [Foto aufnehmen] [Seiten scannen],
 * ein Kachelfeld und die Fusszeile.
 *
 * Erfolgreich abgelegte Fotos aus Aufnahme und Scan werden danach neu
 * gelesen. Antippen einer Kachel öffnet die Markierungsansicht.
 */
@Composable
fun FeldFotosAnsicht(
    rahmen: FeldRahmenModell,
    kennung: Protokollkennung,
    modifier: Modifier = Modifier,
) {
    // Remembered without keys, so the same model outlives a change of kennung; the effect below
    // rereads it for the new kennung.
    val fotoliste = remember { FotolisteModell() }
    // Null means no overlay; a non-null target opens the marking view until its callback clears it
    // again.
    var markierungsziel by remember { mutableStateOf<Markierungsziel?>(null) }

    // Keyed on kennung, so it runs on first composition and again on each change, cancelling any
    // read still running from the previous key.
    LaunchedEffect(kennung) { fotoliste.lesen(kennung) }
    // Runs beiMeldung each time meldungsstand changes, with the kennung current at that moment; a
    // change of kennung alone does not rerun it, and there is nothing to release on dispose.
    DisposableEffect(rahmen.meldungsstand) {
        fotoliste.beiMeldung(rahmen.meldungsstand, kennung)
        onDispose { }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black),
    ) {
        Knopfleiste(
            fotoAufnehmen = {
                FotoAufnehmer.aufnehmen(kennung.lokal, kennung.serverId) { ausgang ->
                    when (ausgang) {
                        is FotoAufnehmer.Ausgang.eingereiht -> fotoliste.lesen(kennung)
                        is FotoAufnehmer.Ausgang.fehler -> fotoliste.melden(ausgang.grund)
                        // Cancelling the capture leaves the list and messages untouched.
                        FotoAufnehmer.Ausgang.abgebrochen -> Unit
                    }
                }
            },
            seitenScannen = {
                Dokumentenscanner.scannen(kennung.lokal, kennung.serverId) { ausgang ->
                    when (ausgang) {
                        is Dokumentenscanner.Ausgang.eingereiht -> {
                            fotoliste.lesen(kennung)
                            // A hint is shown only when the scanner delivered one alongside the
                            // stored pages.
                            ausgang.hinweis?.let(fotoliste::meldenHinweis)
                        }
                        is Dokumentenscanner.Ausgang.teilweise -> {
                            // A partial scan still stored some pages, so the list is reread before
                            // the message is shown.
                            fotoliste.lesen(kennung)
                            fotoliste.meldenTeilweise(ausgang.meldung)
                        }
                        is Dokumentenscanner.Ausgang.fehler -> fotoliste.melden(ausgang.grund)
                        Dokumentenscanner.Ausgang.abgebrochen -> Unit
                    }
                }
            },
        )

        HorizontalDivider(color = Color.White.copy(alpha = 0.12f))

        // Fits as many columns of at least 104dp as the width allows; for example, 360dp minus
        // 24dp padding leaves 336dp, and (336 + 8) / (104 + 8) gives 3 columns.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(minSize = 104.dp),
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            val fotos = fotoliste.fotos
            // Keyed by photo id, so each tile keeps its remembered preview state and animates when
            // the list changes; ids must be unique within the grid. Tiles are clickable only when
            // a preview is possible.
            items(
                fotos,
                key = { it.id },
            ) { foto ->
                Fotokachel(
                    foto = foto,
                    modifier = Modifier
                        .then(if (foto.kachel.vorschauMoeglich) Modifier.clickable { markierungsziel = antippen(foto, fotoliste) } else Modifier)
                        .animateItem(),
                )
            }
            // Gründe unter den Kacheln, jeweils über die volle Zeilenbreite
            val gruende = fotoliste.gruende
            // The note text itself is the key, so the notes must be distinct strings; each spans
            // the full row below the tiles.
            items(
                gruende,
                key = { it },
                span = { GridItemSpan(maxLineSpan) },
            ) { grund ->
                Fotohinweisfeld(text = grund)
            }
        }

        HorizontalDivider(color = Color.White.copy(alpha = 0.12f))

        // The footer sits outside the grid, so it stays fixed below it instead of scrolling.
        Text(
            text = fotoliste.fusszeile,
            style = Hausschrift.haus(13f),
            color = Color.White.copy(alpha = 0.6f),
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 10.dp),
        )
    }
    // Die Markierungsansicht liefert die Ebenen oder null zurück; nur
    // gelieferte Ebenen werden gespeichert.
    markierungsziel?.let { ziel ->
        Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
            // The view gets the original file and shapes. Its callback clears the target first, so
            // the overlay closes whether or not layers come back.
            FeldMarkierungsAnsicht(
                ziel.originalDatei,
                ziel.formen,
            ) { ebenen ->
                markierungsziel = null
                // Null means marking ended without a result, and nothing is saved; otherwise the
                // layers are stored against the target's current file.
                if (ebenen != null) {
                    fotoliste.markierungSpeichern(ziel.id, ziel.aktuelleDatei, ebenen, kennung)
                }
            }
        }
    }

    // The dialog stays up while the model holds an error; both confirming and dismissing call
    // fehlerWeg, which is expected to clear it.
    fotoliste.fehler?.let { meldung ->
        HausDialog(
            fotoliste.meldungstitel,
            meldung,
            null,
            "Verstanden",
            fotoliste::fehlerWeg,
            fotoliste::fehlerWeg,
        )
    }
}

/**
 * Antippen einer Kachel: liefert das Markierungsziel, oder null, wenn die
 * Kachel keine Datei hat oder ein Hinweis meldet, warum die Markierung nicht geht.
 */
internal fun antippen(foto: FeldFoto, fotoliste: FotolisteModell): Markierungsziel? {
    // A tile without a file name yields no target and no message.
    val dateiname = foto.dateiname ?: return null
    // When the photo's state forbids marking, Fotostand supplies a hint, which is posted instead
    // of opening the view.
    Fotostand.markierhinweis(foto.kachel.lage)?.let {
        fotoliste.meldenHinweis(it)
        return null
    }
    // Pairs the photo id and its file name with the original and shapes that Fotomarkierung
    // derives from the same name.
    return Markierungsziel(
        foto.id,
        dateiname,
        Fotomarkierung.original(dateiname),
        Fotomarkierung.formen(dateiname),
    )
}

// ── Knopfleiste ────────────────────────────────────────────────────────────

@Composable
private fun Knopfleiste(fotoAufnehmen: () -> Unit, seitenScannen: () -> Unit) {
    // Two equal-weight buttons split the 64dp bar, separated by a thin vertical line.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(leistenGrund)
            .height(64.dp),
    ) {
        LeistenKnopf(
            symbol = Symbolart.foto,
            text = "Foto aufnehmen",
            modifier = Modifier.weight(1f),
            onClick = fotoAufnehmen,
        )
        // A 1dp-wide line at full bar height acts as the divider between the halves.
        Box(
            modifier = Modifier
                .size(width = 1.dp, height = 64.dp)
                .background(Color.White.copy(alpha = 0.12f)),
        )
        LeistenKnopf(
            symbol = Symbolart.scanner,
            text = "Seiten scannen",
            modifier = Modifier.weight(1f),
            onClick = seitenScannen,
        )
    }
}

@Composable
private fun LeistenKnopf(
    symbol: Symbolart,
    text: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Because of fillMaxSize inside the weighted slot, the whole half of the bar reacts to taps,
    // not just the icon and text.
    Row(
        modifier = modifier
            .fillMaxSize()
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Feldsymbol(art = symbol, groesse = 21.dp, farbe = akzent)
        Text(
            text = text,
            style = Hausschrift.haus(16f, weight = FontWeight.SemiBold),
            color = akzent,
            maxLines = 1,
        )
    }
}

// ── Kachelmechanik ────────────────────────────────────────────────────────

/**
 * Hinweisfeld im Kachelfeld: sachlicher Text auf weichem Akzentgrund.
 */
@Composable
internal fun Fotohinweisfeld(text: String) {
    Text(
        text = text,
        style = Hausschrift.haus(14f),
        color = Hausfarben.orangeHinweisWeich,
        modifier = Modifier
            .fillMaxWidth()
            .background(akzent.copy(alpha = 0.14f), RoundedCornerShape(10.dp))
            .padding(12.dp),
    )
}

/**
 * Eine Foto-Kachel mit Miniaturvorschau oder Ersatzsymbol und dem Etikett
 * zum Stand des Fotos.
 */
@Composable
internal fun Fotokachel(foto: FeldFoto, modifier: Modifier = Modifier) {
    // Keyed on foto.id, so a different photo in this slot starts with no bitmap and no empty flag.
    var bild by remember(foto.id) { mutableStateOf<Bitmap?>(null) }
    // true, wenn keine Vorschau geladen werden konnte: dann Ersatzsymbol.
    var vorschauLeer by remember(foto.id) { mutableStateOf(false) }
    val dichte = LocalDensity.current
    // The thumbnail edge in pixels matches the 104dp tile height; at density 2.625 this is 273 px.
    val kantePx = with(dichte) { 104.dp.toPx() }.roundToInt()

    // Reruns when the id or file name changes; a bitmap already shown stays visible until the new
    // load reports back.
    LaunchedEffect(foto.id, foto.dateiname) {
        // Ohne mögliche Vorschau wird nichts geladen.
        if (!foto.kachel.vorschauMoeglich) return@LaunchedEffect
        val dateiname = foto.dateiname
        if (dateiname == null) {
            vorschauLeer = true
            return@LaunchedEffect
        }
        // A null result sets vorschauLeer, which switches the tile to the fallback symbol.
        Fotovorschau.laden(dateiname, kantePx) {
            bild = it
            vorschauLeer = it == null
        }
    }

    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(104.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(Color(0.14f, 0.14f, 0.14f)),
        contentAlignment = Alignment.BottomStart,
    ) {
        // The local copy allows a smart cast of the delegated state.
        val vorschau = bild
        if (vorschau != null) {
            Image(
                bitmap = vorschau.asImageBitmap(),
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
        } else if (!foto.kachel.vorschauMoeglich || vorschauLeer) {
            // Shown when no preview is possible or loading produced nothing; while loading is
            // still pending, the tile stays a plain grey area.
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                Feldsymbol(
                    art = ersatzsymbol(foto.kachel.lage),
                    groesse = 28.dp,
                    farbe = Color.White.copy(alpha = 0.45f),
                )
            }
        } else {
            // Vorschau wird noch geladen: neutrale Fläche ohne Symbol
        }

        // The label lands at the bottom left through the Box's contentAlignment, with its colour
        // chosen from the photo's state.
        Text(
            text = foto.kachel.etikett,
            style = Hausschrift.haus(11f, weight = FontWeight.SemiBold),
            color = Color.White,
            maxLines = 1,
            modifier = Modifier
                .padding(6.dp)
                .background(etikettfarbe(foto.kachel.lage), RoundedCornerShape(5.dp))
                .padding(horizontal = 6.dp, vertical = 3.dp),
        )
    }
}

/**
 * Transferred photos fall back to a check mark, all others to the camera symbol.
 */
private fun ersatzsymbol(lage: Fotostand.Lage): Symbolart = when (lage) {
    is Fotostand.Lage.Uebertragen -> Symbolart.haken
    else -> Symbolart.foto
}

/**
 * Haengt is matched by type and Verschwunden by equality, and both get red; Uebertragen gets dark
 * grey, and any other state a translucent black.
 */
private fun etikettfarbe(lage: Fotostand.Lage): Color = when (lage) {
    is Fotostand.Lage.Haengt, Fotostand.Lage.Verschwunden -> Color(0.8f, 0.25f, 0.15f).copy(alpha = 0.9f)
    Fotostand.Lage.Uebertragen -> Color(0.25f, 0.25f, 0.25f).copy(alpha = 0.9f)
    else -> Color.Black.copy(alpha = 0.65f)
}
