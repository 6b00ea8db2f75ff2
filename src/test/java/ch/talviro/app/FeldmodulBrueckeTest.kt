/*
 * Robolectric tests that drive the Feldmodul plugin the way the web part does: Webteil starts
 * MainActivity, posts bridge messages and collects the replies and events sent back. Each test
 * gets its own local Bueroserver and checks both the plugin's answers and the requests the server
 * records. Main-looper work moves forward only inside Webteil.warten, so server-side effects are
 * awaited with amServer afterwards. State kept by the app, such as the switch and a pending office
 * target, carries over when a test calls Webteil.starten again.
 */
package ch.talviro.app

import android.content.Intent
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import android.app.Application
import ch.talviro.Webteil
import ch.talviro.feldmodul.BueroUebergang
import ch.talviro.feldmodul.FeldRahmenActivity
import ch.talviro.feldmodul.Warteschlange
import ch.talviro.feldmodul.kern.BueroWeg
import ch.talviro.stubs.Bueroserver
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Die Aufrufe des Web-Teils an das Feldmodul, durch MainActivity und die Capacitor-Brücke. */
@RunWith(RobolectricTestRunner::class)
class FeldmodulBrueckeTest {

    /**
     * JUnit 4 builds a new instance for every test method, so this initializer starts one server
     * per test.
     */
    private val server = Bueroserver.starten()

    @After
    fun aufraeumen() = server.stoppen()

    /** Der Web-Teil meldet sich an, wie nach seiner Anmeldung beim Büroserver. */
    private fun Webteil.anmelden(): JSONObject {
        // Fresh tokens from the server go to the plugin with land "ch". daten throws if the plugin
        // rejects the call.
        val zugang = server.anmelden()
        return daten("sitzungSetzen", JSONObject().put("accessToken", zugang.token)
            .put("refreshToken", zugang.refreshToken).put("apiBasis", server.apiBasis).put("land", "ch").toString())
    }

    /** Wartet, bis der Büroserver erfüllt, was [bedingung] verlangt. */
    private fun <T> amServer(bedingung: () -> T?): T {
        // Checks every 20 ms for up to 20 s. Between checks it only sleeps and runs no queued
        // main-looper tasks, unlike Webteil.warten.
        val ende = System.currentTimeMillis() + 20_000
        while (true) {
            // The first non-null result becomes the return value, so callers get, for example, the
            // matching protocol object.
            bedingung()?.let { return it }
            check(System.currentTimeMillis() < ende) { "Der Büroserver sah: ${server.anfragen}" }
            Thread.sleep(20)
        }
    }

    /**
     * Each call takes the next recorded start from the shadow application, so the same start is
     * never seen twice. It returns null when none is queued.
     */
    private fun gestartet(): Intent? =
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity

    @Test
    fun echo() {
        // The reply must return the given wert and name its source as native Android.
        val daten = Webteil.starten().daten("echo", """{"wert":"hallo"}""")
        assertEquals("hallo", daten.getString("wert"))
        assertEquals("nativ-android", daten.getString("quelle"))
    }

    @Test
    fun sitzungSetzenTokenHolenAbmelden() {
        val web = Webteil.starten()
        val zugang = server.anmelden()
        // No land is passed here; the reply then reports sitzungswechsel "abwarten".
        val gesetzt = web.daten("sitzungSetzen", JSONObject().put("accessToken", zugang.token)
            .put("refreshToken", zugang.refreshToken).put("apiBasis", server.apiBasis).toString())
        assertTrue(gesetzt.getBoolean("ok"))
        assertEquals("abwarten", gesetzt.getString("sitzungswechsel"))

        assertEquals(zugang.token, web.daten("tokenHolen").getString("token"))
        // erneuern forces a refresh. The token must change and the server must have seen POST
        // auth/refresh.
        val erneuert = web.daten("tokenHolen", """{"erneuern":true}""").getString("token")
        assertNotEquals(zugang.token, erneuert)
        assertTrue("POST auth/refresh" in server.anfragen)

        // After logout, tokenHolen still succeeds, but with an empty token and abgemeldet set.
        val ab = web.daten("abmelden")
        assertTrue(ab.getBoolean("ok"))
        val danach = web.daten("tokenHolen")
        assertEquals("", danach.getString("token"))
        assertTrue(danach.getBoolean("abgemeldet"))
    }

