package ch.talviro.feldmodul

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat

import kotlin.jvm.JvmStatic

/**
 * Der Vordergrund-Dienst einer laufenden Aufnahme: zeigt eine dauerhafte
 * Meldung (Protokollname, Laufzeit-Zaehler) und haelt den Prozess wach.
 *
 * Faellt er weg, ohne geordnet abgestellt zu sein, oder wird die App
 * weggewischt, zieht er die Notbremse des Kerns.
 */
class AufnahmeDienst : Service() {

    override fun onBind(absicht: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        FeldUmgebung.merken(applicationContext)
    }

    override fun onStartCommand(absicht: Intent?, kennzeichen: Int, kennung: Int): Int {
        // Abstellen: Meldung entfernen und den Dienst geordnet beenden.
        if (absicht?.action == ABSTELLEN) {
            // Must be set before stopSelf so that onDestroy does not treat this shutdown as
            // unexpected and pull the emergency brake.
            geordnet = true
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }
        // A missing or zero start time means no timer in the notification, since meldung only
        // shows the chronometer for values above 0.
        val seit = absicht?.getLongExtra(SEIT, 0L) ?: 0L
        val titel = absicht?.getStringExtra(TITEL)
        try {
            ServiceCompat.startForeground(
                this,
                MELDUNG_ID,
                meldung(seit, titel),
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // From Android Q onward the foreground type must be given; microphone matches
                    // the recording the service keeps alive.
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                } else {
                    0
                },
            )
        } catch (e: Exception) {
            // Vordergrund verweigert: ohne ihn laeuft der Dienst nicht.
            Log.w(TAG, "Foreground Service abgelehnt: ${e.javaClass.simpleName}")
            // Stopping here still runs onDestroy with geordnet false, so a refused foreground
            // start also triggers the core's emergency brake.
            stopSelf()
            return START_NOT_STICKY
        }
        // Solange der Dienst laeuft, den Prozess wach halten.
        wachhalten()
        Log.i(TAG, "Aufnahme-Dienst laeuft")
        // Not sticky: after the process is killed the system does not restart the service without
        // an intent, which would leave it without a start time or title.
        return START_NOT_STICKY
    }

    /**
     * Die App wurde aus der Liste der letzten Apps weggewischt: der Kern
     * bremst sofort.
     */
    override fun onTaskRemoved(wurzel: Intent?) {
        Log.i(TAG, "App weggewischt — Notbremse")
        // The brake is pulled before the task removal is passed on, so the core stops while the
        // process still exists.
        AufnahmeKern.geteilt.notbremse()
        super.onTaskRemoved(wurzel)
    }

    /**
     * Der Dienst faellt weg. War das nicht geordnet (ueber [beenden]), zieht
     * der Kern die Notbremse. Der Wachhalter wird in jedem Fall losgelassen.
     */
    override fun onDestroy() {
        if (!geordnet) {
            Log.w(TAG, "Dienst faellt weg — Notbremse")
            AufnahmeKern.geteilt.notbremse()
        }
        // Only release if it is still held; wachhalten also skips its assignment when acquiring
        // fails.
        wachhalter?.takeIf { it.isHeld }?.release()
        wachhalter = null
        super.onDestroy()
    }

    @Volatile
    private var geordnet = false

    /** Haelt den Prozess waehrend der Aufnahme wach. */
    private var wachhalter: PowerManager.WakeLock? = null

    /**
     * Nimmt einen PARTIAL_WAKE_LOCK, solange der Dienst lebt; losgelassen wird
     * er in [onDestroy].
     */
    private fun wachhalten() {
        // Repeated start commands must not take a second lock.
        if (wachhalter?.isHeld == true) return
        try {
            val verwalter = getSystemService(Context.POWER_SERVICE) as PowerManager
            val sperre = verwalter.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WACHHALTER)
            // Not reference-counted, so a single release in onDestroy frees it no matter how often
            // it was acquired.
            sperre.setReferenceCounted(false)
            // Ohne Zeitdeckel: das Loslassen gehoert zu onDestroy().
            sperre.acquire()
            wachhalter = sperre
        } catch (e: Exception) {
            // Ohne Wachhalter geht es trotzdem weiter.
            Log.w(TAG, "Kein Wachhalter: ${e.javaClass.simpleName}")
        }
    }

    private fun meldung(seit: Long, titel: String?): Notification {
        kanalAnlegen()
        val bau = NotificationCompat.Builder(this, KANAL)
            .setContentTitle("Talviro nimmt auf")
            .setContentText(titel?.takeIf { it.isNotBlank() } ?: "Aufnahme laeuft")
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setOngoing(true)
            .setSilent(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            // Auch auf dem Sperrbildschirm vollstaendig sichtbar.
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setPriority(NotificationCompat.PRIORITY_LOW)
        // Timer shown only with a real start time; otherwise the notification has no time.
        if (seit > 0) {
            bau.setWhen(seit)
                .setShowWhen(true)
                .setUsesChronometer(true)
        }
        // Tippen auf die Meldung oeffnet die App.
        packageManager.getLaunchIntentForPackage(packageName)?.let { starten ->
            starten.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP,
            )
            bau.setContentIntent(
                PendingIntent.getActivity(
                    this, 0, starten,
                    PendingIntent.FLAG_UPDATE_CURRENT
                        or PendingIntent.FLAG_IMMUTABLE,
                )
            )
        }
        return bau.build()
    }

    private fun kanalAnlegen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Without a notification manager there is no channel, and the builder still uses the
            // KANAL ID.
            val nachrichten = getSystemService(NotificationManager::class.java) ?: return
            // An existing channel is left untouched; a channel's settings cannot be changed
            // afterwards anyway, apart from name and description.
            if (nachrichten.getNotificationChannel(KANAL) != null) return
            // IMPORTANCE_LOW: sichtbar in der Leiste, kein Ton, kein Aufpoppen.
            val kanal = NotificationChannel(
                KANAL,
                "Laufende Aufnahme",
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                description = "Zeigt an, dass Talviro gerade eine Besprechung aufnimmt."
                setShowBadge(false)
                enableVibration(false)
                setSound(null, null)
            }
            nachrichten.createNotificationChannel(kanal)
        }
    }

    companion object {
        private const val TAG = "Feldmodul/Dienst"
        private const val KANAL = "ch.talviro.feldmodul.aufnahme"
        /**
         * The same ID for every start command, so a new start replaces the existing notification
         * instead of adding one.
         */
        private const val MELDUNG_ID = 4711
        private const val SEIT = "seit"
        private const val TITEL = "titel"
        private const val WACHHALTER = "talviro:feldmodul-aufnahme"
        private const val ABSTELLEN = "ch.talviro.feldmodul.AUFNAHME_ENDE"

        /**
         * Startet den Dienst fuer eine eben begonnene Aufnahme. Liefert, ob der
         * Start angenommen wurde.
         */
        @JvmStatic
        fun anlaufen(begonnenAm: Long, titel: String?): Boolean {
            val umgebung = FeldUmgebung.context
            val absicht = Intent(umgebung, AufnahmeDienst::class.java)
                .putExtra(SEIT, begonnenAm)
                .putExtra(TITEL, titel)
            return try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // From Android O onward a background start must go through
                    // startForegroundService; the service then has to call startForeground
                    // promptly.
                    umgebung.startForegroundService(absicht)
                } else {
                    umgebung.startService(absicht)
                }
                // true only means the system accepted the start; whether the foreground state
                // succeeds is decided later in onStartCommand.
                true
            } catch (e: Exception) {
                Log.w(TAG, "Dienst nicht startbar: ${e.javaClass.simpleName}")
                false
            }
        }

        /**
         * Faehrt den Dienst geordnet ab. Scheitert das, wird es nur protokolliert.
         */
        @JvmStatic
        fun beenden() {
            // Nur wenn die Umgebung ueberhaupt gemerkt wurde.
            if (!FeldUmgebung.bereit) return
            val umgebung = FeldUmgebung.context
            try {
                // Stopping is sent as a start command with the ABSTELLEN action, so that
                // onStartCommand sets geordnet before the service ends.
                umgebung.startService(
                    Intent(umgebung, AufnahmeDienst::class.java).setAction(ABSTELLEN),
                )
            } catch (e: Exception) {
                Log.i(TAG, "Dienst nicht abstellbar: ${e.javaClass.simpleName}")
            }
        }
    }
}
