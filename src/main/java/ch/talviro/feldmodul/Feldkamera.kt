/*
 * Shows full-screen camera layers for taking a photo or a document page and writes each shot to a
 * file. Aufnahmeebenen picks which layers to show from the open flags of FotoAufnehmer,
 * Dokumentenscanner and BibliothekWaehler. Feldkamera and Feldscanner each pass their capturer's
 * busy state and callbacks to the shared Kameraflaeche. Kameraflaeche works in a fixed order: it
 * asks for camera permission, binds preview and capture to the lifecycle, and only then enables
 * the shutter. The shutter calls ausloesen, which saves into a fresh raw file and reports the file
 * or the error through the callbacks it was given.
 */
package ch.talviro.feldmodul

import android.Manifest
import android.content.Context
import android.util.Log
import android.view.OrientationEventListener
import android.view.Surface
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.io.File

/**
 * Log tag, used only when binding the camera fails.
 */
private const val TAG = "Feldmodul/kamera"

/**
 * Foto-Ebene: die [Kameraflaeche] fuer den [FotoAufnehmer].
 */
@Composable
fun Feldkamera() {
    val aufnehmer = FotoAufnehmer

    // busy comes from legtAb and, while true, hides the shutter and disables cancelling.
    Kameraflaeche(
        busy = aufnehmer.legtAb,
        text = "Foto wird gespeichert",
        beiBild = aufnehmer::bildFertig,
        beiFehler = aufnehmer::bildFehlgeschlagen,
        beiAbbruch = aufnehmer::abbrechen,
    )
}

/**
 * Dokumenten-Ebene auf dem eigenen Weg: die [Kameraflaeche] fuer den
 * [Dokumentenscanner].
 */
@Composable
fun Feldscanner() {
    val aufnehmer = Dokumentenscanner

    // Only the scanner passes content, which is drawn between the shutter area and the cancel
    // text.
    Kameraflaeche(
        busy = aufnehmer.legtAb,
        text = "Seite wird gespeichert",
        beiBild = aufnehmer::seiteFertig,
        beiFehler = aufnehmer::seiteFehlgeschlagen,
        beiAbbruch = aufnehmer::abbrechen,
        content = FeldkameraInhalte.kameraflaecheInhalt,
    )
}

/**
 * Alle offenen Aufnahme-Ebenen: Foto, Scan (ueber das System oder die eigene
 * Kamera, je nach `Dokumentenscanner.weg`) und Bibliothek.
 */
@Composable
fun Aufnahmeebenen() {
    if (FotoAufnehmer.offen) Feldkamera()
    if (Dokumentenscanner.offen) {
        // The system path shows Geraetescanner and does not use the camera surface in this file;
        // the kamera path shows Feldscanner.
        when (Dokumentenscanner.weg) {
            Dokumentenscanner.Weg.system -> Geraetescanner()
            Dokumentenscanner.Weg.kamera -> Feldscanner()
        }
    }
    if (BibliothekWaehler.offen) Bibliothekswahl()
}

/**
 * Kamera, Sucher und Ausloesetaste − die Teile, die [Feldkamera] und
 * [Feldscanner] gemeinsam haben. Solange `busy` gesetzt ist, wird gespeichert:
 * statt der Taste laeuft ein Fortschrittsring, und Abbrechen ist gesperrt.
 *
 * `content` liegt ueber dem Abbrechen.
 */
