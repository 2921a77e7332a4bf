/*
 * A mutable list that wraps an ArrayList and, after each change, tells registered adapter objects
 * to refresh by calling notify methods on them through reflection. Adapters are held by soft
 * references in a Vector, and registerAdapter accepts only objects with a public no-argument
 * notifyDataSetChanged. Mutating methods hand the change and a notification to
 * uiIfRequiredAndNotify, which runs them on the main looper whenever an adapter is registered and
 * returns a promise resolved after the change. Most reads and the adapter list are guarded by the
 * instance monitor, while addRaw and fill change the content directly without notifying.
 */
package pl.dranonia.data

import android.os.Handler
import android.os.Looper

import com.orhanobut.logger.Logger

import java.lang.ref.SoftReference
import java.util.Collections
import java.util.ConcurrentModificationException
import java.util.Vector

import nl.komponents.kovenant.Deferred
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred

open class NotifyingVector<E> : MutableList<E> {
  /**
   * Soft references let adapters be reclaimed; cleared entries are pruned in registerAdapter and
   * skipped in notifyAdapters.
   */
  private val adaptery = Vector<SoftReference<Any>>()

  fun registerAdapter(nowy: Any) {
    synchronized(this, {
      // One pass drops entries whose referent was cleared and returns early if the same instance,
      // compared by identity, is already registered, so no adapter is added twice.
      val iterator = adaptery.iterator()
      try {
        while (iterator.hasNext()) {
          val o = iterator.next().get()
          if (o == null)
            iterator.remove()
          if (o === nowy)
            return@synchronized
        }
      } catch(e: ConcurrentModificationException) {
        // a concurrent change is ignored, registration goes on
      }
      try {
        // getMethod throws NoSuchMethodException when there is no public notifyDataSetChanged,
        // which skips the add and only logs.
        nowy.javaClass.getMethod("notifyDataSetChanged")
        adaptery.add(SoftReference(nowy))
      } catch (e: NoSuchMethodException) {
        Logger.d("Próba rejestracji adaptera nie posiadającego notifyDataSetChanged()")
      }

    })
  }


  override val size: Int
    get() {
      var rozmiar = 0
      synchronized(this, {
        rozmiar = content.size
      })
      return rozmiar
    }

  /**
   * Looks up methodName with one int parameter per position value, so
   * notifyAdapters("notifyItemRangeInserted", 3, 2) calls notifyItemRangeInserted(int, int) with 3
   * and 2. If that lookup or call throws, it falls back to notifyDataSetChanged on that adapter.
   * Calls happen on the main looper, posted there when made from another thread.
   */
  open fun notifyAdapters(methodName: String = "notifyDataSetChanged", vararg position: Int) {
    if (adaptery.size == 0) return
    if (Looper.myLooper() == Looper.getMainLooper()) {
      synchronized(this, {
        adaptery.forEach {
          if (it.get() != null) {
            try {
              // Parameter types are primitive int, one per position; with no positions the lookup
              // targets a no-argument method.
              val cs = arrayOfNulls<Class<*>>(position.size)
              cs.indices.forEach { cs[it] = Integer.TYPE }
              val os = PlainIntArray.get(position)
              it.get()?.javaClass?.getMethod(methodName, *cs)?.invoke(it.get(), *os)
            } catch (e: Exception) {
              try {
                it.get()?.javaClass?.getMethod("notifyDataSetChanged")?.invoke(it.get())
              } catch (e: Exception) {
                Logger.e(e, "Wyjątek w notifyAdapters, adapter:" + it.get())
              }
            }
          }
        }
      })
    } else {
      // The posted block reads the adapter list when it runs, so adapters registered or cleared in
      // the meantime affect this call.
      Handler(Looper.getMainLooper()).post {
        synchronized(this, {
          adaptery.forEach {
            if (it.get() != null) {
              try {
                val cs = arrayOfNulls<Class<*>>(position.size)
                cs.indices.forEach { cs[it] = Integer.TYPE }
                val os = PlainIntArray.get(position)
                it.get()?.javaClass?.getMethod(methodName, *cs)?.invoke(it.get(), *os)
              } catch (e: Exception) {
                try {
                  it.get()?.javaClass?.getMethod("notifyDataSetChanged")?.invoke(it.get())
                } catch (e: Exception) {
                  Logger.e(e, "Wyjątek w notifyAdapters, adapter:" + it.get())
                }
              }
            }
          }
        })
      }
    }
  }

  /**
   * Runs fn under the monitor, resolves the promise with null, then runs notFunction; exceptions
   * from fn are only logged, so the promise still resolves. With no adapters it runs inline on the
   * calling thread, otherwise on the main thread, posting when needed, so the change may happen
   * after this returns.
   */
  protected fun uiIfRequiredAndNotify(fn: () -> Unit, notFunction: () -> Unit = { notifyAdapters() }): Promise<Any?, Exception> {
    val op: Deferred<Any?, Exception> = deferred()
    if (adaptery.size == 0) {
      synchronized(this, {
        try {
          fn.invoke()
        } catch (e: Exception) {
          Logger.d("On proper thread problem " + e.message)
        }
        op.resolve(null)
        // Only in this branch does notFunction run inside the lock; the other branches call it
        // after releasing it.
        notFunction.invoke()
      })
    } else {
      if (Looper.myLooper() == Looper.getMainLooper()) {
        synchronized(this, {
          try {
            fn.invoke()
          } catch (e: Exception) {
            Logger.d("On proper thread problem " + e.message)
          }
          op.resolve(null)
        })

        notFunction.invoke()
      } else {
        Handler(Looper.getMainLooper()).post {
          synchronized(this, {
            try {
              fn.invoke()
            } catch (e: Exception) {
              Logger.d("On proper thread problem " + e.message)
            }
            op.resolve(null)
          })
          notFunction.invoke()
        }
      }
    }
    return op.promise
  }

