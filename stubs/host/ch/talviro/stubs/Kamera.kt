// Stand-in for the device's camera under Robolectric, where CameraX finds no camera: shadows of
// CameraX's ProcessCameraProvider (and its companion) and of ImageCapture. The provider binds use
// cases without a camera device; a bound ImageCapture takes a picture by writing a plain JPEG of
// what the lens sees (Kamera.motiv) to the file the app asked for, and answers on the app's
// executor. A test registers the shadows with
// @Config(shadows = [SchattenKameraanbieterBegleiter::class, SchattenKameraanbieter::class, SchattenBildaufnahme::class]).
package ch.talviro.stubs

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.UseCase
import androidx.camera.core.impl.utils.futures.Futures
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import java.io.File
import java.lang.reflect.Proxy
import java.util.Collections
import java.util.concurrent.Executor
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers

/** Die Kamera des Testgeräts. */
object Kamera {
    /** Sensorgrösse im Querformat, wie eine Kamera sie liefert. */
    const val BREITE = 4000
    const val HOEHE = 3000

    /** Was die Linse sieht: eine Farbe, die das ganze Bild füllt. */
    @Volatile
    var motiv: Int = Color.GRAY

    /** Die gebundenen Anwendungsfälle; nur eine gebundene Aufnahme löst aus. */
    internal val gebunden: MutableSet<UseCase> = Collections.synchronizedSet(mutableSetOf())

    /** Das Gerät hat eine Kamera, und die App darf sie öffnen. */
    fun einrichten() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    }
}

/** Schreibt ein schlichtes JPEG der Grösse [breite] × [hoehe], ganz in [farbe]. */
fun jpegSchreiben(datei: File, breite: Int, hoehe: Int, farbe: Int) {
    val bild = Bitmap.createBitmap(breite, hoehe, Bitmap.Config.ARGB_8888)
    try {
        bild.eraseColor(farbe)
        datei.outputStream().use { check(bild.compress(Bitmap.CompressFormat.JPEG, 90, it)) }
    } finally {
        bild.recycle()
    }
}

/** ProcessCameraProvider.getInstance: der Anbieter steht sofort bereit. */
@Implements(className = "androidx.camera.lifecycle.ProcessCameraProvider\$Companion", isInAndroidSdk = false)
class SchattenKameraanbieterBegleiter {
    @Implementation
    fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
        Futures.immediateFuture(ReflectionHelpers.getStaticField(ProcessCameraProvider::class.java, "sAppInstance"))
}

/** Binden ohne Kameragerät: die Anwendungsfälle gelten als gebunden. */
@Implements(value = ProcessCameraProvider::class, isInAndroidSdk = false)
class SchattenKameraanbieter {
    @Implementation
    fun unbindAll() {
        Kamera.gebunden.clear()
    }

    @Implementation
    fun bindToLifecycle(besitzer: LifecycleOwner, wahl: CameraSelector, vararg faelle: UseCase): Camera {
        // The owner and the selector are ignored and nothing follows the lifecycle, whereas
        // CameraX binds to the owner's lifecycle and picks the camera by the selector.
        Kamera.gebunden += faelle
        // Die App braucht die Kamera selbst nicht; jeder Zugriff darauf fiele hier auf.
        return Proxy.newProxyInstance(Camera::class.java.classLoader, arrayOf(Camera::class.java)) { _, methode, _ ->
            throw UnsupportedOperationException("Kamera-Attrappe: ${methode.name}")
        } as Camera
    }
}

/** Auslösen: das Motiv als JPEG in die Datei, die die App nennt. */
@Implements(value = ImageCapture::class, isInAndroidSdk = false)
class SchattenBildaufnahme {
    @RealObject
    private lateinit var echt: ImageCapture

    @Implementation
    fun takePicture(
        ziel: ImageCapture.OutputFileOptions,
        ausfuehrer: Executor,
        rueckruf: ImageCapture.OnImageSavedCallback,
    ) {
        if (echt !in Kamera.gebunden) {
            ausfuehrer.execute {
                rueckruf.onError(ImageCaptureException(ImageCapture.ERROR_INVALID_CAMERA, "Not bound to a valid Camera", null))
            }
            return
        }
        // Only file targets work in this stub, whereas CameraX also saves to MediaStore or to an
        // OutputStream.
        val datei = checkNotNull(ziel.file) { "Kamera-Attrappe schreibt nur in Dateien" }
        try {
            jpegSchreiben(datei, Kamera.BREITE, Kamera.HOEHE, Kamera.motiv)
        } catch (e: Exception) {
            ausfuehrer.execute { rueckruf.onError(ImageCaptureException(ImageCapture.ERROR_FILE_IO, e.message ?: e.javaClass.simpleName, e)) }
            return
        }
        ausfuehrer.execute { rueckruf.onImageSaved(ImageCapture.OutputFileResults(Uri.fromFile(datei))) }
    }
}
