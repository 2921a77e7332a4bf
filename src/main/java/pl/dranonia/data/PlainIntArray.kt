package pl.dranonia.data

object PlainIntArray {
    /**
     * The ints boxed one by one, ready to spread into a reflective call.
     */
    fun get(a: IntArray): Array<Any?> = Array(a.size) { a[it] }
}
