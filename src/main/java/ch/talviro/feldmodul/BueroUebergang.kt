package ch.talviro.feldmodul

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.util.Log
import ch.talviro.feldmodul.kern.BueroWeg
import org.json.JSONException
import org.json.JSONObject

/**
 * Übergang zwischen Feld-Rahmen und Büro: merkt in den Einstellungen vor,
 * wohin das Büro beim nächsten Eintritt gehen soll, und setzt die jeweilige
 * Seite als Wurzel.
 */
object BueroUebergang {

  private const val TAG = "Feldmodul/rahmen"
  private const val ZIEL_SCHLUESSEL = "ch.talviro.feldmodul.bueroZiel"

  /**
   * Both reads and writes go through this one private preferences file.
   */
  private fun speicher(): SharedPreferences =
    FeldUmgebung.context.getSharedPreferences("ch.talviro.feldmodul.einstellungen", Context.MODE_PRIVATE)

  @JvmStatic
  fun zielMerken(ziel: BueroWeg.Ziel) {
    // The "ausRahmen" flag is always true; projektId and protokollId are written only when
    // present.
    schreiben(JSONObject().apply {
      put("ansicht", ziel.ansicht)
      put("ausRahmen", true)
      ziel.projektId?.let { put("projektId", it) }
      ziel.protokollId?.let { put("protokollId", it) }
    })
  }

  /** Liest das gemerkte Ziel; leere Werte fallen weg, ein unlesbarer Eintrag wird verworfen. */
  @JvmStatic
  fun zielLesen(): Map<String, Any>? {
    // Nothing is stored, so there is no pending target.
    val roh = speicher().getString(ZIEL_SCHLUESSEL, null) ?: return null
    val eintrag = try {
      JSONObject(roh)
    } catch (e: JSONException) {
      Log.w(TAG, "Buero-Ziel unlesbar, wird verworfen: ${e.message}")
      // An unreadable entry is removed as well, so the next read does not fail on it again.
      zielVergessen()
      return null
    }
    // Keys keep their stored order; values that are absent or JSON null are left out, so callers
    // see only keys that are set.
    val karte = LinkedHashMap<String, Any>(eintrag.length())
    for (schluessel in eintrag.keys()) {
      val wert = eintrag.opt(schluessel)
      if (wert != null && wert != JSONObject.NULL) karte[schluessel] = wert
    }
    return karte
  }

  @JvmStatic
  fun zielVergessen() {
    speicher().edit().remove(ZIEL_SCHLUESSEL).apply()
  }

  @JvmStatic
  fun abmeldungMerken() {
    // Logout and renewal both land on the "projects" view and overwrite any target already stored.
    schreiben(JSONObject()
      .put("ansicht", "projects")
      .put("ausRahmen", true)
      .put("abmelden", true))
  }

  /** Merkt dem Büro vor, beim nächsten Eintritt die Anmeldung zu erneuern. */
  @JvmStatic
  fun erneuerungMerken() {
    schreiben(JSONObject()
      .put("ansicht", "projects")
      .put("ausRahmen", true)
      .put("erneuern", true))
  }

  /**
   * Startet den Start-Eintrag der App als neue Aufgabe; die WebView wird die Wurzel.
   * Gibt false zurück, wenn das Paket keinen Start-Eintrag hat.
   */
  @JvmStatic
  fun insBuero(): Boolean {
    val ctx = FeldUmgebung.context
    // The result is null when the package declares no launcher entry; in that case nothing is
    // started.
    val start = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
    if (start == null) {
      Log.e(TAG, "Weg ins Buero: kein Start-Eintrag fuer ${ctx.packageName}")
      return false
    }
    Log.i(TAG, "Weg ins Buero: die WebView wird die Wurzel")
    // Die bisherige Aufgabe wird geleert, nicht gestapelt.
    start.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
    // The flags clear the current task, so back navigation cannot return into the field frame.
    ctx.startActivity(start)
    return true
  }

  /** Setzt den Feld-Rahmen wieder als Wurzel und stösst den Abgleich an. */
  @JvmStatic
  fun zurueckInsFeld(): Boolean {
    Log.i(TAG, "Rueckweg: der Feld-Rahmen wird wieder die Wurzel")
    FeldRahmenWurzel.rahmenSetzen(FeldUmgebung.context)
    // The callback is empty, so nothing waits for the mirror to refresh before the sync is
    // triggered.
    SyncDienst.spiegelAktualisieren(null) { }
    SyncDienst.anstossen()
    return true
  }

  /**
   * Every write replaces the whole entry under one key, so only the most recent target survives.
   */
  private fun schreiben(eintrag: JSONObject) {
    // commit, nicht apply: der Eintrag wird synchron geschrieben.
    speicher().edit().putString(ZIEL_SCHLUESSEL, eintrag.toString()).commit()
  }
}
