package ch.talviro.feldmodul.kern

import kotlin.jvm.JvmStatic

/**
 * Was eine geöffnete Seite ist — Lesen oder Arbeiten.
 */
object Protokollzuschnitt {

    enum class Art { unbekannt, lesen, arbeiten }

    /**
     * @param gelesen Ist der Protokolltext schon da? Vorher ist die Art
     *   nicht feststellbar — [Art.unbekannt].
     * @param zustand Der Status des Protokolls.
     * @param aufnahme Wo die Aufnahme steht; läuft sie hier, wird
     *   gearbeitet. Sonst ist ein abgeschlossenes Protokoll nur zum
     *   Lesen.
     */
    @JvmStatic
    fun art(gelesen: Boolean, zustand: String?, aufnahme: Protokollhandlungen.Aufnahmelage): Art = when {
        // Until the text has been read, the kind stays unknown even while a recording is running
        // here.
        !gelesen -> Art.unbekannt
        // A recording on this device outranks the status, so even a closed protocol opens for
        // work.
        aufnahme == Protokollhandlungen.Aufnahmelage.hier -> Art.arbeiten
        Protokollhandlungen.istAbgeschlossen(zustand) -> Art.lesen
        else -> Art.arbeiten
    }
}
