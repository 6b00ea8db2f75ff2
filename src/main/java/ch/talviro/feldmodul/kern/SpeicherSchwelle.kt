package ch.talviro.feldmodul.kern

import kotlin.math.max

/**
 * Warnschwelle und Startsperre fuer den Speicherverbrauch einer Aufnahme.
 *
 * Unter 60 min Restzeit warnt die App — der Nutzer entscheidet, ob er Platz
 * schafft oder bewusst weitermacht. Unter 10 min Restzeit verweigert sie den
 * Start. Liegt der freie Platz unter der Reserve, bleiben 0 Minuten und der
 * Start wird immer verweigert.
 *
 * Reine Entscheid-Logik, ohne Android-Abhaengigkeit.
 */
object SpeicherSchwelle {

    /**
     * Each state carries its minute count so the text can show the exact value used in the
     * decision.
     */
    sealed class Lage {
        abstract val minuten: Int

        /** Nur bei zu wenig Speicher wird der Start verweigert. */
        val startErlaubt: Boolean get() = this !is zuWenig

        data class reichlich(override val minuten: Int) : Lage()
        data class knapp(override val minuten: Int) : Lage()
        data class zuWenig(override val minuten: Int) : Lage()
    }

    /** Reserve, die IMMER unangetastet bleiben muss (300 MiB). */
    const val RESERVE: Long = 300L * 1024 * 1024
    /** Warnschwelle in Restminuten. */
    const val WARNEN_UNTER_MINUTEN: Int = 60
    /** Start-Verweigerung unter dieser Schwelle. */
    const val VERWEIGERN_UNTER_MINUTEN: Int = 10
    /** Angenommener Speicherbedarf einer Aufnahme in KB pro Minute. */
    const val KB_PRO_MINUTE: Double = 728.0

    /** Freier Platz minus Reserve → verfuegbare Aufnahme-Minuten. */
    @JvmStatic
    fun minutenFuer(freieBytes: Long): Int {
        // Free space below the reserve is clamped to zero, so the minute count never goes
        // negative.
        val nutzbare = max(0L, freieBytes - RESERVE).toDouble()
        // Converts bytes to KB, then to minutes, and truncates. For example, the reserve plus
        // 43,680 KB gives exactly 60 minutes, which counts as reichlich. One byte less gives 59,
        // which counts as knapp.
        return (nutzbare / 1024 / KB_PRO_MINUTE).toInt()
    }

    @JvmStatic
    fun pruefen(freieBytes: Long): Lage {
        val minuten = minutenFuer(freieBytes)
        // The refuse threshold is checked before the warn threshold, so anything under 10 minutes
        // counts as zuWenig and never as knapp.
        return when {
            minuten < VERWEIGERN_UNTER_MINUTEN -> Lage.zuWenig(minuten)
            minuten < WARNEN_UNTER_MINUTEN -> Lage.knapp(minuten)
            else -> Lage.reichlich(minuten)
        }
    }

    /** Ruhiger Klartext fuer Banner/Frage — ohne Fachwort. */
    @JvmStatic
    fun klartext(lage: Lage): String = when (lage) {
        is Lage.reichlich -> ""
        is Lage.knapp -> "Der Speicher reicht noch für rund ${lage.minuten} Minuten Aufnahme. Für eine lange Besprechung sollten Sie vorher Platz schaffen."
        is Lage.zuWenig -> {
            // Zero minutes means the free space is at or below the reserve, so the text says the
            // storage is full.
            if (lage.minuten <= 0) {
                "Der Speicher des Geräts ist voll. Bitte schaffen Sie Platz, bevor Sie aufnehmen — sonst geht die Aufnahme verloren."
            } else {
                "Der Speicher reicht nur noch für rund ${lage.minuten} Minuten. Das ist zu wenig für eine Besprechung: bitte erst Platz schaffen."
            }
        }
    }
}
