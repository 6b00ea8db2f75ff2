package ch.talviro.feldmodul.kern

/**
 * Der Kopfstand als Aussage: wie steht es jetzt um das, was auf dem Gerät
 * liegt — als [Stufe] und kurzer Satz mit Zahl, etwa «3 Sachen unterwegs».
 */
object FeldKopfstand {

    enum class Stufe(val rohwert: Int) {
        /** Alles übertragen. */
        ruhig(rohwert = 0),

        /** Es ist noch etwas unterwegs. */
        unterwegs(rohwert = 1),

        /** Kein Netz. */
        ohneNetz(rohwert = 2),

        /** Etwas hängt und sollte angesehen werden. */
        haengt(rohwert = 3),
    }

    /**
     * NOCH_NICHT_GEZAEHLT uses stufe unterwegs so the header stays neutral until the first count
     * arrives.
     */
    data class Stand(val stufe: Stufe, val text: String) {
        companion object {
            /** Noch nicht gezählt. */
            @JvmField
            val NOCH_NICHT_GEZAEHLT = Stand(stufe = Stufe.unterwegs, text = "Stand wird geprüft")
        }
    }

    /**
     * @param netzDa ob gerade Netz da ist
     * @param offen Sachen, die noch nicht übertragen sind
     * @param wartendAufAnlage davon die Sachen, die auf ihr Protokoll warten
     * @param angehalten wie viele Sachen hängen
     */
    @JvmStatic
    fun stand(netzDa: Boolean, offen: Int, wartendAufAnlage: Int, angehalten: Int): Stand {
        // Stuck items outrank everything, network state included, so "hängt" shows even when
        // offline.
        if (angehalten > 0) return Stand(stufe = Stufe.haengt, text = haengtText(angehalten))
        // Items waiting for their protocol are not counted as moving; e.g. offen 5, wartend 2
        // gives 3 unterwegs. Negative inputs are clamped to zero.
        val unterwegs = maxOf(0, offen - maxOf(0, wartendAufAnlage))
        if (!netzDa) {
            // Offline counts all open items, waiting ones included, since nothing leaves the
            // device either way.
            val aufDemGeraet = maxOf(0, offen)
            return if (aufDemGeraet == 0) Stand(stufe = Stufe.ohneNetz, text = "Kein Netz")
            else Stand(stufe = Stufe.ohneNetz, text = "Kein Netz — ${sachen(aufDemGeraet)} auf dem Gerät")
        }
        if (unterwegs > 0) return Stand(stufe = Stufe.unterwegs, text = "${sachen(unterwegs)} unterwegs")
        // Only reached when nothing else is moving, so waiting items are named separately instead
        // of being folded into the count.
        if (wartendAufAnlage > 0) {
            // German verb agreement: one item "wartet", several "warten".
            val verb = if (wartendAufAnlage == 1) "wartet" else "warten"
            return Stand(stufe = Stufe.unterwegs, text = "${sachen(wartendAufAnlage)} $verb auf ihr Protokoll")
        }
        return Stand(stufe = Stufe.ruhig, text = "Alles übertragen")
    }

    private fun haengtText(anzahl: Int): String =
        if (anzahl == 1) "1 Sache hängt — bitte ansehen" else "$anzahl Sachen hängen — bitte ansehen"

    private fun sachen(anzahl: Int): String =
        if (anzahl == 1) "1 Sache" else "$anzahl Sachen"
}
