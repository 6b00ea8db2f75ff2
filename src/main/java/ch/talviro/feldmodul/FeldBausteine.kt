/*
 * Shared dark-theme building blocks for list screens: three colour values, a screen scaffold, a
 * row background modifier and a standard row layout. FeldListe stacks a pull-to-refresh lazy list,
 * an optional overlay and a footer inside a black column. Rows placed in its content can pair
 * feldZeilenGrund, which handles background, tapping and the bottom stroke, with FeldZeile, which
 * lays out the text. trennlinie is shared: it draws both the footer divider and every row's bottom
 * stroke, so changing it restyles both.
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/** Dunkler Grund der Listenzeilen. */
val zeilenGrund = Color(0.12f, 0.12f, 0.12f)

/**
 * Divider colour, white at 15% opacity, used above the footer in FeldListe and as the bottom
 * stroke of feldZeilenGrund.
 */
val trennlinie = Color.White.copy(alpha = 0.15f)

/**
 * Footer bar background, darker than zeilenGrund so the bar stands apart from the rows above it.
 */
val leistenGrund = Color(0.08f, 0.08f, 0.08f)

/**
 * Schlichter Listenbildschirm im Stil des Hauses — Zurückziehen-zum-Aktualisieren, optional ein
 * Hinweistext, der den Inhalt ersetzt, und eine Fußleiste mit Trennlinie. Der Inhalt wird als
 * `LazyColumn`-Bereich gegeben.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FeldListe(
    titel: String?,
    fusszeile: String,
    aktualisieren: suspend () -> Unit,
    modifier: Modifier = Modifier,
    overlay: (@Composable () -> Unit)? = null,
    inhalt: LazyListScope.() -> Unit,
) {
    // Scope bound to this composition; a refresh launched here is cancelled when FeldListe leaves
    // the composition.
    val scope = rememberCoroutineScope()
    val state = rememberPullToRefreshState()
    // Local flag driving the refresh indicator; remembered so it survives recomposition.
    var laeuft by remember { mutableStateOf(false) }

    // The weight on PullToRefreshBox below gives the list all height left over after the overlay
    // and footer take their own size.
    Column(modifier.fillMaxSize().background(Color.Black)) {
        PullToRefreshBox(
            isRefreshing = laeuft,
            onRefresh = {
                if (!laeuft) {
                    // Set before launching, so another pull while aktualisieren is still running
                    // is ignored by the guard above.
                    laeuft = true
                    scope.launch {
                        try {
                            aktualisieren()
                        } finally {
                            // Clears the indicator even when aktualisieren throws or is cancelled;
                            // the exception itself still propagates to the scope.
                            laeuft = false
                        }
                    }
                }
            },
            state = state,
            modifier = Modifier.weight(1f).fillMaxWidth(),
        ) {
            LazyColumn(Modifier.fillMaxSize()) {
                // A non-null titel shows only the centred hint text and inhalt is never called, so
                // the hint replaces the items while pull-to-refresh keeps working.
                if (titel != null) {
                    item {
                        Text(
                            text = titel,
                            color = Color.White.copy(alpha = 0.75f),
                            style = Hausschrift.haus(17f),
                            textAlign = TextAlign.Center,
                            modifier =
                                Modifier.fillMaxWidth()
                                    .padding(horizontal = 16.dp, vertical = 32.dp),
                        )
                    }
                } else {
                    inhalt()
                }
            }
        }

        // The overlay sits between list and footer, padded 16dp on the sides and bottom, and takes
        // only the height it needs.
        overlay?.let {
            Box(
                modifier = Modifier.padding(horizontal = 16.dp).padding(bottom = 16.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                it()
            }
        }

        HorizontalDivider(color = trennlinie)
        Text(
            text = fusszeile,
            color = Color.White.copy(alpha = 0.6f),
            style = Hausschrift.haus(13f),
            modifier =
                Modifier.fillMaxWidth()
                    .background(leistenGrund)
                    .padding(horizontal = 16.dp, vertical = 10.dp),
        )
    }
}

/**
 * Gemeinsamer Zeilengrund — dunkler Grund plus feiner Trennstrich unten.
 * [onTippen] macht die Zeile bedienbar; ohne ihn bleibt sie reine Darstellung.
 */
fun Modifier.feldZeilenGrund(onTippen: (() -> Unit)? = null): Modifier =
    this.fillMaxWidth()
        .background(zeilenGrund)
        .then(if (onTippen != null) Modifier.clickable(onClick = onTippen) else Modifier)
        .drawBehind {
            // drawBehind comes before padding in the chain, so it sees the full row size and the
            // stroke spans the 16dp side padding too; at density 2.0 the stroke is 2px tall, drawn
            // from size.height - 2 to the bottom edge.
            val strichhoehe = 1.dp.toPx()
            drawRect(
                color = trennlinie,
                topLeft = Offset(0f, size.height - strichhoehe),
                size = Size(size.width, strichhoehe),
            )
        }
        .padding(horizontal = 16.dp)

/**
 * Standardzeile einer Liste: Titel mit optionalem Merkmal, Untertitel darunter und ein dezenter
 * Winkel rechts.
 */
@Composable
fun FeldZeile(
    titel: String,
    wert: String? = null,
    merkmal: Merkmal? = null,
    modifier: Modifier = Modifier,
) {
    // heightIn sits before the vertical padding, so the outer row is at least 56dp and its content
    // area at least 56 - 2 × 12 = 32dp.
    Row(
        modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // weight(1f) gives the text column whatever width the spacer and symbol leave, so long
        // titles wrap or ellipsize instead of pushing the symbol off the row.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = titel,
                    color = Color.White,
                    style = Hausschrift.haus(18f, FontWeight.Medium),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // The badge uses merkmal.farbe twice: at 18% alpha as a rounded background and at
                // full strength for its text.
                if (merkmal != null) {
                    Box(
                        Modifier.background(merkmal.farbe.copy(alpha = 0.18f), RoundedCornerShape(6.dp))
                            .padding(horizontal = 8.dp, vertical = 3.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        Text(
                            text = merkmal.text,
                            color = merkmal.farbe,
                            style = Hausschrift.haus(12f, FontWeight.SemiBold),
                        )
                    }
                }
            }
            // Null and empty strings both skip the subtitle; spacedBy only adds gaps between
            // present children, so a title-only row gets no trailing 3dp gap.
            if (!wert.isNullOrEmpty()) {
                Text(
                    text = wert,
                    color = Color.White.copy(alpha = 0.65f),
                    style = Hausschrift.haus(14f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        Spacer(Modifier.width(8.dp))
        // Fixed 15dp symbol at 40% white after an 8dp spacer; it is drawn on every row,
        // independent of any tap handler on the modifier.
        Feldsymbol(Symbolart.winkel, 15.dp, Color.White.copy(alpha = 0.4f))
    }
}
