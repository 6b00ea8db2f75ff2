/*
 * Provides two column contents for the camera area. One reads Dokumentenscanner's rueckfallGrund,
 * seiten and legtAb to show a fallback hint, a page counter and a finish button. The other draws
 * nothing.
 */
package ch.talviro.feldmodul

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

object FeldkameraInhalte {
  /** Inhalt der Kamerafläche: Rückfall-Hinweis, Seitenzähler und "Fertig"-Knopf. */
  internal val kameraflaecheInhalt: @Composable ColumnScope.() -> Unit = {
    val rueckfallGrund = Dokumentenscanner.rueckfallGrund
    if (rueckfallGrund != null && Dokumentenscanner.seiten == 0) {
      // The reason text is placed directly before a fixed sentence, with one space between them,
      // and only while no page has been taken.
      Text(
        "$rueckfallGrund Seite f\u00fcr Seite ausl\u00f6sen geht.",
        modifier = Modifier.fillMaxWidth().padding(start = 24.dp, top = 12.dp, end = 24.dp),
        color = Color.White.copy(alpha = 0.75f),
        textAlign = TextAlign.Center,
        style = Hausschrift.haus(14f, FontWeight.Normal),
      )
    }
    val seiten = Dokumentenscanner.seiten
    Text(
      when (seiten) {
        // Zero asks for the first shot, 1 takes the singular, and any other count, such as 3, gets
        // the plural line.
        0 -> "Jede Seite einzeln ausl\u00f6sen."
        1 -> "1 Seite aufgenommen"
        else -> "$seiten Seiten aufgenommen"
      },
      modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
      color = Color.White.copy(alpha = 0.85f),
      textAlign = TextAlign.Center,
      style = Hausschrift.haus(15f, FontWeight.Medium),
    )
    if (seiten > 0 && !Dokumentenscanner.legtAb) {
      // Modifier order matters here. The first padding is an outer margin, while background and
      // click cover the inner padding too.
      Text(
        "Fertig",
        modifier = Modifier
          .padding(top = 12.dp)
          .background(akzent, RoundedCornerShape(12.dp))
          .clickable { Dokumentenscanner.abschliessen() }
          .padding(horizontal = 28.dp, vertical = 14.dp),
        color = Color.Black,
        style = Hausschrift.haus(18f, FontWeight.SemiBold),
      )
    }
  }

  /**
   * Draws nothing wherever a ColumnScope content lambda is required.
   */
  internal val leererInhalt: @Composable ColumnScope.() -> Unit = {}
}
