package ch.talviro.feldmodul

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import android.util.Log
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Anmelde-Sitzung des Feldmoduls: die Tokens, die Dienst-Adresse und die
 * Erneuerung.
 *
 * Die Tokens liegen im Android-Schluesselbund ([Schluesselbund]); zusaetzlich
 * haelt die Sitzung die zuletzt uebernommenen im Prozessgedaechtnis. Liefert
 * eine Erneuerung einen neuen Refresh-Token, ersetzt er den alten.
 *
 * Thread-Modell: serielle Schlange fuer Arbeit und Zustand, ein eigener
 * Netz-Thread fuer die Erneuerung. Mehrere gleichzeitige [token]-Anfragen
 * teilen EINE Erneuerung und bekommen alle dasselbe Ergebnis.
 */
object Sitzung {

    sealed class Fehler(override val message: String) : Exception(message) {
        object nichtAngemeldet : Fehler("Nicht angemeldet")
        object erneuerungAbgelehnt : Fehler("Die Anmeldung ist abgelaufen. Bitte neu anmelden.")
        object antwortUnbrauchbar : Fehler("Antwort des Servers war unbrauchbar")

        val sitzungWeg: Boolean
            get() = this is nichtAngemeldet || this is erneuerungAbgelehnt
    }

    sealed class Antwort {
        data class Erfolg(val token: String) : Antwort()
        data class Fehlschlag(val fehler: Fehler) : Antwort()
    }

    fun interface Empfang {
        fun empfangen(antwort: Antwort)
    }

    private const val TAG = "Feldmodul/Sitzung"
    private const val DIENST = "ch.talviro.feldmodul"
    private const val KONTO_ACCESS = "access-token"
    private const val KONTO_REFRESH = "refresh-token"
    private const val BASIS_SCHLUESSEL = "ch.talviro.feldmodul.apiBasis"
    private const val LAND_SCHLUESSEL = "ch.talviro.feldmodul.land"
    private const val NUTZER_SCHLUESSEL = "ch.talviro.feldmodul.letzterNutzer"
    private const val ZEITGRENZE_MS = 30_000

    /** Datei der Einstellungen: Dienst-Adresse, Land und letzter Nutzer. */
    const val EINSTELLUNGEN_DATEI = "ch.talviro.feldmodul.einstellungen"
    private fun einstellungen(): SharedPreferences =
        FeldUmgebung.context.getSharedPreferences(EINSTELLUNGEN_DATEI, Context.MODE_PRIVATE)

