package com.jaltefen.trxbest.wallet

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren

/**
 * Remembered scope for the PIN task.
 *
 * ON_STOP cancels every child of the scope and reports the interruption; leaving the composition
 * removes the observer and cancels the children as well.
 */
@Composable
fun rememberPinTaskScope(onInterrupted: () -> Unit): CoroutineScope {
    val scope = rememberCoroutineScope { Dispatchers.Main.immediate }
    val callback = rememberUpdatedState(onInterrupted)
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(lifecycle, scope) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                scope.coroutineContext.cancelChildren()
                callback.value()
            }
        }
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
            scope.coroutineContext.cancelChildren()
        }
    }
    return scope
}
