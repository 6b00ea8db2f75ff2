package ch.talviro.feldmodul

import androidx.compose.runtime.DisposableEffectResult

/**
 * @name FeldUebersichtOnDispose
 *
 * Der leere Entleernachruf der Übersicht: tut beim Verlassen nichts.
 *
 * @return "DisposableEffectResult - der leere Aufräumfertige"
 */
class FeldUebersichtOnDispose : DisposableEffectResult {
    /**
     * Nothing was acquired by the effect, so there is nothing to release when it leaves.
     */
    override fun dispose() = Unit
}
