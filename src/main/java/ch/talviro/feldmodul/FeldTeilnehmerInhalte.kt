/*
 * Holds one composable lambda for a lazy-list item that shows a fixed hint in dimmed white under
 * the participant list.
 */
package ch.talviro.feldmodul

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * The hint reads no state, so it draws the same text on every composition.
 */
object FeldTeilnehmerInhalte {
  /** Hinweis unter der Teilnehmerliste. */
  internal val hinweis: @Composable LazyItemScope.() -> Unit = {
    Text(
      "Nochmal auf denselben Knopf tippen nimmt die Person wieder aus der Liste. \u00abGar nicht erfasst\u00bb ist etwas anderes als \u00abentschuldigt\u00bb \u2014 die KI unterscheidet beides.",
      modifier = Modifier.padding(top = 8.dp).fillMaxWidth(),
      color = Color.White.copy(alpha = 0.55f),
      style = Hausschrift.haus(13f),
    )
  }
}
