// Stand-in for androidx.work (WorkManager, CoroutineWorker and the request classes; Google's
// Android repository is not served here). Enqueued work runs at once, one request after another on
// a background thread; constraints and backoff are kept on the request but not waited for.
package androidx.work

import android.content.Context
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking

enum class NetworkType { CONNECTED }

enum class BackoffPolicy { EXPONENTIAL }

enum class ExistingWorkPolicy { APPEND_OR_REPLACE }

class Constraints private constructor(val requiredNetworkType: NetworkType?) {
    class Builder {
        private var networkType: NetworkType? = null
        fun setRequiredNetworkType(type: NetworkType) = apply { networkType = type }
        fun build() = Constraints(networkType)
    }
}

class WorkerParameters internal constructor(val id: UUID)

abstract class CoroutineWorker(context: Context, val parameters: WorkerParameters) {
    val applicationContext: Context = context.applicationContext

    abstract suspend fun doWork(): Result

    sealed class Result {
        class Success : Result()
        class Retry : Result()
        class Failure : Result()

        companion object {
            fun success(): Result = Success()
            fun retry(): Result = Retry()
            fun failure(): Result = Failure()
        }
    }
}

class OneTimeWorkRequest private constructor(
    val workerClass: Class<out CoroutineWorker>,
    val constraints: Constraints?,
    val backoffPolicy: BackoffPolicy?,
    val backoffMillis: Long,
) {
    val id: UUID = UUID.randomUUID()

    class Builder(private val workerClass: Class<out CoroutineWorker>) {
        private var constraints: Constraints? = null
        private var backoffPolicy: BackoffPolicy? = null
        private var backoffMillis = 0L
        fun setConstraints(constraints: Constraints) = apply { this.constraints = constraints }
        fun setBackoffCriteria(policy: BackoffPolicy, delay: Long, unit: TimeUnit) = apply {
            backoffPolicy = policy
            backoffMillis = unit.toMillis(delay)
        }
        fun build() = OneTimeWorkRequest(workerClass, constraints, backoffPolicy, backoffMillis)
    }
}

class WorkManager private constructor(private val context: Context) {
    private val executor = Executors.newSingleThreadExecutor { Thread(it, "work-manager").apply { isDaemon = true } }

    /** The last result of each unique work name, for the host to read. */
    val results = java.util.concurrent.ConcurrentHashMap<String, CoroutineWorker.Result>()

    /**
     * policy is ignored and every name shares the one thread, whereas WorkManager orders only work
     * of the same unique name and may run different names at once.
     */
    fun enqueueUniqueWork(name: String, policy: ExistingWorkPolicy, request: OneTimeWorkRequest) {
        executor.execute {
            val worker = request.workerClass.getDeclaredConstructor(Context::class.java, WorkerParameters::class.java)
                .apply { isAccessible = true }
                .newInstance(context, WorkerParameters(request.id))
            // Retry is only recorded, whereas WorkManager reruns the work after its backoff; a
            // thrown exception is recorded as failure.
            results[name] = runCatching { runBlocking { worker.doWork() } }.getOrElse { CoroutineWorker.Result.failure() }
        }
    }

    /** Waits until the work enqueued so far has run. */
    fun awaitIdle() = executor.submit {}.get()

    companion object {
        @Volatile private var instance: WorkManager? = null
        fun getInstance(context: Context): WorkManager =
            instance ?: synchronized(this) { instance ?: WorkManager(context.applicationContext).also { instance = it } }
    }
}
