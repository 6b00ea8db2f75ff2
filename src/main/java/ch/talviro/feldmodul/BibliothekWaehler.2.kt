package ch.talviro.feldmodul

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

/**
 * Öffnet beim ersten Zeichnen den Fotowähler des Systems für bis zu 30 Bilder
 * und reicht die gewählten Verweise an BibliothekWaehler weiter.
 */
@Composable
fun Bibliothekswahl() {
  // The launcher must be registered during composition, before any launch; the selected references
  // go to BibliothekWaehler unchanged, and a cancelled picker yields an empty list.
  val waehler = rememberLauncherForActivityResult(
    ActivityResultContracts.PickMultipleVisualMedia(30),
  ) { verweise -> BibliothekWaehler.gewaehlt(verweise) }
  // Keyed on Unit, so the picker opens once per entry into composition and not again on
  // recomposition.
  LaunchedEffect(Unit) {
    waehler.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
  }
}
