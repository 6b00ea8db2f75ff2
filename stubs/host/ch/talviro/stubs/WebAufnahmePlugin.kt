// Stand-in for the web part's recorder plugin "CapacitorAudioRecorder" (an npm plugin the app's
// web part brings along, not in this repository): it records with the device's MediaRecorder into
// the cache folder between startRecording and stopRecording, and answers the method
// talviroNimmtAuf() that FeldmodulPlugin asks by reflection. [mitbringen] has every bridge of the
// app register it at its start, as Capacitor does with the plugins the web part lists.
package ch.talviro.stubs

import android.app.Activity
import android.app.Application
import android.media.MediaRecorder
import android.os.Bundle
import com.getcapacitor.BridgeActivity
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.io.File

@CapacitorPlugin(name = "CapacitorAudioRecorder")
class WebAufnahmePlugin : Plugin() {
    @Volatile private var rekorder: MediaRecorder? = null
    private var datei: File? = null

    /** Ob gerade aufgenommen wird. */
    fun talviroNimmtAuf(): Boolean = rekorder != null

    @PluginMethod
    fun startRecording(call: PluginCall) {
        if (rekorder != null) return call.reject("Es laeuft bereits eine Aufnahme.")
        val ziel = File(context.cacheDir, "web-${System.currentTimeMillis()}.m4a")
        rekorder = MediaRecorder(context).apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            setOutputFile(ziel.absolutePath)
            prepare()
            start()
        }
        datei = ziel
        call.resolve()
    }

    @PluginMethod
    fun stopRecording(call: PluginCall) {
        val r = rekorder ?: return call.reject("Es laeuft keine Aufnahme.")
        rekorder = null
        runCatching { r.stop() }
        r.release()
        call.resolve(JSObject().put("path", datei?.absolutePath))
    }

    companion object {
        /** Jede Brücke, die in [app] danach entsteht, meldet das Plugin vor ihrem Aufbau an. */
        fun mitbringen(app: Application) = app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityPreCreated(activity: Activity, zustand: Bundle?) {
                (activity as? BridgeActivity)?.registerPlugin(WebAufnahmePlugin::class.java)
            }
            override fun onActivityCreated(activity: Activity, zustand: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, zustand: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }
}
