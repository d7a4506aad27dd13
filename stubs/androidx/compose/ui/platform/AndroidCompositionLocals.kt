// Stand-in for the Android-only composition locals of androidx.compose.ui.platform that the
// Compose desktop jars lack. The activity's setContent provides them from the real Context.
package androidx.compose.ui.platform

import android.content.Context
import android.content.res.Configuration
import androidx.compose.runtime.staticCompositionLocalOf

val LocalContext = staticCompositionLocalOf<Context> { error("LocalContext not provided") }

val LocalConfiguration = staticCompositionLocalOf<Configuration> { error("LocalConfiguration not provided") }
