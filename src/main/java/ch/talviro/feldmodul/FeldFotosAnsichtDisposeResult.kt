/*
 * A dispose result whose dispose does nothing when the effect leaves.
 */
package ch.talviro.feldmodul

import androidx.compose.runtime.DisposableEffectResult

class FeldFotosAnsichtDisposeResult : DisposableEffectResult {
    override fun dispose() {}
}
