package ch.talviro.feldmodul.kern

import kotlin.jvm.JvmStatic

/**
 * Stand angezeigter Listen: wie alt der geladene Stand ist und was eine leere
 * Liste heisst. Rein und ohne Android.
 *
 * Die Zeit kommt als Millisekunden von aussen und wird nicht selbst gelesen.
 * Sekundengenau wird nicht gerechnet: unter einer Minute heisst es "gerade eben".
 */
object Listenstand {

    /**
     * Das Alter eines Standes in Worten, abgerundet auf Minuten, Stunden oder Tage.
     *
     * @param stand Zeitpunkt des Standes in Millisekunden, null wenn nie geladen.
     * @param jetzt jetziger Zeitpunkt in Millisekunden derselben Uhr.
     */
    @JvmStatic
    fun alter(stand: Long?, jetzt: Long): String {
        if (stand == null) return "noch nie geladen"
        // A stand in the future (clock moved back) is clamped to zero and reads as "gerade eben"
        // instead of a negative age.
        val sekunden = Math.max(0L, (jetzt - stand) / 1000)
        if (sekunden < 60) return "gerade eben"
        val minuten = sekunden / 60
        // Each unit is truncated, not rounded: 119 minutes gives "vor 1 Stunde", 47 hours gives
        // "vor 1 Tag".
        if (minuten < 60) return vor(minuten, "Minute", "Minuten")
        val stunden = minuten / 60
        if (stunden < 24) return vor(stunden, "Stunde", "Stunden")
        // "Tagen" is the dative plural that follows "vor"; likewise "Stunden" and "Minuten" after
        // "vor".
        return vor(stunden / 24, "Tag", "Tagen")
    }

    /**
     * Die Standzeile: "Stand: " und das Alter allein, ohne Datum.
     */
    @JvmStatic
    fun standzeile(stand: Long?, jetzt: Long): String = "Stand: ${alter(stand, jetzt)}"

    private fun vor(anzahl: Long, einzahl: String, mehrzahl: String): String =
        "vor $anzahl ${if (anzahl == 1L) einzahl else mehrzahl}"

    /**
     * Der Text einer leeren Liste. Ohne je geladenen Stand heisst leer nicht,
     * dass nichts da ist; darum unterscheidet der Text, ob schon abgeglichen
     * wurde und ob gerade Netz da ist.
     *
     * @param abgeglichen ob die Liste je erfolgreich geladen wurde.
     * @param netzDa ob das Gerät gerade Netz hat.
     * @param dinge das Plural-Wort der Liste, etwa "Anlässe" oder "Beobachtungen".
     */
    @JvmStatic
    fun leer(abgeglichen: Boolean, netzDa: Boolean, dinge: String): String {
        // A successful load settles it: the list really is empty, whatever the network now.
        if (abgeglichen) return "Hier sind keine $dinge."
        if (netzDa) return "Die $dinge wurden noch nicht geladen. Zum Laden nach unten ziehen."
        // dinge is not used here, so this sentence is the same for every list.
        return "Ohne Netz und noch nie geladen — hier bleibt es leer, bis die App einmal Empfang hatte."
    }
}