    /** Die geteilte Instanz (fuer Java-Aufrufer). */
    @JvmStatic
    val geteilt: Sitzung get() = this
    private val schlange = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "$DIENST.sitzung").apply { isDaemon = true }
    }
    /** Ein eigener Netz-Thread fuer die Erneuerung, getrennt von [schlange]. */
    private val netz = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "$DIENST.sitzung-netz").apply { isDaemon = true }
    }
    /**
     * One lock guards the waiters, the flag, and every write to the reserve and the keychain.
     */
    private val sperre = Any()
    // nur unter [sperre] gelesen und gesetzt:
    private var erneuerungLaeuft = false
    private val wartende = mutableListOf<Empfang>()
    // Reserve-Tokens im Prozessgedaechtnis (siehe uebernehmen): sie gelten vor
    // dem Schluesselbund und werden vor jeder [token]-Anfrage dorthin
    // zurueckgeschrieben, falls sie dort fehlen oder abweichen. @Volatile, weil
    // die Getter sie ohne [sperre] lesen.
    @Volatile private var reserveAccess: String? = null
    @Volatile private var reserveRefresh: String? = null

    @JvmStatic
    var apiBasis: String?
        get() = einstellungen().getString(BASIS_SCHLUESSEL, null)
        set(neu) {
            // An empty string removes the key, so the getter never returns "".
            if (!neu.isNullOrEmpty()) {
                einstellungen().edit().putString(BASIS_SCHLUESSEL, neu).apply()
            } else {
                einstellungen().edit().remove(BASIS_SCHLUESSEL).apply()
            }
        }

    /**
     * Das Land, in Grossbuchstaben gespeichert. Leer oder null entfernt es.
     */
    @JvmStatic
    var land: String?
        get() = einstellungen().getString(LAND_SCHLUESSEL, null)
        set(neu) {
            if (!neu.isNullOrEmpty()) {
                // Stored in upper case, so "ch" and "CH" end up as the same value.
                einstellungen().edit().putString(LAND_SCHLUESSEL, neu.uppercase()).apply()
            } else {
                einstellungen().edit().remove(LAND_SCHLUESSEL).apply()
            }
        }

    /**
     * Die Nutzer-id der zuletzt angemeldeten Person, beim Uebernehmen aus dem
     * Access-Token gelesen ([nutzerId]).
     */
    @JvmStatic
    var letzterNutzer: Long?
        get() = if (einstellungen().contains(NUTZER_SCHLUESSEL))
            /**
             * contains is checked first, so a stored 0 stays 0 and a missing key gives null.
             */
            einstellungen().getLong(NUTZER_SCHLUESSEL, 0L) else null
        set(neu) {
            if (neu != null) einstellungen().edit().putLong(NUTZER_SCHLUESSEL, neu).apply()
            else einstellungen().edit().remove(NUTZER_SCHLUESSEL).apply()
        }

    @JvmStatic
    val accessToken: String?
        get() = reserveAccess ?: Schluesselbund.lesen(DIENST, KONTO_ACCESS)
    @JvmStatic
    val refreshToken: String?
        get() = reserveRefresh ?: Schluesselbund.lesen(DIENST, KONTO_REFRESH)

    /** Angemeldet, solange ein Refresh-Token vorliegt. */
    @JvmStatic
    val istAngemeldet: Boolean get() = refreshToken != null

    /**
     * Uebernimmt die Anmeldung. Leere oder fehlende Werte lassen die bisherigen
     * stehen.
     *
     * @return false, wenn der Refresh-Token nach dem Schreiben nicht aus dem
     *  Schluesselbund zurueckkommt -- dann liegt er nur im Prozessgedaechtnis.
     */
    @JvmStatic
    @JvmOverloads
    fun uebernehmen(
        access: String?,
        refresh: String?,
        basis: String?,
        land: String? = null,
    ): Boolean {
        synchronized(sperre) {
            if (!basis.isNullOrEmpty()) {
                apiBasis = basis
            }
            if (!land.isNullOrEmpty()) {
                this.land = land
            }
            if (!access.isNullOrEmpty()) {
                // Set the reserve before writing to the keychain, so the getters return the new
                // token even if the write is lost.
                reserveAccess = access
                Schluesselbund.schreiben(DIENST, KONTO_ACCESS, access)
                val id = nutzerId(access)
                // If no id can be read, the last user stays as it was and is not cleared.
                if (id != null) letzterNutzer = id
            }
            // With no new refresh token the old one stays, both in the reserve and in the
            // keychain.
            if (refresh.isNullOrEmpty()) return true
            reserveRefresh = refresh
            Schluesselbund.schreiben(DIENST, KONTO_REFRESH, refresh)
            // The read-back decides the result. If the keychain does not return the new refresh
            // token, it lives only in the in-memory reserve, which keeps it usable until the
            // process ends.
            return Schluesselbund.lesen(DIENST, KONTO_REFRESH) == refresh
        }
    }

    /** Abmelden: Tokens und Land weg; Adresse und letzter Nutzer bleiben. */
    @JvmStatic
    fun abmelden() {
        synchronized(sperre) {
            reserveAccess = null
            reserveRefresh = null
            Schluesselbund.loeschen(DIENST, KONTO_ACCESS)
            Schluesselbund.loeschen(DIENST, KONTO_REFRESH)
            // Logging out also clears the country. tokensVergessen keeps it.
            land = null
        }
    }

    /** Tokens weg, Adresse und Land bleiben. */
    @JvmStatic
    fun tokensVergessen() {
        synchronized(sperre) {
            reserveAccess = null
            reserveRefresh = null
            Schluesselbund.loeschen(DIENST, KONTO_ACCESS)
            Schluesselbund.loeschen(DIENST, KONTO_REFRESH)
        }
    }

    /**
     * Schreibt die Reserve-Tokens zurueck in den Schluesselbund, wo sie dort
     * fehlen oder abweichen. Die Reserve selbst bleibt stehen.
     */
    private fun reserveZurueckschreiben() {
        synchronized(sperre) {
            val refresh = reserveRefresh
            if (refresh != null && Schluesselbund.lesen(DIENST, KONTO_REFRESH) != refresh) {
                Schluesselbund.schreiben(DIENST, KONTO_REFRESH, refresh)
                if (Schluesselbund.lesen(DIENST, KONTO_REFRESH) == refresh)
                    Log.i("Feldmodul", "Sitzung: Ablage-Rueckschreiben (Refresh) nachgeholt")
            }
            val access = reserveAccess
            if (access != null && Schluesselbund.lesen(DIENST, KONTO_ACCESS) != access) {
                Schluesselbund.schreiben(DIENST, KONTO_ACCESS, access)
            }
        }
    }

    /** Die Nutzer-id aus dem Claim `id` des Tokens, oder null. */
    @JvmStatic
    fun nutzerId(token: String): Long? {
        // The id claim may come as a number or as a digit string. Anything else, or text that does
        // not fit in a Long, gives null.
        val wert = jwtRumpf(token)?.opt("id") ?: return null
        return when (wert) {
            is Number -> wert.toLong()
            is String -> wert.toLongOrNull()
            else -> null
        }
    }

    /**
     * Ein gueltiges Access-Token. Erneuert bei Bedarf per POST auf
     * `auth/refresh` unter [apiBasis]. Mehrere gleichzeitige Aufrufer teilen EINE
     * Erneuerung. `erzwingeErneuerung` erneuert auch ein nicht ablaufendes Token.
     */
    @JvmStatic
    @JvmOverloads
    fun token(erzwingeErneuerung: Boolean = false, fertig: Empfang) {
        schlange.execute {
            // If the environment is not ready, fail at once, before the keychain or the
            // preferences are touched.
            if (!FeldUmgebung.bereit) {
                fertig.empfangen(Antwort.Fehlschlag(Fehler.antwortUnbrauchbar))
                return@execute
            }
            // Restore the keychain from the reserve before reading, so a write that failed earlier
            // is made up before the next refresh.
            reserveZurueckschreiben()
            val access = accessToken
            // A token with no readable exp claim counts as not expiring and is handed out without
            // a refresh.
            if (!erzwingeErneuerung && access != null && !laeuftBaldAb(access)) {
                fertig.empfangen(Antwort.Erfolg(access))
                return@execute
            }
            val refresh = refreshToken
            val basis = apiBasis
            // Without a refresh token or a base address no refresh is possible. This returns at
            // once and does not join the waiters.
            if (refresh == null || basis == null) {
                fertig.empfangen(Antwort.Fehlschlag(Fehler.nichtAngemeldet))
                return@execute
            }
            // Register before checking the flag, both under one lock: a refresh that finishes
            // between the two steps cannot miss this caller. Only the first caller starts a
            // refresh; every later one just waits for the shared result.
            val laeuft: Boolean = synchronized(sperre) {
                wartende.add(fertig)
                val lauf = erneuerungLaeuft
                if (!lauf) erneuerungLaeuft = true
                lauf
            }
            if (laeuft) return@execute
            erneuern(refresh, basis) { ergebnis ->
                schlange.execute {
                    // Take the list, clear it and reset the flag in one locked step. A caller that
                    // arrives after this starts a new refresh instead of joining one that has
                    // already delivered.
                    val alle = synchronized(sperre) {
                        val liste = wartende.toList()
                        wartende.clear()
                        erneuerungLaeuft = false
                        liste
                    }
                    alle.forEach { it.empfangen(ergebnis) }
                }
            }
        }
    }

    private fun erneuern(refresh: String, basis: String, fertig: (Antwort) -> Unit) {
        netz.execute {
            // Any throwable from the network code becomes a failed answer, so the waiting callers
            // are always called back and the flag is always reset.
            fertig(try { erneuerungSenden(refresh, basis) } catch (e: Throwable) {
                Log.w(TAG, "Erneuerung unerwartet gescheitert: ${e.javaClass.simpleName}")
                Antwort.Fehlschlag(Fehler.antwortUnbrauchbar)
            })
        }
    }

    private fun erneuerungSenden(refresh: String, basis: String): Antwort {
        val endpunkt = if (basis.endsWith("/")) basis + "auth/refresh" else "$basis/auth/refresh"
        val adresse = try {
            URL(endpunkt)
        } catch (_: Exception) {
            // A base address that does not form a URL counts as not logged in, not as a network
            // error.
            return Antwort.Fehlschlag(Fehler.nichtAngemeldet)
        }
        val verbindung = try {
            (adresse.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = ZEITGRENZE_MS
                readTimeout = ZEITGRENZE_MS
                useCaches = false
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Accept", "application/json")
            }
        } catch (_: Exception) {
            // ein nicht oeffenbares Ziel ist wie eines ohne Netz: nichts kam
            // zurueck, nichts ist verbrannt.
            return Antwort.Fehlschlag(Fehler.antwortUnbrauchbar)
        }
        return try {
            // The body is the JSON object {"refreshToken": ...}. toByteArray encodes it as UTF-8.
            val leib = JSONObject().put("refreshToken", refresh).toString().toByteArray()
            verbindung.outputStream.use { it.write(leib) }
            when (verbindung.responseCode) {
                in 200..299 -> {}
                // der Refresh war ungueltig oder gesperrt -- erneut anmelden.
                401, 403 -> {
                    // Only 401 and 403 end the session. They clear the tokens and the country, so
                    // the waiting callers get an error where session-gone is true. A login taken
                    // over while the refresh was under way is not this session and stays.
                    synchronized(sperre) { if (refreshToken == refresh) abmelden() }
                    return Antwort.Fehlschlag(Fehler.erneuerungAbgelehnt)
                }
                // alle anderen Codes lassen die Anmeldung bestehen.
                else -> return Antwort.Fehlschlag(Fehler.antwortUnbrauchbar)
            }
            // This is read only for 2xx answers. Every other code has already returned.
            val text = verbindung.inputStream.bufferedReader().use { it.readText() }
            val antwort = try { JSONObject(text) } catch (_: Exception) {
                return Antwort.Fehlschlag(Fehler.antwortUnbrauchbar)
            }
            val neuesAccess = antwort.optString("token", "")
            if (neuesAccess.isEmpty()) {
                return Antwort.Fehlschlag(Fehler.antwortUnbrauchbar)
            }
            // Kommt kein neuer Refresh-Token zurueck, bleibt der alte stehen.
            val neuerRefresh = antwort.optString("refreshToken", "")
            // Adresse und Land bleiben unveraendert. Wurde waehrend der Erneuerung abgemeldet oder
            // neu angemeldet, gilt das: die Tokens der alten Sitzung werden verworfen.
            val ok = synchronized(sperre) {
                if (refreshToken != refresh) return Antwort.Fehlschlag(Fehler.antwortUnbrauchbar)
                uebernehmen(neuesAccess, neuerRefresh.ifEmpty { null }, null, null)
            }
            if (!ok) Log.e("Feldmodul", "Sitzung: Ablage-Schreiben nach Rotation fehlgeschlagen \u2014 Token nur im Prozessgedaechtnis")
            Antwort.Erfolg(neuesAccess)
        } catch (_: IOException) {
            Antwort.Fehlschlag(Fehler.antwortUnbrauchbar)
        } finally {
            // disconnect also runs on early returns and on IO errors.
            verbindung.disconnect()
        }
    }

    // MARK: - JWT

    /** Ob das Token laut eigener Uhr abgelaufen ist oder innerhalb von [puffer]
     *  Sekunden ablaeuft. Ohne lesbaren Claim `exp` gilt es als nicht ablaufend. */
    @JvmStatic
    @JvmOverloads
    fun laeuftBaldAb(token: String, puffer: Long = 120L): Boolean {
        val ablauf = ablauf(token) ?: return false
        // Compare in milliseconds. For example, with the default buffer of 120 seconds, a token
        // 119 seconds from its exp counts as expiring, and so does one that has already expired.
        return ablauf - System.currentTimeMillis() <= puffer * 1000
    }

    /** Ablaufzeit des Tokens in Millisekunden (System.currentTimeMillis-Zeitbasis),
     *  oder null, wenn der `exp`-Claim fehlt oder keine Zahl ist. */
    @JvmStatic
    fun ablauf(token: String): Long? {
        val exp = jwtRumpf(token)?.opt("exp") ?: return null
        val sekunden = exp as? Number ?: return null
        // exp is in seconds and may be a decimal. For example, 1.5 seconds becomes 1500 ms, and
        // the fraction after that is cut off.
        return (sekunden.toDouble() * 1000.0).toLong()
    }

    /** Der dekodierte Rumpf (zweites der mit `.` getrennten Stuecke). Jeder
     *  Fehler hier ergibt null, keiner fuehrt in einen Absturz. */
    private fun jwtRumpf(token: String): JSONObject? {
        val teile = token.split(".")
        // Only the second piece is read. The signature is never checked, so these claims serve
        // only for the expiry time and the user id.
        if (teile.size < 2) return null
        val daten = base64UrlDaten(teile[1]) ?: return null
        return try {
            JSONObject(String(daten))
        } catch (_: Exception) {
            null
        }
    }

    /** JWT-Segmente sind base64url ohne Polsterung; Base64.DEFAULT verlangt
     *  Polsterung -- also rekonstruieren. */
    private fun base64UrlDaten(teil: String): ByteArray? {
        var base64 = teil.replace("-", "+").replace("_", "/")
        // Pad to a multiple of four. For example, a segment of length 10 gets two "=" and reaches
        // length 12.
        while (base64.length % 4 != 0) base64 += "="
        return try {
            Base64.decode(base64, Base64.DEFAULT)
        } catch (_: IllegalArgumentException) {
            null
        }
    }
}