@Composable
private fun Kameraflaeche(
    busy: Boolean,
    text: String,
    beiBild: (File) -> Unit,
    beiFehler: (Throwable) -> Unit,
    beiAbbruch: () -> Unit,
    content: @Composable ColumnScope.() -> Unit = {},
) {
    val kontext = LocalContext.current
    val lebenslauf = LocalLifecycleOwner.current

    // The starting permission state is read from FotoAufnehmer, even when the scanner shows this
    // surface.
    var rechtDa by remember { mutableStateOf(FotoAufnehmer.rechtErteilt) }
    // hinweis stays true until the permission request answers, so the denial text does not flash
    // while the dialog is pending.
    var hinweis by remember { mutableStateOf(!FotoAufnehmer.rechtErteilt) }
    // Becomes true only after a successful bind, so the shutter stays disabled until the camera is
    // actually bound.
    var bereit by remember { mutableStateOf(false) }
    // Remembered so that the same capture use case is bound, rotated and triggered across
    // recompositions.
    val auslage =
        remember {
            ImageCapture
                .Builder()
                .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                .build()
        }

    // Ergebnis der Kamera-Anfrage: erteilt schaltet die Vorschau frei,
    // verweigert bricht die Ebene ab.
    val holer =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ja ->
            hinweis = false
            if (ja) rechtDa = true else beiAbbruch()
        }
    // Keyed on Unit, so this runs once when the surface enters composition, and only asks if
    // permission is missing.
    LaunchedEffect(Unit) {
        if (!rechtDa) {
            holer.launch(Manifest.permission.CAMERA)
        }
    }

    // Die Zielrotation der Aufnahme folgt der Lage des Geraets.
    DisposableEffect(auslage) {
        val wender =
            object : OrientationEventListener(kontext) {
                override fun onOrientationChanged(grad: Int) {
                    // Turns the device angle into a capture rotation, e.g. 90 degrees gives
                    // ROTATION_270 and 300 gives ROTATION_90; 315 to 359 and 0 to 44 fall to
                    // ROTATION_0.
                    if (grad == ORIENTATION_UNKNOWN) return
                    auslage.targetRotation =
                        when (grad) {
                            in 45..134 -> Surface.ROTATION_270
                            in 135..224 -> Surface.ROTATION_180
                            in 225..314 -> Surface.ROTATION_90
                            else -> Surface.ROTATION_0
                        }
                }
            }
        // The listener runs only while the surface is composed and is switched off again on
        // disposal.
        wender.enable()
        onDispose { wender.disable() }
    }

    // Der Sucher ist eine gewoehnliche Ansicht; gebunden wird er im
    // Kamera-Effekt, sobald das Recht da ist.
    val vorschau =
        remember {
            PreviewView(kontext).apply {
                // FILL_CENTER fills the black box and crops the edges instead of letterboxing.
                scaleType = PreviewView.ScaleType.FILL_CENTER
            }
        }

    // Keyed on rechtDa, so granting permission restarts this effect and binds the camera; without
    // permission it only registers an empty disposer.
    DisposableEffect(rechtDa) {
        if (!rechtDa) return@DisposableEffect onDispose {}

        // The provider arrives as a future; the listener below runs on the main thread once it is
        // ready.
        val besorger = ProcessCameraProvider.getInstance(kontext)
        // Fuer das Abreissen: der Anbieter, sobald er geliefert ist.
        var anbieter: ProcessCameraProvider? = null
        var abgerissen = false
        besorger.addListener(
            {
                // A surface that left the composition before the provider came binds nothing.
                if (abgerissen) return@addListener
                try {
                    val handle = besorger.get()
                    // Kept so onDispose can unbind.
                    anbieter = handle
                    val bild =
                        Preview.Builder().build().apply {
                            setSurfaceProvider(vorschau.surfaceProvider)
                        }
                    // Clears every use case bound through this provider before binding, so a
                    // previous surface's preview and capture do not stay attached.
                    handle.unbindAll()
                    // Binding to the lifecycle owner lets the camera pause and resume with the
                    // screen; always the back camera.
                    handle.bindToLifecycle(
                        lebenslauf,
                        CameraSelector.DEFAULT_BACK_CAMERA,
                        bild,
                        auslage,
                    )
                    bereit = true
                } catch (e: Exception) {
                    Log.e(TAG, "Kamera nicht bindbar: ${e.message ?: e.javaClass.simpleName}")
                    // Any bind failure is reported as keineKamera rather than the original
                    // exception, and bereit stays false.
                    beiFehler(FotoAufnehmer.Fehler.keineKamera)
                }
            },
            ContextCompat.getMainExecutor(kontext),
        )

        onDispose {
            // Resets readiness, stops a provider that has not arrived yet from binding, and
            // unbinds if it already did.
            bereit = false
            abgerissen = true
            anbieter?.unbindAll()
        }
    }

    Box(
        modifier = Modifier.fillMaxSize().background(Color.Black),
    ) {
        // The preview view exists before permission, but it is added to the layout only once
        // permission is granted.
        if (rechtDa) {
            AndroidView(
                factory = { vorschau },
                // Reiner Anzeigerahmen ohne eigene Semantik.
                modifier = Modifier.fillMaxSize().clearAndSetSemantics {},
            )
        }

        Column(
            modifier = Modifier.fillMaxSize().safeDrawingPadding(),
            verticalArrangement = Arrangement.Bottom,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Shown only after the request has come back with a denial, not while it is still
            // pending.
            if (!rechtDa && !hinweis) {
                Text(
                    "Ohne Zugriff auf die Kamera können wir kein Foto machen. Das lässt sich in den Einstellungen des Geräts ändern.",
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 24.dp),
                    color = Color.White.copy(alpha = 0.8f),
                    textAlign = TextAlign.Center,
                    style = Hausschrift.haus(16f),
                )
            }

            // While saving, a progress ring and the given text replace the shutter; without
            // permission no shutter is shown.
            if (busy) {
                Column(
                    modifier = Modifier.padding(bottom = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(36.dp),
                        color = akzent,
                    )
                    Text(
                        text,
                        color = Color.White.copy(alpha = 0.8f),
                        style = Hausschrift.haus(13f, FontWeight.Medium),
                    )
                }
            } else if (rechtDa) {
                // Tapping triggers ausloesen with this surface's capture use case and callbacks;
                // the button stays inactive until binding sets bereit.
                RunderKnopf(
                    symbol = Symbolart.foto,
                    beschriftung = "Auslösen",
                    farbe = akzent,
                    aktiv = bereit,
                    modifier = Modifier.padding(bottom = 8.dp),
                ) { ausloesen(kontext, auslage, beiBild, beiFehler) }
            }

            content()

            // Cancel is always present, even without permission, so the layer can still be left.
            Text(
                "Abbrechen",
                modifier =
                    Modifier
                        // Waehrend des Speicherns laesst sich nicht abbrechen.
                        .clickable(enabled = !busy, onClick = beiAbbruch)
                        .padding(horizontal = 24.dp, vertical = 8.dp),
                color = Color.White.copy(alpha = 0.55f),
                style = Hausschrift.haus(16f),
            )
        }
    }
}

/**
 * Loest die Aufnahme in eine frische Rohdatei aus und meldet das Bild oder
 * den Fehler.
 */
private fun ausloesen(
    kontext: Context,
    auslage: ImageCapture,
    beiBild: (File) -> Unit,
    beiFehler: (Throwable) -> Unit,
) {
    // If no raw file can be made, the error is reported and nothing is captured.
    val quelle =
        try {
            FotoAufnehmer.rohdatei()
        } catch (e: Exception) {
            beiFehler(e)
            return
        }

    // The capture writes straight into the raw file, so on success that same file is the result.
    val ziel = ImageCapture.OutputFileOptions.Builder(quelle).build()
    auslage.takePicture(
        ziel,
        ContextCompat.getMainExecutor(kontext),
        object : ImageCapture.OnImageSavedCallback {
            // The saved results are ignored; the caller gets the file that was passed in.
            override fun onImageSaved(ergebnis: ImageCapture.OutputFileResults) = beiBild(quelle)

            // On failure the partly written file is deleted before the error is reported, so the
            // caller never receives it.
            override fun onError(kaputt: ImageCaptureException) {
                // Die unvollstaendige Rohdatei wird verworfen.
                quelle.delete()
                beiFehler(kaputt)
            }
        },
    )
}
