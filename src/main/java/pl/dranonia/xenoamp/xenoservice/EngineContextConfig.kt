package pl.dranonia.xenoamp.xenoservice

import nl.komponents.kovenant.MutableContext
import nl.komponents.kovenant.buildDispatcher

/** Kovenant `MutableContext` builder of the engine worker context; the
 *  dispatcher itself is configured by [EngineDispatcherConfig]. */
internal object EngineContextConfig : Function1<MutableContext, Unit> {
    override fun invoke(p: MutableContext) {
        // Only the worker dispatcher is replaced; the callback dispatcher keeps its Kovenant
        // default.
        p.workerContext.dispatcher = buildDispatcher(EngineDispatcherConfig)
    }
}
