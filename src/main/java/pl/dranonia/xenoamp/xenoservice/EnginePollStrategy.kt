package pl.dranonia.xenoamp.xenoservice

import nl.komponents.kovenant.PollStrategyBuilder

/** Poll strategy of the engine worker dispatcher. */
internal object EnginePollStrategy : Function1<PollStrategyBuilder, Unit> {
    /**
     * Decides how an idle engine worker polls for new tasks.
     */
    override fun invoke(p: PollStrategyBuilder) {
        // Yields once, then waits for the next task: a worker that ended when idle could be lost (Kovenant 3.3.0)
        p.yielding(1)
        p.blocking()
    }
}
