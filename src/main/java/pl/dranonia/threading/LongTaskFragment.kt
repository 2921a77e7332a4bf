/*
 * Holds at most one background task in a fragment that is kept across activity recreation; run
 * starts the task, and cancel stops it and frees the fragment for another run.
 */
package pl.dranonia.threading

import android.os.Bundle
import android.support.v4.app.Fragment
import nl.komponents.kovenant.CancelablePromise
import nl.komponents.kovenant.task

public class LongTaskFragment<T:Any> : Fragment {
	constructor(){}

	var promesa:CancelablePromise<T,Throwable>? = null;

	public fun run(fn: () -> T): CancelablePromise<T, Throwable> {
		// Only cancel resets promesa, so a finished task still blocks a second run.
		if (promesa != null)
			throw IllegalStateException("This fragment is already associated witha Promise!");
		promesa = task{fn()} as CancelablePromise<T, Throwable>
		return promesa!!
	}

	public override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState);
		// Keeps this instance, and so promesa, when the activity is recreated.
		retainInstance = true;
	}

	public fun cancel() {
		promesa?.cancel(InterruptedException("Cancelled"))
		promesa = null;
	}

}
