package pl.dranonia.threading

import nl.komponents.kovenant.Kovenant
import nl.komponents.kovenant.buildDispatcher

public class creatorContext {

	companion object {

		public val dirCtx = Kovenant.createContext {
			workerContext.dispatcher  = buildDispatcher {
				concurrentTasks = 5; name = "XenoDirectoryLister";
				pollStrategy {
					yielding(10)
					blocking()
			}
			}
		}

		/**
		 * Local paths get two concurrent tasks and other paths five; both dispatchers share one
		 * thread name. In both an idle worker waits for its next task (blocking) rather than ending.
		 */
		public val loaclDirCtx = Kovenant.createContext {
			workerContext.dispatcher  = buildDispatcher {
				concurrentTasks = 2; name = "XenoDirectoryLister";
				pollStrategy {
					yielding(10)
					blocking()
				}
			}
		};
	}
}
