package ch.talviro.feldmodul.kern

import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic

/**
 * Beschluss über liegengebliebene Aufnahme-Dateien nach einem Absturz.
 *
 * Dieser Beschluss hält fest, ob eine gefundene Datei eingereiht oder
 * verworfen wird, und welchen Klartext das Gerät dazu zeigt.
 */
object AufnahmeBergung {

    /** Eine Aufnahme-Datei gilt unterhalb dieser Größe als leer. */
    const val MINDEST_BYTES = 4096L

    /** Was mit einer einzelnen Aufnahme-Datei geschieht. */
    sealed class Beschluss {

        /** Warum eine Datei verworfen wird. */
        enum class Grund(val rohwert: String) {
            /**
             * The raw values are the strings passed on outside; renaming a constant is safe,
             * changing a raw value is not.
             */
            dateiFehlt("datei-fehlt"),
            dateiLeer("datei-leer"),
        }

        /**
         * Die Datei wird eingereiht.
         *
         * @property moeglicherweiseBeschaedigt das Inhaltsverzeichnis der Datei
         *   war nicht lesbar; die Aufnahme ist dann womöglich unvollständig.
         */
        data class einreihen(val moeglicherweiseBeschaedigt: Boolean) : Beschluss()

        /** Die Datei ist leer oder fehlt. */
        data class verwerfen(val grund: Grund) : Beschluss()

        /** Es ist die Aufnahme, die gerade auf diesem Gerät läuft — nicht anfassen. */
        data object laeuftNoch : Beschluss()
    }

    /**
     * Der Beschluss über eine Aufnahme-Datei.
     *
     * @param dateiVorhanden          ob die Datei existiert
     * @param bytes                   die Größe der Datei
     * @param istAktuelleAufnahme     ob dies die gerade laufende Aufnahme ist
     * @param inhaltsverzeichnisLesbar ob das Inhaltsverzeichnis der Datei
     *   lesbar war; `null`, wenn es nicht geprüft wurde
     */
    @JvmStatic
    @JvmOverloads
    fun beschluss(
        dateiVorhanden: Boolean,
        bytes: Long,
        istAktuelleAufnahme: Boolean,
        inhaltsverzeichnisLesbar: Boolean? = null,
    ): Beschluss {
        // Checked first so the running recording is never discarded, even when its file is still
        // missing or below the minimum size.
        if (istAktuelleAufnahme) return Beschluss.laeuftNoch
        if (!dateiVorhanden) return Beschluss.verwerfen(Beschluss.Grund.dateiFehlt)
        // Files under 4096 bytes are dropped: 4095 is discarded, 4096 is queued.
        if (bytes < MINDEST_BYTES) return Beschluss.verwerfen(Beschluss.Grund.dateiLeer)
        // Only an explicit false marks the file as damaged; null (not checked) counts as intact.
        val beschaedigt = inhaltsverzeichnisLesbar == false
        return Beschluss.einreihen(moeglicherweiseBeschaedigt = beschaedigt)
    }

    /** Die Meldung über eine nach einem Absturz gefundene Aufnahme. */
    @JvmStatic
    fun klartext(moeglicherweiseBeschaedigt: Boolean): String =
        if (moeglicherweiseBeschaedigt) {
            "Eine Aufnahme wurde nach einem Absturz gefunden und gesichert. Sie ist womoeglich " +
                "unvollstaendig — bitte hoeren Sie sie an, bevor Sie sich auf das Protokoll verlassen."
        } else {
            "Eine Aufnahme wurde nach einem Absturz gefunden und wird gesendet. Es ist nichts verloren gegangen."
        }
}
