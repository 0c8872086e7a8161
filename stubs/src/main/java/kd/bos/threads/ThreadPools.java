// Stand-in for the Kingdee Cosmic platform (kd.bos), written from this project's callers.
package kd.bos.threads;

/** Runs the task on the calling thread, with the caller's request context. */
public class ThreadPools {
    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        // Runs synchronously and ignores name, unlike the platform, which uses a pool thread.
        task.run();
    }
}
