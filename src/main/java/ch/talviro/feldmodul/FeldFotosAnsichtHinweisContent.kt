/*
 * Draws the grid cell at index i as a Fotohinweisfeld that shows the string at that index of
 * items.
 */
package ch.talviro.feldmodul

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

class FeldFotosAnsichtHinweisContent(private val items: List<String>) {
        @Composable
        operator fun invoke(scope: LazyGridItemScope, i: Int) {
            Fotohinweisfeld(text = items[i])
        }
    }
