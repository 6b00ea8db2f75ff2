package ch.talviro.feldmodul

import android.app.Activity
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.calnovo.plugin.documentscanner.DocumentScannerClient
import kotlinx.coroutines.delay

/** Rückfallgrund, wenn der Seiten-Scanner des Geräts sich nicht öffnen lässt. */
private const val SATZ_VERSAGT = "Der Seiten-Scanner des Ger\u00E4ts liess sich nicht \u00F6ffnen."

/**
 * Dokumenten-Ebene auf dem Weg des Systems: holt den Start beim Seiten-Scanner
 * des Geräts, öffnet ihn und reicht die Seiten an den [Dokumentenscanner].
 *
 * Bis der Scanner steht und solange Seiten übernommen werden, schwebt die
 * Scheibe der [Scannerwarte]. Antwortet er nicht in der Frist, fällt der Scan
 * auf die eigene Mehrseiten-Kamera zurück.
 */
@Composable
fun Geraetescanner() {
    // The client is rebuilt only when the context object changes, not on every recomposition.
    val kontext = LocalContext.current
    val kunde = remember(kontext) { DocumentScannerClient(kontext) }
    // Ein schon geöffneter Scanner läuft über einen Neuaufbau der Activity weiter.
    var gestartet by remember { mutableStateOf(Dokumentenscanner.systemLaeuft) }
    // Ob das Modul schon da ist; null, solange es niemand weiss.
    var modulDa by remember { mutableStateOf<Boolean?>(null) }
    // Read on every recomposition; while this is true the disc stays up even after the scanner has
    // been opened.
    val legtAb = Dokumentenscanner.legtAb

    // Abbruch oder ein Fehler im Scanner liefern keine Seiten: das gilt als abgebrochen.
    val starter =
        rememberLauncherForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { ergebnis ->
            Dokumentenscanner.seitenGescannt(
                if (ergebnis.resultCode == Activity.RESULT_OK) {
                    // Only RESULT_OK carries pages; every other result code hands an empty list,
                    // the same as a cancel.
                    DocumentScannerClient.pagesFromResult(ergebnis.data)
                } else {
                    emptyList()
                },
            )
        }

    // Keyed on Unit, so this runs once per entry into the composition. A scanner that is already
    // running is not prepared a second time.
    LaunchedEffect(Unit) {
        if (gestartet) return@LaunchedEffect
        // The answer sets modulDa, which restarts the deadline effect below with the deadline for
        // that answer.
        kunde.checkModule { da -> modulDa = da }
        // Der erste Rückruf bekommt den Start des Scanners, der zweite sein Versagen.
        kunde.prepareScan(
            { start ->
                // Nach Fristablauf ist der Weg schon die Kamera: dann wird nichts mehr geöffnet.
                if (Dokumentenscanner.systemGestartet()) {
                    // Set before launch so the overlay is already hidden when the scanner comes to
                    // the front.
                    gestartet = true
                    starter.launch(IntentSenderRequest.Builder(start).build())
                }
            },
            { fehler ->
                Log.w(Scannerwarte.TAG_SCHEIBE, "Scanner versagt: ${fehler.message ?: fehler.javaClass.simpleName}")
                // The fallback reason goes to Dokumentenscanner; the exception text only reaches
                // the log.
                Dokumentenscanner.systemVersagt(SATZ_VERSAGT)
            },
        )
    }

    // Die Frist läuft nur, solange gewartet wird; danach kommt die ehrliche Absage.
    if (Scannerwarte.laeuft(gestartet, legtAb)) {
        // Keyed on modulDa: when the module answer arrives, the wait restarts from zero. Once
        // laeuft turns false the effect leaves the composition and the delay is cancelled.
        LaunchedEffect(modulDa) {
            delay(Scannerwarte.frist(modulDa))
            Dokumentenscanner.systemVersagt(Scannerwarte.SATZ_KEINE_ANTWORT)
        }
    }

    // Solange der Scanner vorne steht, zeigt die Ebene nichts.
    if (gestartet && !legtAb) return

    // Covers the whole screen with 40% black, so the content below reads as blocked.
    Box(
        modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.4f)),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier
                .testTag(Scannerwarte.TAG_SCHEIBE)
                .background(karteGrund, RoundedCornerShape(20.dp))
                .padding(horizontal = 28.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(36.dp),
                color = akzent,
            )
            Text(
                Scannerwarte.satz(legtAb),
                color = Color.White.copy(alpha = 0.85f),
                textAlign = TextAlign.Center,
                style = Hausschrift.haus(15f, FontWeight.Medium),
            )
        }
    }
}
