/*
 * Holds three integers; d() gives 700 when all equal 100, else dur().
 */
package pl.dranonia.xenoamp.helper

data class Trójka(val t1: Int, val t2: Int, val t3: Int)
{
	fun d() = if (t1 == 100 && t2 == 100 && t3 == 100) 700 else dur()
}
