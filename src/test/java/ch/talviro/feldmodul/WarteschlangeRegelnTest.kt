/*
 * Checks the queue rules on Warteschlange with explicitly passed times. It covers stepped waits
 * after technical failures, the mapping from HTTP status to failure class, and jobs that wait for
 * their protocol's server id. It also covers the two-attempt limit of SyncDienst.abarbeiten with
 * token refresh, and the repeat of a failed schema step. Each test gets a logged-in server from
 * Geraet.angemeldet(), which is stopped afterwards.
 */
package ch.talviro.feldmodul

import android.database.sqlite.SQLiteDatabase
import ch.talviro.Geraet
import ch.talviro.stubs.Bueroserver
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Die Regeln, auf denen der Sync ruht: Wartezeiten, Anhalten nach Status, abhängige Aufträge. */
@RunWith(RobolectricTestRunner::class)
class WarteschlangeRegelnTest {

    private lateinit var server: Bueroserver
    private val w = Warteschlange

    @Before
    fun vorbereiten() {
        server = Geraet.angemeldet()
    }

    @After
    fun aufraeumen() = server.stoppen()

    @Test
    fun technischeFehlschlaegeWartenStufenweiseLaenger() {
        val id = w.einreihen(Warteschlange.Art.medienUpload, "f1", protokollServerId = 101, dateiPfad = "f1.jpg").id
        // A fixed time handed to gescheitert and naechste, so due times are computed without the
        // real clock.
        val t = 1_000_000L
        // Waits after the 1st to 7th technical failure: 5, 15, 45, 120, 300, then 600 twice. Each
        // failure is recorded at t, so the job is not due one unit before t + wait but due exactly
        // at it. For example, the third failure makes it due at 1_000_045.
        for ((versuch, sekunden) in listOf(5L, 15L, 45L, 120L, 300L, 600L, 600L).withIndex()) {
            // gescheitert returns the attempt count after this failure.
            assertEquals(versuch + 1L, w.gescheitert(id, Warteschlange.Fehlerklasse.technisch, t))
            assertTrue(w.naechste(5, jetzt = t + sekunden - 1).isEmpty())
            assertEquals(id, w.naechste(5, jetzt = t + sekunden).single().id)
        }
        // Ein abgelaufener Token zählt keinen Versuch und ist sofort wieder fällig.
        assertEquals(0L, w.gescheitert(id, Warteschlange.Fehlerklasse.tokenAbgelaufen, t))
        // The count stays at 7 from the technical failures.
        assertEquals(7L, w.naechste(5, jetzt = t).single().versuche)
    }

    @Test
    fun derStatusEntscheidetZwischenAnhaltenUndWiederholen() {
        val technisch = Warteschlange.Fehlerklasse.technisch
        // 200 and 0 also count as technical, along with timeouts, rate limits and server errors,
        // so all of these are retried later.
        for (status in listOf(200, 408, 429, 500, 503, 0)) assertEquals("$status", technisch, w.deuten(status))
        assertEquals(Warteschlange.Fehlerklasse.tokenAbgelaufen, w.deuten(401))
        // For participant-state jobs, 402, 403 and 404 give a domain reason that ends by telling
        // the user the checkmarks stay on the device.
        for (status in listOf(402, 403, 404)) {
            val grund = (w.deuten(status, null, Warteschlange.Art.teilnehmerStand) as Warteschlange.Fehlerklasse.fachlich).grund
            assertTrue(grund, grund.endsWith("Die Haken bleiben auf dem Geraet."))
        }
        assertTrue(w.deuten(413) is Warteschlange.Fehlerklasse.fachlich)
        assertTrue(w.deuten(415) is Warteschlange.Fehlerklasse.fachlich)
        // A 422 uses the response body as the reason, cut to 300 characters: 1000 × "x" becomes
        // 300 × "x".
        assertEquals(Warteschlange.Fehlerklasse.fachlich("x".repeat(300)), w.deuten(422, "x".repeat(1000)))
        // An empty body falls back to a generic rejection text.
        assertEquals(Warteschlange.Fehlerklasse.fachlich("Der Server hat die Daten abgelehnt."), w.deuten(400, ""))
    }

