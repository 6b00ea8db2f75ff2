package ch.talviro.feldmodul

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.util.Log
import java.util.concurrent.Executors

/**
 * Die geplante Arbeit: ein Lauf von [SyncDienst.abarbeiten] im Hintergrund,
 * sobald ein Netz da ist, auch wenn die App nicht mehr vorne ist.
 *
 * Das System startet dafuer [SyncArbeitDienst] (im Manifest eingetragen).
 */
object SyncArbeit {

    private const val TAG = "Feldmodul/SyncArbeit"

    /** Die Nummer der geplanten Arbeit beim System. */
    private val nummer = SyncDienst.SESSION_KENNUNG.hashCode()

    /** Der Planer des Systems, oder null. */
    private fun planer(): JobScheduler? = try {
        FeldUmgebung.context.getSystemService(JobScheduler::class.java)
    } catch (e: Exception) {
        null
    }

    /** Plant einen Lauf mit Netz; steht schon einer an, bleibt es bei diesem. */
    @JvmStatic
    fun planen() {
        val planer = planer() ?: return
        // An already pending job is kept, not replaced, so its network condition and backoff stay
        // as they are.
        if (planer.getPendingJob(nummer) != null) return
        val arbeit = JobInfo.Builder(nummer, ComponentName(FeldUmgebung.context, SyncArbeitDienst::class.java))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .build()
        try {
            // schedule() may refuse with a result code or throw; both are logged, and nothing is
            // retried here.
            if (planer.schedule(arbeit) != JobScheduler.RESULT_SUCCESS) Log.w(TAG, "Planen abgelehnt")
        } catch (e: RuntimeException) {
            Log.w(TAG, "Planen gescheitert: ${e.message ?: e.javaClass.simpleName}")
        }
    }

    /** Sagt die geplante Arbeit ab. */
    @JvmStatic
    fun absagen() {
        planer()?.cancel(nummer)
    }
}

/**
 * Fuehrt die geplante Arbeit aus: [SyncDienst.abarbeiten] auf einem eigenen
 * Faden. Bleibt danach etwas offen, plant das System den Lauf erneut.
 */
class SyncArbeitDienst : JobService() {

    private companion object {
        const val TAG = "Feldmodul/SyncArbeit"

        /** Ein einzelner Daemon-Faden fuer die Laeufe. */
        val faden = Executors.newSingleThreadExecutor { arbeit ->
            Thread(arbeit, "ch.talviro.feldmodul.sync-arbeit").apply { isDaemon = true }
        }
    }

    override fun onStartJob(params: JobParameters): Boolean {
        // The process may have been started only for this job, so the context is registered before
        // any work.
        FeldUmgebung.merken(applicationContext)
        faden.execute {
            val nochmal = try {
                SyncDienst.abarbeiten().offen > 0
            } catch (e: Exception) {
                Log.w(TAG, "Lauf gescheitert: ${e.javaClass.simpleName}")
                // A failed run counts as finished without a retry; only open items ask for
                // rescheduling.
                false
            }
            // Passing true asks the system to run the job again under its backoff rules.
            jobFinished(params, nochmal)
        }
        // true keeps the job open after this returns; it ends only at jobFinished.
        return true
    }

    /** Bricht das System ab, soll der Lauf spaeter wiederholt werden. */
    override fun onStopJob(params: JobParameters): Boolean = true
}
