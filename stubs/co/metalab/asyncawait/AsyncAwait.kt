// Stand-in for co.metalab.asyncawait (not served): async/await on kotlin.coroutines. The async
// block runs on the calling thread up to its first await; the awaited work runs on a background
// thread; the block resumes on the main looper with the result, or with the work's exception
// thrown at the await. After cancelAll on the receiver, its blocks resume no more.
package co.metalab.asyncawait

import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine
import kotlin.coroutines.suspendCoroutine

private val domyślny: ExecutorService = Executors.newCachedThreadPool(AsyncThreadFactory("async-await"))

private val działające: MutableSet<AsyncController> = Collections.synchronizedSet(HashSet())

class AsyncController internal constructor(internal val właściciel: Any) {
    @Volatile
    internal var anulowany = false

    suspend fun <V> await(f: () -> V): V = await(domyślny, f)

    suspend fun <V> await(executor: ExecutorService, f: () -> V): V = suspendCoroutine { cont ->
        executor.execute {
            val wynik = runCatching(f)
            Handler(Looper.getMainLooper()).post {
                if (!anulowany) cont.resumeWith(wynik)
            }
        }
    }
}

class Async internal constructor(private val właściciel: Any) {
    fun cancelAll() {
        synchronized(działające) {
            val swoje = działające.filter { it.właściciel === właściciel }
            swoje.forEach { it.anulowany = true }
            działające.removeAll(swoje)
        }
    }
}

val Any.async: Async
    get() = Async(this)

fun Any.async(block: suspend AsyncController.() -> Unit) {
    val kontroler = AsyncController(this)
    działające.add(kontroler)
    block.startCoroutine(kontroler, Continuation(EmptyCoroutineContext) { wynik ->
        działające.remove(kontroler)
        wynik.getOrThrow()
    })
}

/** A weak reference to this, read by calling it. */
fun <T : Any> T?.asReference(): () -> T? {
    val ref = WeakReference(this)
    return { ref.get() }
}

class AsyncThreadFactory(private val nazwa: String) : ThreadFactory {
    override fun newThread(r: Runnable): Thread = Thread(r, nazwa).apply { isDaemon = true }
}
