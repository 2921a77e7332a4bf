package pl.dranonia.xenoamp.xenoservice

import nl.komponents.kovenant.PollStrategyBuilder

/** Poll strategy of the engine worker dispatcher. */
internal object EnginePollStrategy : Function1<PollStrategyBuilder, Unit> {
    /**
     * Decides how an idle engine worker polls for new tasks.
     */
    override fun invoke(p: PollStrategyBuilder) {
        // Yield only, no sleeping
        p.yielding(1)
    }
}
