/*
 * Builds a Compose form for a new protocol and keeps the draft as one immutable Protokollentwurf
 * that is replaced through copy on every edit. The draft checks itself through beanstandung for
 * the session's land. That message, or a stored creation error, is shown above the create button,
 * and the message also disables the button. A tap passes the current draft to anlegen, which does
 * the storage work on one background thread and reports back through a callback on the main
 * thread. On success the frame navigates back and then opens the new protocol, using a UUID made
 * before the work starts.
 */
package ch.talviro.feldmodul

import android.util.Log
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import ch.talviro.feldmodul.kern.FeldNavigation
import ch.talviro.feldmodul.kern.Protokollentwurf
import ch.talviro.feldmodul.kern.Protokollkennung
import ch.talviro.feldmodul.kern.Protokolltypen
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Formular fuer ein neues Protokoll: Art, Anlass, Datum, Zeit und Ort.
 * „Anlegen" legt das Protokoll lokal an und oeffnet es danach.
 */
@Composable
fun FeldNeuesProtokollAnsicht(
    rahmen: FeldRahmenModell,
    projektId: Long,
    modifier: Modifier = Modifier,
) {
    // The whole draft lives in one state object, so each field edit triggers recomposition through
    // a fresh copy, never through mutation.
    var entwurf by remember { mutableStateOf(Protokollentwurf.heute()) }
    var wirdAngelegt by remember { mutableStateOf(false) }
    // Holds only the message from a failed creation. A tap clears it before a new attempt, and the
    // success callback also resets it to null.
    var fehler by remember { mutableStateOf<String?>(null) }

    // Die waehlbaren Protokollarten haengen vom Land der Sitzung ab.
    val land = Sitzung.geteilt.land
    // The list is recomputed only when land differs from the previous composition. Otherwise the
    // remembered list is reused.
    val typen = remember(land) { Protokolltypen.zurWahl(land) }
    val beanstandung = entwurf.beanstandung(land)
    // The button is enabled only when no creation is running and the draft has no complaint. The
    // busy flag blocks a second tap until the callback resets it.
    val anlegbar = !wirdAngelegt && beanstandung == null

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Beschriftung("Art")
            // Each type renders as one row. Tapping a row stores its id in the draft, and the row
            // whose id equals entwurf.typ is drawn as selected.
            typen.forEach { typ ->
                val ausgewaehlt = entwurf.typ == typ.id
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 56.dp)
                        .clickable { entwurf = entwurf.copy(typ = typ.id) },
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Wahlpunkt(ausgewaehlt)
                    Text(
                        text = typ.name,
                        color = Color.White,
                        style = Hausschrift.haus(17f),
                    )
                }
            }
        }

        Feld("Anlass", "z. B. Rohbau Süd", entwurf.anlass, {
            entwurf = entwurf.copy(anlass = it)
        })
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Both fields take weight 1f, so date and time share the row width equally.
            Feld("Datum", "JJJJ-MM-TT", entwurf.datum, { entwurf = entwurf.copy(datum = it) }, Modifier.weight(1f))
            Feld("Zeit", "HH:MM", entwurf.zeit, { entwurf = entwurf.copy(zeit = it) }, Modifier.weight(1f))
        }
        Feld("Ort", "z. B. Halle 2", entwurf.ort, { entwurf = entwurf.copy(ort = it) })

        (fehler ?: beanstandung)?.let {
            // A creation error takes precedence over the draft's own complaint. The complaint
            // shows only while fehler is null.
            Text(text = it, color = Hausfarben.orangeHinweis, style = Hausschrift.haus(15f))
        }

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    if (anlegbar) akzent else Color(0.25f, 0.25f, 0.25f),
                    RoundedCornerShape(12.dp),
                )
                .clickable(enabled = anlegbar) {
                    // The busy flag is set before anlegen is called, so the button greys out and
                    // its label changes before the background work starts.
                    wirdAngelegt = true
                    fehler = null
                    // The callback gets null on success or a user message on failure. Either way
                    // it clears the busy flag.
                    anlegen(rahmen, projektId, entwurf) {
                        wirdAngelegt = false
                        fehler = it
                    }
                }
                .height(60.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = if (wirdAngelegt) "Wird angelegt …" else "Anlegen",
                color = Color.White,
                style = Hausschrift.haus(19f, FontWeight.SemiBold),
            )
        }

        Text(
            text = "Ohne Netz bleibt das Protokoll auf dem Gerät und geht los, sobald Empfang da ist. " +
                "Die Nummer vergibt dann der Server.",
            color = Color.White.copy(alpha = 0.6f),
            style = Hausschrift.haus(14f),
        )
    }
}

