/*
 * Stand-in des Büroservers für Tests: ein kleiner HTTP-Server auf 127.0.0.1 (freier Port),
 * geschrieben nur nach dem, was die App aufruft (SyncDienst, Sitzung, PdfModell, Spiegel).
 * Er hält echten Zustand (Tokens, Projekte, Protokolle, Teilnehmer, Dateien), geladen aus
 * bueroserver.json und Protokoll-1.pdf neben dieser Datei.
 */
package ch.talviro.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** Ein Zugang, wie ihn die Anmeldung des Webteils liefert. */
data class Zugang(val token: String, val refreshToken: String)

/** Eine hochgeladene Datei, wie der Server sie abgelegt hat. */
data class Datei(
    val protokollId: Long, val name: String, val clientUuid: String?, val sortierung: Long,
    val beschriftung: String?, val mime: String, val bytes: ByteArray,
)

/** Eine Instanz ist ein Server mit eigenem Zustand. */
class Bueroserver private constructor(daten: JSONObject, private val ordner: File) {

    companion object {
        /** Laufzeit eines Access-Tokens in Sekunden. */
        const val LAUFZEIT = 3600L

        /** Startet einen frisch geladenen Server auf 127.0.0.1 und einem freien Port. */
        fun starten(): Bueroserver {
            val ordner = File(System.getProperty("user.dir"), "stubs/host/ch/talviro/stubs")
            return Bueroserver(JSONObject(File(ordner, "bueroserver.json").readText()), ordner)
        }
    }

