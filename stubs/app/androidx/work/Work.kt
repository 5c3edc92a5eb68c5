/*
 * Stand-in for androidx.work (no reachable registry serves it): the types and members that the app
 * calls. WorkManager runs each worker on its own thread pool (never on the main thread), keeps one
 * chain of work per unique name and honours the unique-work policies, repeats periodic work after
 * its period and reruns a worker that asked for a retry after its backoff. Constraints are kept
 * with the request and not checked: the host has no network state to wait for.
 */
package androidx.work

import android.content.Context
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking

enum class NetworkType { NOT_REQUIRED, CONNECTED }
enum class BackoffPolicy { EXPONENTIAL }
enum class ExistingWorkPolicy { REPLACE, KEEP, APPEND_OR_REPLACE }
enum class ExistingPeriodicWorkPolicy { KEEP, UPDATE, CANCEL_AND_REENQUEUE }

class Data private constructor(private val values: Map<String, Any?>) {
    fun getBoolean(key: String, defaultValue: Boolean): Boolean = values[key] as? Boolean ?: defaultValue

    class Builder {
        private val values = HashMap<String, Any?>()
        fun put(key: String, value: Any?): Builder = apply { values[key] = value }
        fun build(): Data = Data(HashMap(values))
    }

    companion object {
        @JvmField val EMPTY = Data(emptyMap())
    }
}

class Constraints private constructor(val requiredNetworkType: NetworkType) {
    class Builder {
        private var network = NetworkType.NOT_REQUIRED
        fun setRequiredNetworkType(type: NetworkType): Builder = apply { network = type }
        fun build(): Constraints = Constraints(network)
    }
}

class WorkerParameters internal constructor(
    val inputData: Data,
    val runAttemptCount: Int,
) {
    @Volatile internal var stopped = false
}

abstract class ListenableWorker(val applicationContext: Context, private val params: WorkerParameters) {
    val inputData: Data get() = params.inputData
    val runAttemptCount: Int get() = params.runAttemptCount
    val isStopped: Boolean get() = params.stopped

    sealed class Result {
        class Success : Result()
        class Retry : Result()
        class Failure : Result()

        companion object {
            @JvmStatic fun success(): Result = Success()
            @JvmStatic fun retry(): Result = Retry()
            @JvmStatic fun failure(): Result = Failure()
        }
    }
}

abstract class CoroutineWorker(appContext: Context, params: WorkerParameters) : ListenableWorker(appContext, params) {
    abstract suspend fun doWork(): Result
}

/** A request: the worker class, its input, constraints, backoff and, for periodic work, the period. */
abstract class WorkRequest internal constructor(
    val workerClass: Class<out CoroutineWorker>,
    val inputData: Data,
    val constraints: Constraints,
    val backoffPolicy: BackoffPolicy,
    val backoffDelayMs: Long,
    val periodMs: Long,
) {
    abstract class Builder<B : Builder<B, W>, W : WorkRequest>(internal val workerClass: Class<out CoroutineWorker>) {
        internal var inputData = Data.EMPTY
        internal var constraints = Constraints.Builder().build()
        internal var backoffPolicy = BackoffPolicy.EXPONENTIAL
        internal var backoffDelayMs = DEFAULT_BACKOFF_MS

        @Suppress("UNCHECKED_CAST") private fun self(): B = this as B
        fun setInputData(data: Data): B = self().also { inputData = data }
        fun setConstraints(c: Constraints): B = self().also { constraints = c }
        fun setBackoffCriteria(policy: BackoffPolicy, delay: Long, unit: TimeUnit): B = self().also {
            backoffPolicy = policy
            backoffDelayMs = unit.toMillis(delay).coerceAtLeast(MIN_BACKOFF_MS)
        }
        abstract fun build(): W
    }

    companion object {
        const val DEFAULT_BACKOFF_MS = 30_000L
        const val MIN_BACKOFF_MS = 10_000L
        const val MAX_BACKOFF_MS = 5 * 3_600_000L
        const val MIN_PERIOD_MS = 15 * 60_000L
    }
}

class OneTimeWorkRequest internal constructor(b: Builder) :
    WorkRequest(b.workerClass, b.inputData, b.constraints, b.backoffPolicy, b.backoffDelayMs, 0L) {
    class Builder(workerClass: Class<out CoroutineWorker>) : WorkRequest.Builder<Builder, OneTimeWorkRequest>(workerClass) {
        override fun build() = OneTimeWorkRequest(this)
    }
}

class PeriodicWorkRequest internal constructor(b: Builder) :
    WorkRequest(b.workerClass, b.inputData, b.constraints, b.backoffPolicy, b.backoffDelayMs, b.periodMs) {
    class Builder(workerClass: Class<out CoroutineWorker>, period: Long, unit: TimeUnit) :
        WorkRequest.Builder<Builder, PeriodicWorkRequest>(workerClass) {
        internal val periodMs = unit.toMillis(period).coerceAtLeast(MIN_PERIOD_MS)
        override fun build() = PeriodicWorkRequest(this)
    }
}

inline fun <reified W : CoroutineWorker> OneTimeWorkRequestBuilder(): OneTimeWorkRequest.Builder =
    OneTimeWorkRequest.Builder(W::class.java)

inline fun <reified W : CoroutineWorker> PeriodicWorkRequestBuilder(period: Long, unit: TimeUnit): PeriodicWorkRequest.Builder =
    PeriodicWorkRequest.Builder(W::class.java, period, unit)

class WorkInfo(val state: State) {
    enum class State {
        ENQUEUED, RUNNING, SUCCEEDED, FAILED, BLOCKED, CANCELLED;
        val isFinished: Boolean get() = this == SUCCEEDED || this == FAILED || this == CANCELLED
    }
}

