// Stand-in for the device's own page scanner (a system module that no registry here serves).
// It only lets the app's code run: the scanner counts as there when some screen answers its action
// (on the test device, the page scanner stand-in of stubs/host), it hands out a start that opens
// that screen, and reads the page images from that screen's answer.
package app.calnovo.plugin.documentscanner

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.net.Uri
import android.os.Handler
import android.os.Looper

class DocumentScannerClient(private val context: Context) {

    /** The device offers the scanner when a screen answers its action. */
    fun isSupported(): Boolean =
        context.packageManager.queryIntentActivities(Intent(ACTION_SCAN).setPackage(context.packageName), 0).isNotEmpty()

    /** The scanner's module counts as installed. */
    fun checkModule(callback: (Boolean?) -> Unit) {
        Handler(Looper.getMainLooper()).post { callback(true) }
    }

    /** Hands out the start of the scanner's screen, on the main thread. */
    fun prepareScan(onReady: (IntentSender) -> Unit, onError: (Exception) -> Unit) {
        Handler(Looper.getMainLooper()).post {
            try {
                val oeffnen = Intent(ACTION_SCAN).setPackage(context.packageName)
                onReady(PendingIntent.getActivity(context, 0, oeffnen, PendingIntent.FLAG_IMMUTABLE).intentSender)
            } catch (e: Exception) {
                onError(e)
            }
        }
    }

    companion object {
        const val ACTION_SCAN = "app.calnovo.plugin.documentscanner.SCAN"

        /** The pages of a scan in order: the answer's clip items, else its single Uri. */
        @JvmStatic
        fun pagesFromResult(data: Intent?): List<Uri> {
            val clip = data?.clipData ?: return listOfNotNull(data?.data)
            return (0 until clip.itemCount).mapNotNull { clip.getItemAt(it).uri }
        }
    }
}
