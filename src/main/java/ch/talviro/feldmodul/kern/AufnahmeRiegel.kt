package ch.talviro.feldmodul.kern

import kotlin.jvm.JvmField
import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic

/**
 * Der Riegel um das Mikrofon.
 *
 * Auf einem Gerät darf immer nur ein Inhaber — die native Ansicht oder die
 * Web-Ansicht — zugleich aufnehmen.
 */
class AufnahmeRiegel(
    private val uhr: () -> Long = { System.currentTimeMillis() },
) {
    /** Wer das Mikrofon halten kann. */
    enum class Inhaber(val rohwert: String) {
        /** Die native Aufnahme-Ansicht. */
        nativ("nativ"),

        /** Die Web-Ansicht. */
        web("web"),
    }

    /**
     * Die Antwort auf eine Anforderung.
     *
     * @property erhalten ob [anfordern] diesen Mitschnitt jetzt erlaubt.
     *   `true` auch dann, wenn der Anfordernde ihn ohnehin schon hielt.
     * @property inhaber wer das Mikrofon hält, wenn eine Anforderung
     *   scheitert — sonst der Anfordernde selbst.
     * @property seit seit wann der Inhaber das Mikrofon hält, nach [uhr].
     */
    data class Vergabe(
        val erhalten: Boolean,
        val inhaber: Inhaber?,
        val seit: Long?,
    )

    // All reads and writes of the two fields go through this lock, so holder and start time always
    // change together.
    private val sperre = Any()

    // Written only under the lock.
    @Volatile
    private var haelt: Inhaber? = null

    @Volatile
    private var haeltSeit: Long? = null

    /** Wer das Mikrofon gerade hält. */
    val derzeitigerInhaber: Inhaber?
        get() = synchronized(sperre) { haelt }

    /**
     * Verlangt das Mikrofon für [wer].
     *
     * Frei → [wer] erhält es. Von [wer] selbst gehalten → wieder erhalten
     * (Doppel-Start ist kein Fehler). Von der anderen Seite gehalten → die
     * Anfrage scheitert, und [klartext] sagt, was zu tun ist.
     */
    fun anfordern(wer: Inhaber): Vergabe = synchronized(sperre) {
        // Read once so the decision and the refusal report the same holder.
        val aktuell = haelt
        when {
            // A repeated request by the current holder keeps the original start time instead of
            // resetting it.
            aktuell == null || aktuell == wer -> {
                if (aktuell == null) {
                    haelt = wer
                    haeltSeit = uhr()
                }
                // Returns the stored time, so a second start reports when the first one began.
                Vergabe(
                    erhalten = true,
                    inhaber = haelt,
                    seit = haeltSeit,
                )
            }
            else -> Vergabe(
                erhalten = false,
                inhaber = aktuell,
                seit = haeltSeit,
            )
        }
    }

    /**
     * Gibt das Mikrofon frei. Nur der aktuelle Inhaber darf es.
     */
    fun zurueckgeben(wer: Inhaber): Boolean = synchronized(sperre) {
        // A release by the side not holding the microphone changes nothing and returns false, so
        // one view cannot free the other's hold.
        if (haelt != wer) return false
        haelt = null
        haeltSeit = null
        true
    }

    /**
     * Gibt ein von der Web-Ansicht gehaltenes Mikrofon frei, sofern
     * [laeuftNoch] nicht meldet, dass dort noch aufgenommen wird.
     */
    @JvmOverloads
    fun webNeustart(laeuftNoch: Boolean = false): Boolean = synchronized(sperre) {
        // Frees only a hold by the web view, and only when no recording is running there; a native
        // hold is never touched.
        if (haelt != Inhaber.web || laeuftNoch) return false
        haelt = null
        haeltSeit = null
        true
    }

    // One shared instance for the device, so native and web requests compete for the same lock.
    companion object {
        /** Die gemeinsam genutzte Instanz des Riegels. */
        @JvmField
        val geteilt: AufnahmeRiegel = AufnahmeRiegel()

        /** Der Klartext der Ablehnung; leer, wenn die Vergabe erhalten wurde. */
        @JvmStatic
        fun klartext(vergabe: Vergabe): String {
            // An empty string signals that there is nothing to show.
            if (vergabe.erhalten) return ""
            // Any holder other than native, including null, gets the text about another view.
            return when (vergabe.inhaber) {
                Inhaber.nativ -> "Auf diesem Gerät läuft bereits eine Aufnahme. Bitte beenden Sie sie zuerst."
                else -> "Auf diesem Gerät läuft bereits eine Aufnahme in einer anderen Ansicht. " +
                    "Bitte beenden Sie sie zuerst."
            }
        }
    }
}
