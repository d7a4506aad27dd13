// Stand-in for androidx.activity.result.ActivityResultLauncher: launch starts the request.
package androidx.activity.result

fun interface ActivityResultLauncher<I> {
    fun launch(input: I)
}
