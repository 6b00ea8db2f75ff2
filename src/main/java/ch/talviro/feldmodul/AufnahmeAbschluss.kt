package ch.talviro.feldmodul

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Naht zwischen der fertigen Datei und der Warteschlange: Die Aufnahme
 * bekommt einen lesbaren Namen und wird an die Warteschlange weitergereicht.
 */
object AufnahmeAbschluss {

    /**
     * Reiht die fertige Aufnahme ein und vergisst danach den Eintrag der
     * laufenden Aufnahme.
     */
    @JvmStatic
    @JvmOverloads
    fun einreihen(
        ergebnis: AufnahmeKern.Ergebnis,
        protokollLokal: String?,
        protokollServerId: Long?,
        zeitpunkt: Long = System.currentTimeMillis(),
    ): Warteschlange.Auftrag {
        // The display name and the file's MIME type are fixed here; the file itself keeps the name
        // ergebnis.dateiname.
        val auftrag = NativeEinreihung.datei(
            ergebnis.dateiname, anzeigename(zeitpunkt), "audio/mp4", ergebnis.kennung,
            protokollLokal = protokollLokal, protokollServerId = protokollServerId,
        )
        // The running entry is forgotten only after the job is queued. If datei throws, the entry
        // stays.
        LaufendeAufnahme.vergessen(ergebnis.kennung)
        return auftrag
    }

    /** Lesbarer Name der Aufnahme, aus dem Zeitpunkt gebildet. Denselben Namen
     *  bekommt der eingereihte Auftrag. */
    @JvmStatic
    @JvmOverloads
    fun anzeigename(zeitpunkt: Long = System.currentTimeMillis()): String {
        // Example: 1700000000000 ms is formatted in the device time zone, giving something like
        // Aufnahme_2023-11-14_23-13-20.m4a. Colons are replaced by hyphens.
        val zeit = SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.forLanguageTag("de-CH"))
            .format(Date(zeitpunkt))
        return "Aufnahme_$zeit.m4a"
    }
}
