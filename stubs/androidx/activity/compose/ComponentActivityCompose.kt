// Stand-in for androidx.activity.compose (setContent, BackHandler). setContent keeps the
// composable on the activity, wrapped in the Android composition locals that the app reads; the
// host runs it in a Compose desktop scene. BackHandler registers with the activity's back order.
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LocalLifecycleOwner

fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    this.content = {
        CompositionLocalProvider(
            LocalContext provides this,
            LocalConfiguration provides resources.configuration,
            LocalLifecycleOwner provides this,
            content = content,
        )
    }
}

@Composable
fun BackHandler(enabled: Boolean = true, onBack: () -> Unit) {
    val activity = LocalContext.current.findComponentActivity() ?: return
    val callback = remember { ComponentActivity.BackCallback(enabled, onBack) }
    SideEffect {
        callback.enabled = enabled
        callback.onBack = onBack
    }
    DisposableEffect(activity) {
        activity.backCallbacks.add(callback)
        onDispose { activity.backCallbacks.remove(callback) }
    }
}

private fun android.content.Context.findComponentActivity(): ComponentActivity? {
    var context: android.content.Context? = this
    while (context != null) {
        if (context is ComponentActivity) return context
        context = (context as? android.content.ContextWrapper)?.baseContext
    }
    return null
}
