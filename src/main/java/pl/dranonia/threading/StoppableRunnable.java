package pl.dranonia.threading;

/**
 * A Runnable whose work, execute(), can be asked to stop: execute() checks isCancelled() itself.
 * Written in Java so that isCancelled reads both as a property and as a call from Kotlin.
 */
public abstract class StoppableRunnable implements Runnable {
    private volatile boolean cancelled = false;
    private volatile boolean running = false;

    public abstract void execute();

    @Override
    public void run() {
        running = true;
        try {
            execute();
        } finally {
            running = false;
        }
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * True only while run() is executing; a direct execute() call does not count.
     */
    public boolean isRunning() {
        return running;
    }
}
