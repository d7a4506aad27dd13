// Stand-in for com.google.android.gms.tasks.Task (Google Play services are not served here): an
// already finished result whose listeners run when added.
package com.google.android.gms.tasks

class Task<T> private constructor(private val value: T?, private val error: Exception?) {
    fun addOnSuccessListener(listener: (T) -> Unit) = apply { if (error == null) listener(value as T) }
    fun addOnFailureListener(listener: (Exception) -> Unit) = apply { error?.let(listener) }

    companion object {
        fun <T> of(block: () -> T): Task<T> = try { Task(block(), null) } catch (e: Exception) { Task(null, e) }
    }
}