/** The outcome of an enqueue or cancel; [result] completes once the call has taken effect. */
class Operation internal constructor(val result: Future<Unit>)

class WorkManager private constructor(private val context: Context) {

    /** One unit of work in a unique chain. */
    private inner class Work(var request: WorkRequest) {
        @Volatile var state = WorkInfo.State.ENQUEUED
        @Volatile var attempt = 0
        var timer: ScheduledFuture<*>? = null
        var params: WorkerParameters? = null
        var job: Job? = null
        var next: Work? = null

        fun info() = WorkInfo(state)

        /** Puts the next run on the timer; called under the manager's lock. */
        fun schedule(delayMs: Long) {
            state = WorkInfo.State.ENQUEUED
            timer = pool.schedule({ run() }, delayMs, TimeUnit.MILLISECONDS)
        }

        fun run() {
            val p = synchronized(lock) {
                if (state != WorkInfo.State.ENQUEUED) return
                state = WorkInfo.State.RUNNING
                WorkerParameters(request.inputData, attempt).also { params = it }
            }
            val result = try {
                val worker = request.workerClass
                    .getConstructor(Context::class.java, WorkerParameters::class.java)
                    .newInstance(context, p)
                runBlocking(dispatcher) {
                    val d = async { worker.doWork() }
                    synchronized(lock) { job = d }
                    d.await()
                }
            } catch (t: Throwable) {
                ListenableWorker.Result.failure()
            }
            synchronized(lock) {
                job = null
                if (state != WorkInfo.State.RUNNING) return
                val periodic = request.periodMs > 0
                when {
                    result is ListenableWorker.Result.Retry -> { attempt++; schedule(backoffMs()) }
                    periodic -> { attempt = 0; schedule(request.periodMs) }
                    else -> {
                        state = if (result is ListenableWorker.Result.Success) WorkInfo.State.SUCCEEDED
                        else WorkInfo.State.FAILED
                        startNext(this)
                    }
                }
            }
        }

        private fun backoffMs(): Long {
            val ms = request.backoffDelayMs shl (attempt - 1).coerceIn(0, 20)
            return ms.coerceAtMost(WorkRequest.MAX_BACKOFF_MS)
        }

        /** Called under the manager's lock. */
        fun cancel() {
            if (state.isFinished) return
            state = WorkInfo.State.CANCELLED
            timer?.cancel(false)
            params?.stopped = true
            job?.cancel()
            next?.cancel()
        }
    }

    private val lock = Any()
    private val pool = Executors.newScheduledThreadPool(3) { r ->
        Thread(r, "WorkManager-stub").apply { isDaemon = true }
    }
    private val dispatcher = pool.asCoroutineDispatcher()
    private val chains = HashMap<String, Work>()

    private fun done(): Operation = Operation(CompletableFuture.completedFuture(Unit))

    private fun chain(name: String): List<Work> =
        generateSequence(chains[name]) { it.next }.toList()

    private fun alive(name: String): Boolean = chain(name).any { !it.state.isFinished }

    /** A finished work hands on to the one appended after it. */
    private fun startNext(w: Work) {
        val n = w.next ?: return
        val name = chains.entries.firstOrNull { it.value === w }?.key
        if (name != null) chains[name] = n
        // Here work appended after a failed one is cancelled and so ends CANCELLED, whereas
        // WorkManager marks the dependents of failed work FAILED.
        if (w.state == WorkInfo.State.SUCCEEDED) n.schedule(0) else n.cancel()
    }

    private fun replace(name: String, request: WorkRequest) {
        chains[name]?.cancel()
        chains[name] = Work(request).also { it.schedule(0) }
    }

    fun enqueueUniqueWork(name: String, policy: ExistingWorkPolicy, request: OneTimeWorkRequest): Operation {
        synchronized(lock) {
            val live = alive(name)
            when {
                live && policy == ExistingWorkPolicy.KEEP -> {}
                live && policy == ExistingWorkPolicy.APPEND_OR_REPLACE ->
                    chain(name).last().next = Work(request).also { it.state = WorkInfo.State.BLOCKED }
                else -> replace(name, request)
            }
        }
        return done()
    }

    fun enqueueUniquePeriodicWork(name: String, policy: ExistingPeriodicWorkPolicy, request: PeriodicWorkRequest): Operation {
        synchronized(lock) {
            val live = alive(name)
            when {
                live && policy == ExistingPeriodicWorkPolicy.KEEP -> {}
                // UPDATE keeps the running schedule and takes the new request from the next run on.
                live && policy == ExistingPeriodicWorkPolicy.UPDATE -> chains[name]!!.request = request
                else -> replace(name, request)
            }
        }
        return done()
    }

    fun cancelUniqueWork(name: String): Operation {
        synchronized(lock) { chains[name]?.cancel() }
        return done()
    }

    fun getWorkInfosForUniqueWork(name: String): Future<List<WorkInfo>> =
        CompletableFuture.completedFuture(synchronized(lock) { chain(name).map { it.info() } })

    private fun shutdown() {
        synchronized(lock) { chains.values.forEach { it.cancel() }; chains.clear() }
        pool.shutdownNow()
    }

    companion object {
        private var instance: WorkManager? = null

        /** One manager per application; a new application (a new host run) gets a new one. */
        @JvmStatic
        fun getInstance(ctx: Context): WorkManager = synchronized(this) {
            val app = ctx.applicationContext
            // WorkManager keeps one process-wide instance once initialised and does not shut an
            // earlier one down. Here a call with another application context replaces the
            // instance, cancelling all its chains and stopping its threads.
            instance?.takeIf { it.context === app } ?: WorkManager(app).also {
                instance?.shutdown()
                instance = it
            }
        }
    }
}
