package ch.talviro.feldmodul

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.File

/**
 * @name FeldUmgebung
 *
 * Hält den Application-Context für die ganze Laufzeit, damit Porte und Module
 * ihn ohne jede Parameterkette finden.
 *
 * Abhängigkeiten:
 *   FeldStarter.kt  ->  merken(context) beim Modulstart
 */
object FeldUmgebung {

    /** Der Context, gemerkt beim Modulstart; vor FeldStarter nicht erreichbar. */
    @Volatile
    private var gemerkterContext: Context? = null

    /**
     * Merkt den Application-Context beim Modulstart, erneutes Rufen tut nichts.
     *
     * @param context   "Context" - der Startcontext der Trägeranwendung
     * @return "Unit - nur Seiteneffekt: der Context steht ab jetzt bereit"
     */
    @JvmStatic
    fun merken(context: Context) {
        // This fast path skips the lock once a context is stored; the volatile field makes the
        // stored value visible to other threads.
        if (gemerkterContext != null) {
            return
        }
        synchronized(this) {
            // The check is repeated inside the lock because two threads may both pass the first
            // check; only the first one stores, later calls keep the first context.
            if (gemerkterContext == null) {
                // The application context is kept rather than an activity, so a long-lived object
                // holds no screen. The fallback covers a null applicationContext.
                gemerkterContext = context.applicationContext ?: context
            }
        }
    }

    /**
     * Liefert den gemerkten Application-Context, ungemerkt bricht es hart ab.
     *
     * @return "Context - der Application-Context der Laufzeit"
     */
    @JvmStatic
    val context: Context
        get() = checkNotNull(gemerkterContext) {
            "Feldmodul ohne Context: FeldStarter ist nicht gelaufen"
        }

    /**
     * Hält fest, ob der Context schon bereitsteht.
     *
     * @return "Boolean - true wenn merken bereits gerufen wurde"
     */
    @JvmStatic
    val bereit: Boolean
        get() = gemerkterContext != null

    /**
     * Beschafft den Protokollordner innerhalb des App-Speichers.
     *
     * @return "File - der Ordner feldmodul unter filesDir, bei Bedarf angelegt"
     */
    @JvmStatic
    val ordner: File
        get() = File(context.filesDir, "feldmodul").apply {
            // The result of mkdirs is not checked, so a failed create still returns the File and
            // the error shows up only on first write.
            if (!exists()) {
                mkdirs()
            }
        }

    /**
     * Führt einen Rücknachruf auf dem Hauptstrang aus; läuft der Aufrufer schon
     * dort, geschieht es sofort, sonst wird er dorthin gepostet.
     *
     * @param was   "() -> Unit" - der weiterzureichende Rücknachruf
     * @return "Unit - der Rücknachruf kommt auf dem Hauptstrang an"
     */
    @JvmStatic
    fun aufHauptstrang(was: () -> Unit) {
        // When already on the main thread, the callback runs at once and synchronously instead of
        // waiting for a later turn of the queue.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            was()
        } else {
            Handler(Looper.getMainLooper()).post { was() }
        }
    }
}
