/*
 * Holds audio focus for a recording as voice communication and passes focus changes on to a
 * listener. aufnahmeBeginnen checks the microphone permission, then under sperre requests focus:
 * on API 26+ with an AudioFocusRequest kept in anfrage, on older versions with the wechsel
 * listener and the voice-call stream. aktiv becomes true only when the system grants focus.
 * freigeben hands focus back through the same request or listener, so it relies on state left by a
 * successful start. wechsel turns system focus codes into Aenderung values and passes them to
 * wache.
 */
package ch.talviro.feldmodul

import android.Manifest
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.util.Log

/**
 * Die Audio-Lage des Feldmoduls: haelt den Tonfokus fuer eine Aufnahme. Die
 * Anfrage laeuft als Sprachkommunikation. Fokuswechsel meldet die Lage an
 * [wache].
 */
object AudioLage {

    private const val TAG = "Feldmodul/Audio"

    /**
     * Kept because abandonAudioFocusRequest needs the same request object that was granted; it is
     * null whenever focus is not held.
     */
    private var anfrage: AudioFocusRequest? = null

    /**
     * Written only under sperre; volatile so that reads outside the lock see the latest value.
     */
    @Volatile
    @JvmStatic
    var aktiv = false
        private set

    private val sperre = Any()
    private val dienst: AudioManager get() = FeldUmgebung.context.getSystemService(AudioManager::class.java)!!

    /**
     * Receives each mapped focus change; when null, changes are only logged.
     */
    @Volatile
    @JvmStatic
    var wache: ((Aenderung) -> Unit)? = null

    sealed class Fehler(override val message: String) : Exception(message) {
        object mikrofonVerweigert : Fehler(
            "Talviro darf das Mikrofon nicht benutzen. " +
                "Bitte in den Geräte-Einstellungen unter «Talviro» freigeben.",
        )

        data class sitzungAbgelehnt(val grund: String) : Fehler(
            "Das Mikrofon liess sich nicht in Betrieb nehmen ($grund). " +
                "Meist hilft es, ein laufendes Telefonat oder eine andere Aufnahme-App zu beenden.",
        )
    }

    /** Ob die Mikrofon-Berechtigung steht. Fehlt sie, bleibt das Aufnehmen gesperrt. */
    @JvmStatic
    val erlaubnisDa: Boolean
        get() = FeldUmgebung.context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Holt den Tonfokus fuer eine Aufnahme. Wirft [Fehler], wenn die
     * Berechtigung fehlt oder der Fokus verweigert wird.
     */
    @JvmStatic
    @Throws(Fehler::class)
    fun aufnahmeBeginnen() {
        // Checked before taking the lock, so a missing permission throws without touching aktiv or
        // anfrage.
        if (!erlaubnisDa) throw Fehler.mikrofonVerweigert
        synchronized(sperre) {
            // A repeated start while focus is held returns without a second request.
            if (aktiv) return
            val gewaehrt = try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val r = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(
                            AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                .build(),
                        )
                        .setAcceptsDelayedFocusGain(false)
                        .setOnAudioFocusChangeListener(wechsel)
                        .build()
                    // Stored before the request so that freigeben can abandon it later; both
                    // failure paths below reset it to null.
                    anfrage = r
                    dienst.requestAudioFocus(r)
                } else {
                    @Suppress("DEPRECATION")
                    dienst.requestAudioFocus(
                        wechsel,
                        AudioManager.STREAM_VOICE_CALL,
                        AudioManager.AUDIOFOCUS_GAIN,
                    )
                }
            } catch (ex: Exception) {
                aktiv = false
                anfrage = null
                throw Fehler.sitzungAbgelehnt(ex.message ?: ex.javaClass.simpleName)
            }
            // Delayed focus gain is switched off, so any result other than GRANTED counts as a
            // refusal.
            if (gewaehrt != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                aktiv = false
                anfrage = null
                throw Fehler.sitzungAbgelehnt("Fokus abgelehnt")
            }
            aktiv = true
        }
    }

    /** Gibt den Tonfokus zurueck. Doppelt freigeben stoert nicht. */
    @JvmStatic
    fun freigeben() {
        synchronized(sperre) {
            if (!aktiv) return
            // Cleared before abandoning, so even if abandoning throws, the state reads as released
            // and a second call returns early.
            aktiv = false
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    anfrage?.let { dienst.abandonAudioFocusRequest(it) }
                } else {
                    @Suppress("DEPRECATION")
                    dienst.abandonAudioFocus(wechsel)
                }
            } catch (ex: Exception) {
                Log.w(TAG, "Fokus nicht zurueckgebbar: ${ex.javaClass.simpleName}")
            }
            anfrage = null
        }
    }

    enum class Aenderung { verloren, zurueck, geduckt }

    /**
     * Both permanent and transient loss map to verloren, loss with ducking maps to geduckt, and
     * regain maps to zurueck. Any other code returns early, with no log entry and no call to
     * wache.
     */
    private val wechsel = AudioManager.OnAudioFocusChangeListener { aenderung ->
        val schritt = when (aenderung) {
            AudioManager.AUDIOFOCUS_LOSS,
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT,
            -> Aenderung.verloren

            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> Aenderung.geduckt
            AudioManager.AUDIOFOCUS_GAIN -> Aenderung.zurueck
            else -> return@OnAudioFocusChangeListener
        }
        Log.i(TAG, "Fokus: ${schritt.name}")
        wache?.invoke(schritt)
    }
}