    private val sperre = Any()
    private val nutzerId = daten.getJSONObject("nutzer").getLong("id")
    private val projekte = liste(daten.getJSONArray("projects"))
    private val protokolle = liste(daten.getJSONArray("meetings"))
    private val personen = daten.getJSONObject("persons")
    private val dateienListe = mutableListOf<Datei>()
    /** Access-Token -> Ablauf in Sekunden. */
    private val zugaenge = mutableMapOf<String, Long>()
    private val refreshTokens = mutableSetOf<String>()
    private var fehlerStatus = 0
    private var fehlerAnzahl = 0
    private val protokollListe = mutableListOf<String>()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/api/") { austausch -> try { bedienen(austausch) } finally { austausch.close() } }
        start()
    }

    val apiBasis: String = "http://127.0.0.1:${server.address.port}/api"

    /** Ein neuer Zugang für den Nutzer der Daten; [laufzeit] in Sekunden (0 = schon abgelaufen). */
    fun anmelden(laufzeit: Long = LAUFZEIT): Zugang = synchronized(sperre) { ausgeben(laufzeit) }

    fun stoppen() = server.stop(0)

    /** Die nächsten [anzahl] Anfragen (ausser auth/refresh) beantwortet der Server mit [status]. */
    fun scheitern(status: Int, anzahl: Int = 1) = synchronized(sperre) { fehlerStatus = status; fehlerAnzahl = anzahl }

    /** Die bisherigen Anfragen, z. B. "POST meetings/101/upload-datei". */
    val anfragen: List<String> get() = synchronized(sperre) { protokollListe.toList() }

    /** Eine Kopie der Protokolle des Projekts. */
    fun protokolle(projektId: Long): List<JSONObject> = synchronized(sperre) {
        protokolle.filter { it.optLong("project_id") == projektId }.map { JSONObject(it.toString()) }
    }

    /** Die zum Protokoll hochgeladenen Dateien. */
    fun dateien(protokollId: Long): List<Datei> = synchronized(sperre) { dateienListe.filter { it.protokollId == protokollId } }

    /** Das Büro setzt die Teilnehmerliste eines Protokolls (JSON-Liste). */
    fun teilnehmerSetzen(protokollId: Long, json: String) = synchronized(sperre) {
        protokolle.first { it.getLong("id") == protokollId }.put("participants", JSONArray(json))
    }

    // ---- Anfragen ----

    private fun bedienen(a: HttpExchange) {
        val pfad = a.requestURI.path.removePrefix("/api/").trimEnd('/')
        val teile = pfad.split("/")
        val rumpf = a.requestBody.readBytes()
        synchronized(sperre) {
            protokollListe += "${a.requestMethod} $pfad"
            if (pfad == "auth/refresh" && a.requestMethod == "POST") return erneuern(a, rumpf)
            if (fehlerAnzahl > 0) {
                fehlerAnzahl--
                return json(a, fehlerStatus, JSONObject().put("error", "Serverfehler $fehlerStatus"))
            }
            if (!berechtigt(a)) return json(a, 401, JSONObject().put("error", "Token abgelaufen"))
            val m = a.requestMethod
            when {
                m == "GET" && pfad == "projects" -> json(a, 200, JSONArray(projekte))
                teile[0] == "projects" && teile.size == 3 -> {
                    val projekt = projekte.firstOrNull { it.getLong("id") == teile[1].toLongOrNull() }
                        ?: return json(a, 404, JSONObject().put("error", "Projekt unbekannt"))
                    val id = projekt.getLong("id")
                    when {
                        m == "GET" && teile[2] == "meetings" ->
                            json(a, 200, JSONArray(protokolle.filter { it.optLong("project_id") == id }))
                        m == "GET" && teile[2] == "persons" ->
                            json(a, 200, personen.optJSONArray(id.toString()) ?: JSONArray())
                        m == "POST" && teile[2] == "meetings" -> anlegen(a, projekt, JSONObject(String(rumpf)))
                        else -> json(a, 404, JSONObject().put("error", "Unbekannter Pfad"))
                    }
                }
                m == "GET" && teile.size == 3 && teile[0] == "meetings" && teile[1] == "download" -> herunterladen(a, teile[2])
                teile[0] == "meetings" && teile.size in 2..3 -> {
                    val protokoll = protokolle.firstOrNull { it.getLong("id") == teile[1].toLongOrNull() }
                        ?: return json(a, 404, JSONObject().put("error", "Protokoll unbekannt"))
                    val darf = projekte.first { it.getLong("id") == protokoll.getLong("project_id") }.optBoolean("can_write")
                    when {
                        m == "GET" && teile.size == 2 -> json(a, 200, protokoll)
                        !darf -> json(a, 403, JSONObject().put("error", "Nur Leserecht"))
                        m == "PUT" && teile.size == 2 -> {
                            JSONObject(String(rumpf)).optJSONArray("participants")?.let { protokoll.put("participants", it) }
                            json(a, 200, protokoll)
                        }
                        m == "POST" && teile.getOrNull(2) == "upload-datei" -> hochladen(a, protokoll.getLong("id"), rumpf)
                        else -> json(a, 404, JSONObject().put("error", "Unbekannter Pfad"))
                    }
                }
                else -> json(a, 404, JSONObject().put("error", "Unbekannter Pfad"))
            }
        }
    }

    private fun erneuern(a: HttpExchange, rumpf: ByteArray) {
        val alt = try { JSONObject(String(rumpf)).optString("refreshToken") } catch (_: Exception) { "" }
        if (!refreshTokens.remove(alt)) return json(a, 401, JSONObject().put("error", "Refresh-Token unbekannt"))
        val neu = ausgeben(LAUFZEIT)
        json(a, 200, JSONObject().put("token", neu.token).put("refreshToken", neu.refreshToken))
    }

    private fun berechtigt(a: HttpExchange): Boolean {
        val token = a.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ") ?: return false
        val ablauf = zugaenge[token] ?: return false
        return ablauf > System.currentTimeMillis() / 1000
    }

    /** Legt das Protokoll einmal je client_uuid an und nummeriert es je Typ. */
    private fun anlegen(a: HttpExchange, projekt: JSONObject, felder: JSONObject) {
        if (!projekt.optBoolean("can_write")) return json(a, 403, JSONObject().put("error", "Nur Leserecht"))
        val projektId = projekt.getLong("id")
        val uuid = felder.optString("client_uuid").takeIf { it.isNotEmpty() }
        protokolle.firstOrNull { uuid != null && it.optString("client_uuid") == uuid }?.let { return json(a, 200, it) }
        val typ = felder.optString("protocol_type").ifEmpty { "baubesprechung" }
        val nummer = protokolle.filter { it.optLong("project_id") == projektId && it.optString("protocol_type") == typ }
            .maxOfOrNull { it.optLong("meeting_number") } ?: 0L
        val neu = JSONObject(felder.toString())
            .put("id", (protokolle.maxOfOrNull { it.getLong("id") } ?: 0L) + 1)
            .put("project_id", projektId).put("protocol_type", typ).put("meeting_number", nummer + 1)
            .put("status", felder.optString("status").ifEmpty { "draft" })
            .put("participants", felder.optJSONArray("participants") ?: JSONArray())
            .put("pdf_path", JSONObject.NULL)
        protokolle += neu
        json(a, 201, neu)
    }

    /** Legt die Datei einmal je X-Client-Uuid ab; leere oder fremde Typen kommen in `rejected`. */
    private fun hochladen(a: HttpExchange, protokollId: Long, rumpf: ByteArray) {
        val kopf = a.requestHeaders
        val name = URLDecoder.decode(kopf.getFirst("X-Dateiname") ?: "Datei", "UTF-8")
        val uuid = kopf.getFirst("X-Client-Uuid")
        val mime = kopf.getFirst("Content-Type") ?: "application/octet-stream"
        val schon = dateienListe.indexOfFirst { uuid != null && it.clientUuid == uuid }
        if (schon >= 0) return json(a, 200, JSONObject().put("id", schon + 1).put("name", dateienListe[schon].name).put("rejected", JSONArray()))
        val typOk = listOf("audio/", "image/", "video/", "application/pdf").any { mime.startsWith(it) }
        if (rumpf.isEmpty() || !typOk) return json(a, 200, JSONObject().put("rejected", JSONArray().put(name)))
        dateienListe += Datei(protokollId, name, uuid, kopf.getFirst("X-Sortierung")?.toLongOrNull() ?: 0L,
            kopf.getFirst("X-Beschriftung")?.let { URLDecoder.decode(it, "UTF-8") }, mime, rumpf)
        json(a, 200, JSONObject().put("id", dateienListe.size).put("name", name).put("rejected", JSONArray()))
    }

    /** Liefert das PDF des Protokolls, dessen pdf_path auf [name] endet. */
    private fun herunterladen(a: HttpExchange, name: String) {
        val da = protokolle.any { it.optString("pdf_path").substringAfterLast('/') == name }
        val datei = File(ordner, name)
        if (!da || !datei.isFile) return json(a, 404, JSONObject().put("error", "PDF unbekannt"))
        val bytes = datei.readBytes()
        a.responseHeaders.set("Content-Type", "application/pdf")
        a.sendResponseHeaders(200, bytes.size.toLong())
        a.responseBody.write(bytes)
    }

    // ---- Hilfen ----

    private fun ausgeben(laufzeit: Long): Zugang {
        val kodierer = Base64.getUrlEncoder().withoutPadding()
        val ablauf = System.currentTimeMillis() / 1000 + laufzeit
        val kopf = kodierer.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val last = kodierer.encodeToString(JSONObject().put("id", nutzerId).put("exp", ablauf).toString().toByteArray())
        // The third part is a random UUID, not an HS256 signature over header and payload, so a
        // client that checks the signature would refuse these tokens.
        val token = "$kopf.$last.${kodierer.encodeToString(UUID.randomUUID().toString().toByteArray())}"
        val refresh = UUID.randomUUID().toString()
        zugaenge[token] = ablauf
        refreshTokens += refresh
        return Zugang(token, refresh)
    }

    private fun json(a: HttpExchange, status: Int, wert: Any) {
        val bytes = wert.toString().toByteArray()
        a.responseHeaders.set("Content-Type", "application/json")
        a.sendResponseHeaders(status, bytes.size.toLong())
        a.responseBody.write(bytes)
    }

    private fun liste(feld: JSONArray): MutableList<JSONObject> =
        MutableList(feld.length()) { feld.getJSONObject(it) }
}