    @Test
    fun einreihenErreichtDenServerUndMeldetDemWebteil() {
        val web = Webteil.starten()
        web.anmelden()
        // Only sent, not awaited. Events for this listener arrive later under the returned
        // callbackId.
        val fertig = web.senden("addListener", """{"eventName":"auftragFertig"}""")

        // Ein Protokoll, dazu ein Foto als Datei-URI und ein Ton als Base64-Daten.
        val anlage = web.daten("protokollEinreihen",
            """{"kennung":"p-1","projektId":7,"felder":{"name":"Begehung","date":"2026-12-01"}}""")
        // Der Sync, den die Anmeldung angestossen hat, kann den Auftrag schon beansprucht haben.
        assertTrue(anlage.getString("zustand") in setOf("offen", "laeuft"))
        // Three bytes in a file. After enqueueing, the source file is gone and the stored path
        // ends in the kennung with the extension.
        val quelle = File(web.activity.cacheDir, "foto.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val foto = web.daten("medienEinreihen", JSONObject().put("kennung", "m-1").put("dateiUri", "file://${quelle.path}")
            .put("dateiname", "foto.jpg").put("mime", "image/jpeg").put("protokollLokal", "p-1").toString())
        assertFalse(quelle.exists())
        assertTrue(foto.getString("dateiPfad").endsWith("/m-1.jpg"))
        // Audio as a two-byte data URI, so both input forms are covered.
        val ton = Base64.encodeToString(byteArrayOf(4, 5), Base64.NO_WRAP)
        web.daten("medienEinreihen", """{"kennung":"m-2","daten":"data:audio/mp4;base64,$ton","dateiname":"ton.m4a","mime":"audio/mp4","protokollLokal":"p-1"}""")

        // The protocol is found by its client_uuid under project 7. Its server id is then used for
        // the file lookup.
        val neu = amServer { server.protokolle(7).firstOrNull { it.optString("client_uuid") == "p-1" } }
        assertEquals("Begehung", neu.getString("name"))
        // Waits until both uploads are there, then compares names and sizes sorted by name, 3 and
        // 2 bytes.
        val dateien = amServer { server.dateien(neu.getLong("id")).takeIf { it.size == 2 } }
        assertEquals(listOf("foto.jpg" to 3, "ton.m4a" to 2), dateien.map { it.name to it.bytes.size }.sortedBy { it.first })
        // Jeder fertige Auftrag geht als Ereignis an den Listener des Web-Teils.
        web.warten { it.optString("callbackId") == fertig && it.getJSONObject("data").optString("kennung") == "m-2" }

        // Ein Protokoll, das der Web-Teil selbst angelegt hat: sein Foto wartet auf die Server-ID.
        web.daten("medienEinreihen", """{"kennung":"m-3","daten":"AQID","dateiname":"b.jpg","mime":"image/jpeg","protokollLokal":"w-1"}""")
        // Media for w-1 stays waiting while no server id is known. Reporting 102 releases it to
        // that meeting.
        assertEquals(1, web.daten("stand").getInt("wartendAufAnlage"))
        web.daten("serverIdMelden", """{"protokollLokal":"w-1","serverId":102}""")
        amServer { server.dateien(102).singleOrNull { it.name == "b.jpg" } }

        // Lokal angelegt: sofort im Spiegel, die Anlage geht an den Server.
        val lokal = web.daten("protokollLokalAnlegen", """{"kennung":"p-2","projektId":7,"felder":{"name":"Abnahme"}}""")
        // A locally created protocol is marked nur_lokal in the reply before the server has it.
        assertTrue(lokal.getJSONObject("protokoll").getBoolean("nur_lokal"))
        amServer { server.protokolle(7).firstOrNull { it.optString("client_uuid") == "p-2" } }
    }

