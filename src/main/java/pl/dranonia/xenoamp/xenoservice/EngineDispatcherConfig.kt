package pl.dranonia.xenoamp.xenoservice

import nl.komponents.kovenant.DispatcherBuilder

/** Dispatcher builder of the engine worker context: a single named worker
 *  using [EnginePollStrategy]. */
internal object EngineDispatcherConfig : Function1<DispatcherBuilder, Unit> {
    override fun invoke(p: DispatcherBuilder) {
        // With one concurrent task, engine jobs never run in parallel with each other.
        p.concurrentTasks = 1
        p.name = "XenoEngineContext"
        p.pollStrategy(EnginePollStrategy)
    }
}
