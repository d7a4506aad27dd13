// Stand-in for the Android-only PlatformTextStyle(includeFontPadding) of Jetpack Compose: the
// desktop text engine adds no font padding, so either value gives the plain platform style.
package androidx.compose.ui.text

@Suppress("UNUSED_PARAMETER")
fun PlatformTextStyle(includeFontPadding: Boolean): PlatformTextStyle = PlatformTextStyle(null, null)
