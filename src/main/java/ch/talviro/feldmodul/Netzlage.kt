package ch.talviro.feldmodul

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

/**
 * Netzlage — beobachtet, ob das Geraet gerade ein Netz mit
 * internetfaehigem Zugang hat, welcher Art es ist und ob es Kosten traegt.
 *
 * Beobachtet wird das DEFAULT-Netz: gilt dieses als internetfaehig,
 * ist das Netz da.
 *
 * Jede AENDERUNG von [da] geht an abonnierte Empfaenger (Hauptstrang);
 * das Anmelden selber sagt den AKTUELLEN Stand sofort.
 */
object Netzlage {

    /** Art des Netzzugangs. */
    enum class Netzart { WLAN, MOBILFUNK, ANDERES, KEINES }

    // Geschrieben wird unter der Sperre.
    // Optimistisch bis zum ersten Urteil des Systems.
    @Volatile
    private var _da: Boolean = true

    // Art und Kosten des Zugangs; vor dem ersten Urteil des Systems
    // ANDERES und nicht teuer.
    @Volatile
    private var _art: Netzart = Netzart.ANDERES

    @Volatile
    private var _teuer: Boolean = false

    private var waechter: ConnectivityManager.NetworkCallback? = null

    private val sperre = Any()
    private val beobachter = mutableListOf<(Boolean) -> Unit>()

    /** Die geteilte Instanz. */
    @JvmStatic
    val geteilt: Netzlage get() = this

    /** Gibt es gerade ein Netz mit internetfaehigem Zugang? Vor dem
     * ersten Urteil des Systems gilt: ja. */
    @JvmStatic
    val da: Boolean get() = synchronized(sperre) { _da }

    /** Art des aktuellen Netzgangs. */
    @JvmStatic
    val art: Netzart get() = synchronized(sperre) { _art }

    /** Zaehlt der aktuelle Netzgang als kostenpflichtig (nicht als unbegrenzt gemeldet)? */
    @JvmStatic
    val teuer: Boolean get() = synchronized(sperre) { _teuer }

    /** Anmelden: sagt den Stand sofort, danach jede Aenderung. Optimistisch
     * vor dem ersten Urteil — danach regiert das System. */
    @JvmStatic
    fun beobachten(empfang: (Boolean) -> Unit) {
        // The receiver is added and the current state read under the same lock, so any change
        // after this point reaches it as a notification and none falls between reading and
        // registering.
        val stand = synchronized(sperre) {
            beobachter.add(empfang)
            _da
        }
        FeldUmgebung.aufHauptstrang { empfang(stand) }
    }

    /** Abmelden: [empfang] bekommt keine Aenderung mehr. */
    @JvmStatic
    fun abbestellen(empfang: (Boolean) -> Unit) {
        synchronized(sperre) { beobachter.remove(empfang) }
    }

    /** Beobachtung scharf stellen — einmal, sobald die Umgebung bereit ist.
     * Scheitert die Anmeldung, bleibt es beim ersten Urteil. */
    @JvmStatic
    fun starten() {
        if (!FeldUmgebung.bereit) return
        synchronized(sperre) {
            // Only a registered callback counts as started; if registration failed, a later call
            // tries again.
            if (waechter != null) return
        }
        val system = FeldUmgebung.context
            .getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return
        // Erste Lage sofort, aus dem System.
        urteilen(system.activeNetwork?.let { system.getNetworkCapabilities(it) })
        // Without the callback the state stays at the first reading from activeNetwork; with no
        // active network that is false and KEINES.
        val neuer = object : ConnectivityManager.NetworkCallback() {
            override fun onCapabilitiesChanged(netz: Network, faehigkeiten: NetworkCapabilities) {
                urteilen(faehigkeiten)
            }

            override fun onAvailable(netz: Network) {
                urteilen(system.getNetworkCapabilities(netz))
            }

            // Losing the default network sets da to false and the type to KEINES until the system
            // reports a new default network.
            override fun onLost(netz: Network) = urteilen(null)

            override fun onUnavailable() = urteilen(null)
        }
        try {
            system.registerDefaultNetworkCallback(neuer)
        } catch (e: RuntimeException) {
            return
        }
        // The callback is stored only after registration succeeds, so a failed attempt leaves
        // waechter null.
        synchronized(sperre) { waechter = neuer }
    }

    // Beobachter laufen auf dem Hauptstrang, mit frischer Kopie der
    // Liste, niemals unter der Sperre; gemeldet wird nur eine Aenderung
    // von da.

    private fun urteilen(faehigkeiten: NetworkCapabilities?) {
        // Null capabilities, as after onLost, count as no network.
        val da = faehigkeiten?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
        val art = when {
            faehigkeiten == null -> Netzart.KEINES
            // WLAN is checked before mobile, so a network with both transports counts as WLAN.
            faehigkeiten.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> Netzart.WLAN
            faehigkeiten.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> Netzart.MOBILFUNK
            else -> Netzart.ANDERES
        }
        // Only known capabilities without NOT_METERED count as costly; null gives false, not true.
        val teuer =
            faehigkeiten?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) == false
        // Type and cost are updated on every verdict, but only a change of da is reported below.
        val (geaendert, empfaenger) = synchronized(sperre) {
            val vormals = _da
            _da = da
            _art = art
            _teuer = teuer
            (da != vormals) to beobachter.toList()
        }
        // A change of type or cost alone never triggers a notification.
        if (!geaendert) return
        FeldUmgebung.aufHauptstrang { empfaenger.forEach { it(da) } }
    }
}