    @Test
    fun abhaengigeAuftraegeWartenAufDieServerIdIhresProtokolls() {
        // One creation, two jobs depending on local key p1 (photo and participant state), and one
        // upload with no protocol reference at all.
        val anlage = w.einreihen(Warteschlange.Art.protokollAnlage, "p1", 7, "p1", nutzlast = "{}")
        val foto = w.einreihen(Warteschlange.Art.medienUpload, "f1", protokollLokal = "p1", dateiPfad = "f1.jpg")
        val stand = w.standSetzen("teil-p1", "[]", "p1", null)
        val waise = w.einreihen(Warteschlange.Art.medienUpload, "f2", dateiPfad = "f2.jpg")
        // Only the creation is due; its dependents wait for the server id.
        assertEquals(listOf(anlage.id), w.naechste(10).map { it.id })
        // The upload with neither local nor server protocol reference is halted, and the call
        // returns how many jobs it halted.
        assertEquals(1, w.verwaisteAnhalten())
        assertEquals(Warteschlange.Zustand.angehalten, w.auftrag(waise.id)!!.zustand)

        // Hält die Anlage an, warten die abhängigen mit; "nochmal" gibt sie alle frei.
        w.gescheitert(anlage.id, Warteschlange.Fehlerklasse.fachlich("Nur Leserecht"))
        assertEquals(Warteschlange.WARTET_PRAEFIX + "Nur Leserecht", w.auftrag(foto.id)!!.grund)
        assertEquals(Warteschlange.Zustand.angehalten, w.auftrag(stand.id)!!.zustand)
        // Retrying the creation also reopens the dependents it had halted.
        w.nochmalVersuchen(anlage.id)
        assertEquals(Warteschlange.Zustand.offen, w.auftrag(foto.id)!!.zustand)

        // Mit der Server-Id werden sie fällig: erst die Teilnehmer, dann die Medien.
        assertTrue(w.beanspruchen(anlage.id))
        w.serverIdEintragen("p1", Warteschlange.Art.protokollAnlage, 55)
        w.alsFertigMarkieren(anlage.id)
        // Once the server id is recorded and the creation finished, the dependents are due.
        // Participant state comes before media even though the photo was queued first.
        assertEquals(listOf(stand.id, foto.id), w.naechste(10).map { it.id })
        // The server id 55 has been written into the dependent jobs.
        assertEquals(55L, w.naechste(10).first().protokollServerId)

        // Schlug der Aufrufer die Server-Id nach, bevor sie kam, trägt das Einreihen sie nach.
        val spaet = w.einreihen(Warteschlange.Art.medienUpload, "f3", protokollLokal = "p1", dateiPfad = "f3.jpg")
        // A job queued with only the local key after the id is known gets 55 at once.
        assertEquals(55L, spaet.protokollServerId)
    }

    @Test
    fun abarbeitenVersuchtJedenAuftragHoechstensZweimalUndErneuertDenToken() {
        // The upload reads this file, so it must exist with content.
        FeldDatenbank.medienDatei("f1.jpg").writeBytes(ByteArray(5000))
        val id = w.einreihen(Warteschlange.Art.medienUpload, "f1", protokollServerId = 101,
            dateiPfad = "f1.jpg", dateiname = "F1.jpg", mime = "image/jpeg").id
        val token = Sitzung.accessToken
        // 401 stays in force for more requests than abarbeiten makes here.
        server.scheitern(401, 10)

        // One job and no success. Bilanz(0, 1) here, and Bilanz(1, 0) in the second run.
        assertEquals(SyncDienst.Bilanz(0, 1), SyncDienst.abarbeiten())
        // Exactly two uploads: the first 401 leads to a token refresh and one retry, and there is
        // no third attempt in the same run.
        assertEquals(2, server.anfragen.count { it == "POST meetings/101/upload-datei" })
        // Nach dem zweiten Versuch bleibt der Auftrag offen, nicht als laufend ohne Arbeiter.
        assertEquals(Warteschlange.Zustand.offen, w.auftrag(id)!!.zustand)
        assertNotEquals(token, Sitzung.accessToken)

        // With 401 switched off, the next run sends the job.
        server.scheitern(401, 0)
        assertEquals(SyncDienst.Bilanz(1, 0), SyncDienst.abarbeiten())
        assertEquals(Warteschlange.Zustand.fertig, w.auftrag(id)!!.zustand)
    }

    @Test
    fun eineGescheiterteSchemastufeWirdBeimNaechstenOeffnenWiederholt() {
        // Eine Datei auf Stufe 7, der die Teilnehmer fehlen: Stufe 8 scheitert.
        FeldDatenbank.schliessen()
        // The raw file loses table teilnehmer and is marked as version 7, so the next oeffnen runs
        // step 8, which needs that table.
        SQLiteDatabase.openOrCreateDatabase(FeldDatenbank.dateiPfad, null).use { it.execSQL("DROP TABLE teilnehmer"); it.version = 7 }
        assertThrows(FeldDatenbank.Fehler::class.java) { FeldDatenbank.oeffnen() }
        // Das nächste Öffnen versucht die Stufe wieder, statt mit halbem Schema offen zu sein.
        assertThrows(FeldDatenbank.Fehler::class.java) { FeldDatenbank.oeffnen() }
    }
}
