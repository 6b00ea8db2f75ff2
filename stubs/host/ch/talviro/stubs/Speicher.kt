// Stand-in for the device's storage figures (Robolectric has no storage service): a shadow of
// StorageManager whose one internal volume holds every path and offers the free space of the
// file system below the app's data, or, once a test has filled the device, [frei] bytes
// (Shadow.extract<SpeicherSchatten>(storageManager).frei). Named in robolectric.properties.
package ch.talviro.stubs

import android.os.storage.StorageManager
import java.io.File
import java.util.UUID
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowStorageManager

@Implements(StorageManager::class)
class SpeicherSchatten : ShadowStorageManager() {

    /** Was das Gerät noch frei hat; `null`: der echte freie Platz. */
    @Volatile
    var frei: Long? = null

    @Implementation
    protected fun getUuidForPath(pfad: File): UUID = StorageManager.UUID_DEFAULT

    @Implementation
    protected fun getAllocatableBytes(volume: UUID): Long =
        frei ?: RuntimeEnvironment.getApplication().dataDir.usableSpace
}
