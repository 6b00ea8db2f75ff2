package ch.talviro.feldmodul

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * @name FeldUebersichtItemContent
 *
 * Der Zellblock der Übersicht: baut aus Liste, Modell und dem Lösch-Merker
 * je Zeilenindex eine Postenkarte.
 *
 * @property items           "List<FeldPosten>" - die sichtbare Postenliste des Rufers
 * @property modell          "UebersichtModell" - Re-Prüfung und Löschweg der Übersicht
 * @property zuVerwerfen     "MutableState<FeldPosten?>" - der Merker des Löschdialogs
 * @return "LazyItemScope.(Int) -> Unit - eine fertige Postenkarte je Zeilenindex"
 */
class FeldUebersichtItemContent(
    private val items: List<FeldPosten>,
    private val modell: UebersichtModell,
    private val zuVerwerfen: MutableState<FeldPosten?>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The item is read once per call and captured by both callbacks below, so each click acts
        // on the row shown, not on a later index.
        val eintrag: FeldPosten = items[index]
        // Tapping only runs modell.nochmal; deleting just sets the dialog marker, and the dialog
        // decides whether anything is removed.
        Postenkarte(
            posten      = eintrag,
            onNochmal   = { modell.nochmal(eintrag)     },
            onAusweg    = { zuVerwerfen.value = eintrag },
        )
    }
}