    @Test
    fun standNochmalVersuchenVerwerfen() {
        val web = Webteil.starten()
        web.anmelden()
        val angehalten = web.senden("addListener", """{"eventName":"auftragAngehalten"}""")

        // Ein Auftrag, der schon in der Schlange lag (etwa vom letzten Lauf), geht erst auf anstossen.
        web.daten("stand")
        // Enqueued directly, bypassing the bridge, with kennung and local reference both p-7 and
        // the payload as JSON text.
        Warteschlange.einreihen(Warteschlange.Art.protokollAnlage, "p-7", 7, "p-7", nutzlast = """{"name":"Nachtrag"}""")
        assertTrue(web.daten("anstossen").getBoolean("ok"))
        amServer { server.protokolle(7).firstOrNull { it.optString("client_uuid") == "p-7" } }

        // Im Projekt 8 darf nur gelesen werden: die Anlage wird angehalten, ihr Foto mit ihr.
        web.daten("protokollLokalAnlegen", """{"kennung":"p-8","projektId":8,"felder":{"name":"Mängel"}}""")
        // Queued after the blocked creation, so it is held along with it.
        web.daten("medienEinreihen", """{"kennung":"m-8","daten":"AQID","dateiname":"a.jpg","mime":"image/jpeg","protokollLokal":"p-8"}""")
        // Waits for the hold event before reading the state.
        web.warten { it.optString("callbackId") == angehalten }
        val stand = web.daten("stand", """{"protokollLokal":"p-8"}""")
        // single() requires exactly one held creation; the grund text shown to the user is checked
        // word for word.
        val anlage = (0 until stand.getJSONArray("angehalten").length()).map { stand.getJSONArray("angehalten").getJSONObject(it) }
            .single { it.getString("art") == "protokoll-anlage" }
        assertEquals("Fuer dieses Projekt hast du nur Leserecht. Die Aufnahme bleibt gespeichert.", anlage.getString("grund"))
        assertTrue(stand.getBoolean("angemeldet"))

        // Retrying sends the creation again, so the server's count of POST projects/8/meetings
        // must reach 2.
        web.daten("nochmalVersuchen", JSONObject().put("auftragId", anlage.getLong("auftragId")).toString())
        amServer { server.anfragen.count { it == "POST projects/8/meetings" }.takeIf { it == 2 } }

        // Discarding removes the protocol, its one file, its held jobs and its mirror entry, as
        // the checks below confirm.
        val verworfen = web.daten("protokollVerwerfen", """{"lokal":"p-8"}""")
        assertTrue(verworfen.getBoolean("verworfen"))
        assertEquals(1, verworfen.getInt("dateien"))
        val danach = web.daten("stand", """{"protokollLokal":"p-8"}""")
        assertEquals(0, danach.getJSONArray("angehalten").length())
        assertEquals(0, danach.getInt("offenFuerProtokoll"))
        assertEquals(0, web.daten("spiegelLesen", """{"projektId":8}""").getJSONArray("protokolle").length())
    }

    @Test
    fun spiegelAusWebdatenUndVomServer() {
        val web = Webteil.starten()
        // Without a session the mirror is filled from data the web part supplies, and the reply
        // names the source "web".
        assertEquals("web", web.daten("spiegelAktualisieren", """{"projekte":[{"id":5,"name":"Halle Ost"}]}""").getString("quelle"))
        web.daten("spiegelAktualisieren", """{"projektId":5,"protokolle":[{"id":55,"project_id":5,"name":"Erste","meeting_number":1}]}""")
        val web1 = web.daten("spiegelLesen", """{"projektId":5}""")
        assertEquals(listOf("Halle Ost"), namen(web1, "projekte"))
        assertEquals(listOf("Erste"), namen(web1, "protokolle"))
        // Web-supplied data leaves abgeglichen false.
        assertFalse(web1.getBoolean("abgeglichen"))

        web.anmelden()
        // Logged in, a bare projektId makes the plugin fetch from the server, which reports two
        // projects and two protocols.
        val abgleich = web.daten("spiegelAktualisieren", """{"projektId":7}""")
        assertEquals(2, abgleich.getInt("projekte"))
        assertEquals(2, abgleich.getInt("protokolle"))
        val server1 = web.daten("spiegelLesen", """{"projektId":7}""")
        // The order is asserted as well as the names.
        assertEquals(listOf("Wohnbau Seeblick", "Schulhaus Lindenhof"), namen(server1, "projekte"))
        assertEquals(listOf("Rohbau", "Startsitzung"), namen(server1, "protokolle"))
        assertTrue(server1.getBoolean("abgeglichen"))
    }

