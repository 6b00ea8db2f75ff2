package ch.talviro.feldmodul

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ch.talviro.feldmodul.kern.TeilnehmerStand

/**
 * Inhalt eines Eintrags der Teilnehmerliste: eine Personenzeile, deren
 * Schalter den Status im Modell umschaltet.
 */
class TeilnehmerZeileInhalt(
    private val items: List<TeilnehmerStand.Zeile>,
    private val modell: TeilnehmerModell,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The entry is read once by index, so the switch lambda uses this exact entry.
        val zeile = items[index]
        // Each switch passes its new value and the entry straight to the model, which changes the
        // status.
        Personenzeile(zeile) { modell.umschalten(zeile, it) }
    }
}