  private val content = ArrayList<E>()

  override fun containsAll(elements: Collection<E>): Boolean {
    synchronized(this, {
      return content.containsAll(elements)
    })
  }

  /**
   * Returns the backing list's own iterator without locking, and changes made through it notify no
   * adapter.
   */
  override fun iterator(): MutableIterator<E> {
    return content.iterator()
  }

  override fun listIterator(): MutableListIterator<E> {
    return content.listIterator()
  }

  override fun listIterator(index: Int): MutableListIterator<E> {
    return content.listIterator(index)
  }

  override fun subList(fromIndex: Int, toIndex: Int): MutableList<E> {
    synchronized(this, {
      return content.subList(fromIndex, toIndex)
    })
  }

  override fun contains(element: E): Boolean {
    synchronized(this, {
      return content.contains(element)
    })
  }

  override fun get(index: Int): E {
    synchronized(this, {
      return content[index]
    })
  }

  override fun indexOf(element: E): Int {
    synchronized(this, {
      return content.indexOf(element)
    })
  }

  override fun isEmpty(): Boolean {
    synchronized(this, {
      return content.isEmpty()
    })
  }

  override fun lastIndexOf(element: E): Int {
    synchronized(this, {
      return content.lastIndexOf(element)
    })
  }

  /**
   * Appends without locking or notifying; fill does the same for a whole collection.
   */
  fun addRaw(element: E) {
    content.add(element)
  }

  override fun add(element: E): Boolean {
    // The notify lambda reads content.size after fn has run, so an append that makes the size 5
    // reports notifyItemInserted(4).
    uiIfRequiredAndNotify({ content.add(element) }, { notifyAdapters("notifyItemInserted", content.size - 1) })
    return true
  }

  override fun add(index: Int, element: E) {
    uiIfRequiredAndNotify({ content.add(index, element) }, { notifyAdapters("notifyItemInserted", index) })
  }

  override fun addAll(index: Int, elements: Collection<E>): Boolean {
    uiIfRequiredAndNotify({ content.addAll(index, elements) }, { notifyAdapters("notifyItemRangeInserted", index, elements.size) })
    return true
  }

  fun addAllPromise(elements: Collection<E>): Promise<Any?, Exception> {
    // The size is captured before the change, which may run later on the main thread; 3 existing
    // plus 2 new items notify notifyItemRangeInserted(3, 2).
    val stara = content.size
    return uiIfRequiredAndNotify({ content.addAll(elements) }, { notifyAdapters("notifyItemRangeInserted", stara, elements.size) })
  }

  override fun addAll(elements: Collection<E>): Boolean {
    // size is read when the notification runs, after the add, so size minus elements.size is the
    // first new index.
    uiIfRequiredAndNotify({ content.addAll(elements) }, { notifyAdapters("notifyItemRangeInserted", size - elements.size, elements.size) })
    return true
  }

  fun fill(elements: Collection<E>) {
    content.addAll(elements)
  }

  override fun clear() {
    // clear, remove, removeAll, retainAll and shuffle use the default notification, which is
    // notifyDataSetChanged.
    uiIfRequiredAndNotify({ content.clear() })
  }

  override fun remove(element: E): Boolean {
    uiIfRequiredAndNotify({ content.remove(element) })
    return true
  }

  override fun removeAll(elements: Collection<E>): Boolean {
    uiIfRequiredAndNotify({ content.removeAll(elements) })
    return true
  }

  override fun removeAt(index: Int): E {
    // The element is read first because the removal itself may be posted to the main thread.
    val e = get(index)
    uiIfRequiredAndNotify({ content.removeAt(index) }, { notifyAdapters("notifyItemRemoved", index) })
    return e
  }

  open fun move(from: Int, to: Int) {
    // Equal positions return before any change or notification.
    if (from == to) return
    // Moves the element at from to to; the elements between shift by one, as notifyItemMoved says.
    uiIfRequiredAndNotify({ content.add(to, content.removeAt(from)) }, { notifyAdapters("notifyItemMoved", from, to) })
  }

  override fun retainAll(elements: Collection<E>): Boolean {
    uiIfRequiredAndNotify({ content.retainAll(elements) })
    return true
  }

  override fun set(index: Int, element: E): E {
    uiIfRequiredAndNotify({ content[index] = element }, { notifyAdapters("notifyItemChanged", index) })
    return element
  }

  fun shuffle() {
    uiIfRequiredAndNotify({ Collections.shuffle(content) })
  }
}
