package ch.talviro.feldmodul

import androidx.compose.runtime.DisposableEffectResult

/**
 * Gibt das Modell frei, wenn der Effekt entsorgt wird.
 */
class AufnahmeModellLoeser(private val modell: AufnahmeModell) : DisposableEffectResult {
    /**
     * Runs when the composition leaves the screen, so the model is released once for each effect.
     */
    override fun dispose() {
        modell.loesen()
    }
}
