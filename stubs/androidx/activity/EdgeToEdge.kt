// Stand-in for androidx.activity's enableEdgeToEdge and SystemBarStyle: the window draws behind
// the system bars and takes the styles' scrim colours.
package androidx.activity

class SystemBarStyle private constructor(val scrim: Int, val darkScrim: Int) {
    companion object {
        fun light(scrim: Int, darkScrim: Int) = SystemBarStyle(scrim, darkScrim)
    }
}

fun ComponentActivity.enableEdgeToEdge(statusBarStyle: SystemBarStyle, navigationBarStyle: SystemBarStyle) {
    window.setDecorFitsSystemWindows(false)
    @Suppress("DEPRECATION")
    window.statusBarColor = statusBarStyle.scrim
    @Suppress("DEPRECATION")
    window.navigationBarColor = navigationBarStyle.scrim
}