    /**
     * Collects the name field of each entry in array order.
     */
    private fun namen(daten: JSONObject, liste: String) =
        daten.getJSONArray(liste).let { l -> (0 until l.length()).map { l.getJSONObject(it).getString("name") } }

    @Test
    fun schalterUndDerNaechsteStart() {
        val web = Webteil.starten()
        // The recording switch reports on in this state.
        assertTrue(web.daten("aufnahmeSchalter").getBoolean("an"))
        // Switched on without a session, the next start stays in the web part and a hint explains
        // why.
        val ohneSitzung = web.daten("feldRahmenSchalter", """{"an":true}""")
        assertTrue(ohneSitzung.getBoolean("an"))
        assertEquals("web", ohneSitzung.getString("startet"))
        assertTrue(ohneSitzung.getString("hinweis").startsWith("Angemeldet wird weiterhin"))
        web.anmelden()
        // Once logged in, the same call without options reports that the frame will start, but it
        // launches nothing now.
        assertEquals("rahmen", web.daten("feldRahmenSchalter").getString("startet"))
        assertNull(gestartet())

        // Steht ein Übergang ins Büro an, bleibt auch der nächste Start im Web.
        BueroUebergang.zielMerken(BueroWeg.Ziel("protocol", 7, 101))
        // A pending office target keeps MainActivity open and starts no other activity.
        assertFalse(Webteil.starten().activity.isFinishing)
        assertNull(gestartet())

        // Sonst übernimmt der Rahmen den nächsten Start.
        BueroUebergang.zielVergessen()
        // Without a target, MainActivity finishes and starts FeldRahmenActivity with exactly
        // NEW_TASK and CLEAR_TASK.
        assertTrue(Webteil.starten().activity.isFinishing)
        val rahmen = gestartet()!!
        assertEquals(FeldRahmenActivity::class.java.name, rahmen.component?.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, rahmen.flags)
    }

    @Test
    fun bueroZielUndZurueckInsFeld() {
        val web = Webteil.starten()
        assertFalse(web.daten("bueroZiel").getBoolean("vorhanden"))
        // Der Rahmen merkt vor, wohin es im Büro geht.
        BueroUebergang.zielMerken(BueroWeg.Ziel("protocol", 7, 101))
        val ziel = web.daten("bueroZiel")
        // Compared as exact text, so the reply must have exactly these keys and values.
        assertEquals("""{"ansicht":"protocol","ausRahmen":true,"projektId":7,"protokollId":101,"vorhanden":true}""", ziel.toString())
        // Marking the target done clears it, so the next query reports none.
        assertTrue(web.daten("bueroZielErledigt").getBoolean("ok"))
        assertFalse(web.daten("bueroZiel").getBoolean("vorhanden"))

        val aus = web.daten("zurueckInsFeld")
        // With the switch off, the change is refused and the reply says why.
        assertEquals("schalter-aus", aus.getString("grund"))
        web.daten("feldRahmenSchalter", """{"an":true}""")
        assertTrue(web.daten("zurueckInsFeld").getBoolean("gewechselt"))
        // The frame launch happens later on the main looper, so amServer polls the recorded starts
        // rather than the server.
        val rahmen = amServer { gestartet() }
        assertEquals(FeldRahmenActivity::class.java.name, rahmen.component?.className)
    }

    @Test
    fun fehlendeAngabenWerdenAbgelehnt() {
        val web = Webteil.starten()
        // rufen is used so a rejection comes back as a reply instead of failing the test; each
        // missing argument gets its own error message.
        val ohneKennung = web.rufen("protokollEinreihen", """{"projektId":7}""")
        assertFalse(ohneKennung.getBoolean("success"))
        assertEquals("kennung fehlt", ohneKennung.getJSONObject("error").getString("message"))
        val ohneQuelle = web.rufen("medienEinreihen", """{"kennung":"m-1"}""")
        assertEquals("Weder dateiUri noch daten uebergeben", ohneQuelle.getJSONObject("error").getString("message"))
        val ohneId = web.rufen("nochmalVersuchen")
        assertEquals("auftragId fehlt", ohneId.getJSONObject("error").getString("message"))
    }
}
