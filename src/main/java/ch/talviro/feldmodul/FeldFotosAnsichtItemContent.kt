/*
 * Draws one photo cell of a lazy grid. On a tap, it writes whatever antippen returns for that
 * photo and modell into the shared markierung state.
 */
package ch.talviro.feldmodul

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

class FeldFotosAnsichtItemContent(
    private val items: List<FeldFoto>,
    private val modell: FotolisteModell,
    private val markierung: MutableState<Markierungsziel?>
) {
    @Composable

    operator fun invoke(scope: LazyGridItemScope, i: Int) {
        val foto = items[i]
        // Each cell captures its own foto, so a tap on cell i passes items[i]. Each tap overwrites
        // the earlier markierung value.
        Fotokachel(
            foto = foto,
            modifier = Modifier.clickable { markierung.value = antippen(foto, modell) })
    }

}
