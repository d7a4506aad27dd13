// Stand-in for androidx.activity.ComponentActivity (Google's Android repository is not served
// here): an Activity that is a LifecycleOwner, keeps the Compose content given to setContent,
// runs the innermost enabled BackHandler on back, and delivers registered permission results.
package androidx.activity

import android.app.Activity
import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

open class ComponentActivity : Activity(), LifecycleOwner {
    // The host composes on its own UI thread, so observers may be added off the main thread.
    private val registry = LifecycleRegistry.createUnsafe(this)
    override val lifecycle: Lifecycle get() = registry

    /** The composable handed to setContent; the host runs it in a Compose scene. */
    var content: (@Composable () -> Unit)? = null

    /** Enabled back callbacks in the order they were composed; the last one wins. */
    val backCallbacks = mutableListOf<BackCallback>()

    class BackCallback(var enabled: Boolean, var onBack: () -> Unit)

    private val permissionCallbacks = mutableMapOf<Int, (Boolean) -> Unit>()

    fun registerForActivityResult(
        contract: ActivityResultContracts.RequestPermission,
        callback: (Boolean) -> Unit,
    ): ActivityResultLauncher<String> {
        val code = permissionCallbacks.size + 1
        permissionCallbacks[code] = callback
        return ActivityResultLauncher { permission -> requestPermissions(arrayOf(permission), code) }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        permissionCallbacks[requestCode]?.invoke(grantResults.firstOrNull() == android.content.pm.PackageManager.PERMISSION_GRANTED)
    }

    @Deprecated("Kept for the host's back action")
    override fun onBackPressed() {
        val callback = backCallbacks.lastOrNull { it.enabled }
        if (callback != null) callback.onBack() else @Suppress("DEPRECATION") super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        registry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
    }

    override fun onStart() {
        super.onStart()
        registry.handleLifecycleEvent(Lifecycle.Event.ON_START)
    }

    override fun onResume() {
        super.onResume()
        registry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
    }

    override fun onPause() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        super.onPause()
    }

    override fun onStop() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        super.onStop()
    }

    override fun onDestroy() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        super.onDestroy()
    }
}
