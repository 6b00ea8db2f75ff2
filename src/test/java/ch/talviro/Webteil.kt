package ch.talviro

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import ch.talviro.app.MainActivity
import ch.talviro.feldmodul.FeldDatenbank
import ch.talviro.feldmodul.FeldUmgebung
import ch.talviro.feldmodul.Netzlage
import ch.talviro.feldmodul.Sitzung
import ch.talviro.stubs.Bueroserver
import com.getcapacitor.MessageHandler
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowWebView

/**
 * Test-Hilfe: startet die App, wie ein Telefon sie startet (den Start-Eintrag unter Robolectric,
 * mit der WebView des Geräts für Capacitor), und spricht mit dem Feldmodul so, wie es das
 * JavaScript des Web-Teils tut: Nachrichten an "androidBridge", Antworten über
 * window.Capacitor.fromNative.
 */
class Webteil private constructor(val start: ActivityController<MainActivity>) {

    val activity: MainActivity get() = start.get()
    private var nummer = 0
    private var zuletzt: String? = null

    /** Alles, was an den Web-Teil ging (Antworten und Ereignisse), der Reihe nach. */
    val empfangen = mutableListOf<JSONObject>()

    /** Schickt den Aufruf `Feldmodul.methode(optionen)` ab, wie native-bridge.js; gibt die callbackId. */
    fun senden(methode: String, optionen: String = "{}"): String {
        // Callback IDs count up from "1" per instance, so they are unique only within one Webteil.
        val id = (++nummer).toString()
        // optionen is inserted unchanged and must already be a JSON object text; methode is not
        // escaped.
        val nachricht = """{"callbackId":"$id","pluginId":"Feldmodul","methodName":"$methode","options":$optionen}"""
        (shadowOf(activity.bridge.webView).getJavascriptInterface("androidBridge") as MessageHandler)
            .postMessage(nachricht)
        return id
    }

    /** Ruft und wartet auf die Antwort: {"success":true,"data":{…}} oder {"success":false,"error":{…}}. */
    fun rufen(methode: String, optionen: String = "{}"): JSONObject {
        val id = senden(methode, optionen)
        // Only the answer with this callbackId matches, not events for other listeners.
        return warten { it.optString("callbackId") == id }
    }

    /** Wie [rufen], gibt aber gleich die Daten einer erfolgreichen Antwort. */
    fun daten(methode: String, optionen: String = "{}"): JSONObject {
        val antwort = rufen(methode, optionen)
        check(antwort.optBoolean("success")) { "$methode abgelehnt: $antwort" }
        return antwort.getJSONObject("data")
    }

    /**
     * Lässt den Hauptstrang laufen, bis eine passende Nachricht an den Web-Teil geht (auch eine
     * schon empfangene), höchstens [frist] ms.
     */
    fun warten(frist: Long = 20_000, passt: (JSONObject) -> Boolean): JSONObject {
        val ende = System.currentTimeMillis() + frist
        while (true) {
            // Messages are never removed, so an earlier matching event satisfies a later wait too.
            empfangen.firstOrNull(passt)?.let { return it }
            check(System.currentTimeMillis() < ende) { "Keine passende Nachricht an den Web-Teil: $empfangen" }
            val hauptstrang = shadowOf(Looper.getMainLooper())
            // When idle, sleep 5 ms so background threads can post tasks. Otherwise run a single
            // task, so no evaluated script is missed.
            if (hauptstrang.isIdle) Thread.sleep(5) else hauptstrang.runOneTask()
            mitschreiben()
        }
    }

    /** Jede Aufgabe des Hauptstrangs wertet höchstens ein Skript aus: hier wird es gelesen. */
    private fun mitschreiben() {
        val skript = shadowOf(activity.bridge.webView).lastEvaluatedJavascript ?: return
        // Compared by identity, not text, so a new script with equal text is still recorded.
        if (skript === zuletzt) return
        zuletzt = skript
        val vorn = "window.Capacitor.fromNative("
        // Strips the prefix and the closing parenthesis, then parses the single argument as a JSON
        // object.
        if (skript.startsWith(vorn)) empfangen += JSONObject(skript.substring(vorn.length, skript.length - 1))
    }

    companion object {
        /** Startet den Start-Eintrag der App, wie der Launcher es tut. */
        fun starten(): Webteil {
            Geraet.vorbereiten()
            val app = ApplicationProvider.getApplicationContext<Context>()
            // The test fails here if the app has no launcher entry.
            val absicht = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            // setup() takes the activity through create, start and resume, as a launch does.
            return Webteil(Robolectric.buildActivity(MainActivity::class.java, absicht).setup())
        }
    }
}

/** Der Teil des Wirts: das Gerät, auf dem die App läuft. */
object Geraet {

    /**
     * Die WebView des Geräts und ein Netz mit Internet. Beim ersten Start eines Tests zeigen dazu
     * die prozessweiten Stände des Feldmoduls (Context, offene Datenbank, Tokens im Gedächtnis)
     * auf die Anwendung dieses Tests: Robolectric legt sie je Test neu an, im selben Prozess.
     */
    fun vorbereiten() {
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
            // Gives Robolectric a WebView package so Capacitor can create its WebView.
            packageName = "com.google.android.webview"; versionName = "120.0"
        })
        val app = ApplicationProvider.getApplicationContext<Context>()
        val netze = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(netze).setNetworkCapabilities(netze.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        })
        // Robolectric creates a new Application per test in the same process, so module state is
        // reset only when the context differs.
        if (!FeldUmgebung.bereit || FeldUmgebung.context !== app) {
            // Closed first so no open handle points at the previous test's database files.
            FeldDatenbank.schliessen()
            feldSetzen(FeldUmgebung, "gemerkterContext", null)
            FeldUmgebung.merken(app)
            Sitzung.tokensVergessen()
        }
        // Cleared so that starten() builds a new watcher against this test's connectivity state.
        feldSetzen(Netzlage, "waechter", null)
        Netzlage.starten()
    }

    /** Ein frisches Gerät mit leerer Datenbank, angemeldet bei einem neuen Stand-in des Büroservers. */
    fun angemeldet(): Bueroserver {
        vorbereiten()
        // Delete, then open: every caller starts with an empty database.
        FeldDatenbank.loeschen()
        FeldDatenbank.oeffnen()
        val server = Bueroserver.starten()
        val zugang = server.anmelden()
        // Logs out before taking over the new tokens, so nothing from an earlier test remains.
        Sitzung.abmelden()
        Sitzung.uebernehmen(zugang.token, zugang.refreshToken, server.apiBasis)
        return server
    }

    private fun feldSetzen(objekt: Any, name: String, wert: Any?) =
        objekt.javaClass.getDeclaredField(name).apply { isAccessible = true }.set(objekt, wert)
}