/**
 * Shared label style for the type list and every input field.
 */
@Composable
private fun Beschriftung(text: String) {
    Text(text = text, color = Color.White.copy(alpha = 0.7f), style = Hausschrift.haus(14f, FontWeight.SemiBold))
}

@Composable
private fun Wahlpunkt(ausgewaehlt: Boolean) {
    val farbe = if (ausgewaehlt) akzent else Color.White.copy(alpha = 0.45f)
    Canvas(modifier = Modifier.size(22.dp)) {
        // The stroke is centred on the radius, so subtracting 1f, half the 2f width, keeps it
        // inside the canvas. For a 44 px canvas the radius is 21 and the stroke spans 20 to 22.
        drawCircle(color = farbe, radius = size.minDimension / 2f - 1f, center = center, style = Stroke(width = 2f))
        if (ausgewaehlt) {
            // The filled dot has a quarter of the smallest side as its radius, 11 px on a 44 px
            // canvas.
            drawCircle(color = farbe, radius = size.minDimension / 4f, center = center)
        }
    }
}

/**
 * Single-line input with a label above it and a placeholder shown while the value is empty.
 */
@Composable
private fun Feld(
    label: String,
    hinweis: String,
    wert: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Beschriftung(label)
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color(0.14f, 0.14f, 0.14f), RoundedCornerShape(10.dp))
                .height(56.dp)
                .padding(horizontal = 12.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            val style = Hausschrift.haus(18f).copy(color = Color.White)
            // The decoration box draws the placeholder beneath the editable text. innen() must
            // still be called, or no text input would appear.
            BasicTextField(
                value = wert,
                onValueChange = onValueChange,
                modifier = Modifier.fillMaxWidth(),
                textStyle = style,
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                singleLine = true,
                cursorBrush = SolidColor(akzent),
                decorationBox = { innen ->
                    if (wert.isEmpty()) {
                        Text(text = hinweis, color = Color.White.copy(alpha = 0.35f), style = Hausschrift.haus(18f))
                    }
                    innen()
                },
            )
        }
    }
}

/** Einzelner Hintergrundfaden fuer die Protokollanlage. */
private val anlageschlange: ExecutorService = Executors.newSingleThreadExecutor { r ->
    Thread(r, "feldmodul-protokollanlage").apply { isDaemon = true }
}

/**
 * Legt das Protokoll lokal an und meldet den Ausgang ueber [fertig] auf den
 * Hauptstrang zurueck.
 */
private fun anlegen(rahmen: FeldRahmenModell, projektId: Long, entwurf: Protokollentwurf, fertig: (String?) -> Unit) {
    // Die Kennung entsteht hier, damit das neue Protokoll danach geoeffnet werden kann.
    val kennung = UUID.randomUUID().toString()
    // Null-valued fields are dropped first, so the following !! never throws. The map is built on
    // the calling thread, so the worker uses the draft as it was at the tap.
    val stammdaten = entwurf.felder().filterValues { it != null }.mapValues { it.value!! }

    // The executor has a single thread, so several creations run one after another in submission
    // order. Its daemon thread does not keep the process alive.
    anlageschlange.execute {
        try {
            // The database is opened before the insert on every run of this block.
            FeldDatenbank.geteilt.oeffnen()
            NativeEinreihung.protokoll(
                kennung = kennung,
                projektId = projektId,
                felder = stammdaten,
            )
            // The callback and the navigation run on the main thread because they change Compose
            // state and the frame model.
            FeldUmgebung.aufHauptstrang {
                fertig(null)
                // Zuerst zurueck, dann zum neuen Protokoll.
                rahmen.zurueck()
                // The new protocol is opened only when Protokollkennung yields a non-null value
                // for the generated string. Otherwise the frame only navigates back.
                Protokollkennung(kennung)?.let { rahmen.zu(FeldNavigation.Ort.protokoll(it)) }
            }
        } catch (e: Exception) {
            // Only Exception is caught. The log uses the message, or the exception's simple class
            // name when the message is null.
            Log.e("Feldmodul/rahmen", "Protokoll-Anlage im Rahmen fehlgeschlagen: ${e.message ?: e.javaClass.simpleName}")
            FeldUmgebung.aufHauptstrang { fertig("Das Protokoll liess sich auf dem Gerät nicht anlegen. Ist der Speicher voll?") }
        }
    }
}
