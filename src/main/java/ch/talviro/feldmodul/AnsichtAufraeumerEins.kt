package ch.talviro.feldmodul

import androidx.compose.runtime.DisposableEffectResult

/** Ergebnis eines DisposableEffect, das beim Verlassen nichts aufräumt. */
class AnsichtAufraeumerEins : DisposableEffectResult {
    /**
     * Intentionally empty; there is nothing to release.
     */
    override fun dispose() {}
}
