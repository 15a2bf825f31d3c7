/*
 * Exercises TaskExecutor: runnables started through execute, CallableTask jobs run on a one-thread
 * pool, continuations chained with continueWith and continueWithTask, and WhenAllTask over a list
 * of tasks. Each test starts work, blocks in done until the task's complete listener fires, and
 * only then reads success, result or exception. The last test parks threads inside listeners with
 * latches, so a when-all is built while its inputs are still completing.
 */
package com.belrebex.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.tasks.Request;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

/** TaskExecutor: execute, callable tasks chained with continueWith / continueWithTask, when-all. */
public class TasksExecutorTest {
    /**
     * One worker named "pool", so Thread.getName tells a test whether code ran here.
     */
    private final ExecutorService pool = Executors.newSingleThreadExecutor(r -> new Thread(r, "pool"));

    /**
     * Waits up to five seconds on a latch that the complete listener releases, and fails the test
     * on timeout. It returns the same task, so a call like done(x).getResult() can follow.
     */
    private static <T> Request<T> done(Request<T> task) throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(1);
        task.addCompleteListener(t -> latch.countDown());
        assertTrue("task did not complete", latch.await(5, TimeUnit.SECONDS));
        return task;
    }

    private <T> TaskExecutor.CallableTask<T> submit(java.util.concurrent.Callable<T> callable) {
        // The task is built over the pool and also submitted to it, so the callable runs on "pool"
        // and the task may still be running when it is returned.
        TaskExecutor.CallableTask<T> task = new TaskExecutor.CallableTask<>(pool, callable);
        pool.submit(task);
        return task;
    }

    @Test
    public void executeRunsOnTheGivenOrTheSharedExecutor() throws Exception {
        AtomicReference<String> thread = new AtomicReference<>();
        assertTrue(done(new TaskExecutor(pool).execute(() -> thread.set(Thread.currentThread().getName()))).isSuccessful());
        assertEquals("pool", thread.get());

        // A null executor selects a shared one: separate instances hold the same mExecutor, and
        // the work runs neither on "pool" nor on the test thread.
        TaskExecutor shared = new TaskExecutor(null);
        assertSame(shared.mExecutor, new TaskExecutor(null).mExecutor);
        assertTrue(done(shared.execute(() -> thread.set(Thread.currentThread().getName()))).isSuccessful());
        assertFalse(thread.get().equals("pool") || thread.get().equals(Thread.currentThread().getName()));

        IllegalStateException thrown = new IllegalStateException("boom");
        AtomicReference<Exception> failure = new AtomicReference<>();
        // The thrown exception becomes the failed task's exception, the very same object.
        Request<Void> failed = done(shared.execute(() -> { throw thrown; }));
        failed.addOnFailureListener(failure::set);
        assertFalse(failed.isSuccessful());
        assertSame(thrown, failed.getException());
        done(shared.execute(() -> { })); // the late failure listener runs on the executor
        assertSame(thrown, failure.get());
        CountDownLatch onUi = new CountDownLatch(1);
        // A listener given its own executor runs there; this executor starts a new thread named
        // "ui" for each command.
        failed.addOnFailureListener(command -> new Thread(command, "ui").start(), e -> {
            thread.set(Thread.currentThread().getName());
            onUi.countDown();
        });
        assertTrue(onUi.await(5, TimeUnit.SECONDS));
        assertEquals("ui", thread.get());
    }

    @Test
    public void continueWithTaskWaitsForTheReturnedTask() throws Exception {
        // Traced: the callable gives 2, continueWith makes 20, continueWithTask starts a callable
        // giving "v20", and chained completes with that inner task's result.
        Request<Integer> times = submit(() -> 2).continueWith(t -> t.getResult() * 10);
        Request<String> chained = times.continueWithTask(t -> submit(() -> "v" + t.getResult()));
        assertEquals("v20", done(chained).getResult());
        assertTrue(chained.isSuccessful());
    }

    @Test
    public void failureRunsDownTheChain() throws Exception {
        Exception thrown = new java.io.IOException("lost");
        AtomicReference<Exception> seen = new AtomicReference<>();
        // The continueWith step still runs on failure and returns null, so that step succeeds; the
        // chain's failure then comes from the inner task's "again".
        Request<String> chained = submit(() -> { throw thrown; })
                .continueWith(t -> {
                    seen.set(t.isSuccessful() ? null : t.getException());
                    return null;
                })
                .continueWithTask(t -> submit(() -> { throw new IllegalStateException("again"); }));
        done(chained);
        assertSame(thrown, seen.get());
        assertFalse(chained.isSuccessful());
        assertEquals("again", chained.getException().getMessage());

        Exception refused = new Exception("then");
        // A continuation that throws fails its task with that exact exception.
        assertSame(refused, done(submit(() -> "x").continueWithTask(t -> { throw refused; })).getException());
        // followed never completes and already has a continuation; returning it from
        // continueWithTask must end the chain unsuccessfully instead of waiting.
        TaskExecutor.BaseTask<String> followed = new TaskExecutor.BaseTask<>(pool);
        followed.continueWith(t -> null);
        assertFalse(done(submit(() -> "x").continueWithTask(t -> followed)).isSuccessful());
    }

    @Test
    public void whenAllCompletesWithResultsFailuresAndCancellation() throws Exception {
        TaskExecutor.CallableTask<String> ok = submit(() -> "ok");
        TaskExecutor.WhenAllTask all = new TaskExecutor.WhenAllTask(pool, new ArrayList<>(Arrays.asList(ok, submit(() -> "two"))));
        assertTrue(done(all).isSuccessful());
        assertEquals("ok", ok.getResult());

        assertTrue(done(new TaskExecutor.WhenAllTask(pool, new ArrayList<>())).isSuccessful());

        Exception thrown = new Exception("no");
        TaskExecutor.BaseTask<Void> canceled = new TaskExecutor.BaseTask<>(pool);
        TaskExecutor.WhenAllTask mixed = new TaskExecutor.WhenAllTask(pool,
                new ArrayList<>(Arrays.asList(submit(() -> "ok"), submit(() -> { throw thrown; }), canceled)));
        // The flag is set before complete, so the when-all, already listening, sees a canceled
        // input. With one failure and one cancellation among the inputs, the result is canceled.
        canceled.mCanceled = true;
        canceled.complete();
        done(mixed);
        assertFalse(mixed.isSuccessful());
        assertTrue(mixed.isCanceled());
    }

    @Test
    public void whenAllKeepsATaskCompletingWhileTheListIsScanned() throws Exception {
        TaskExecutor.BaseTask<String> canceled = new TaskExecutor.BaseTask<>(pool);
        TaskExecutor.BaseTask<String> ok = new TaskExecutor.BaseTask<>(pool);
        CountDownLatch holdCanceled = new CountDownLatch(1), holdOk = new CountDownLatch(1);
        canceled.addOnFailureListener(e -> hold(holdCanceled));
        ok.addOnSuccessListener(null, r -> hold(holdOk));
        ok.mSuccessful = true;
        // The null executor runs ok's success listener on the completing thread, where the latch
        // parks it in WAITING.
        waitFor(start(ok::complete), Thread.State.WAITING);
        AtomicReference<TaskExecutor.WhenAllTask> all = new AtomicReference<>();
        Thread making = waitFor(start(() -> all.set(new TaskExecutor.WhenAllTask(pool, new ArrayList<>(Arrays.asList(canceled, ok))))),
                Thread.State.BLOCKED); // canceled is registered, ok is still completing
        canceled.mCanceled = true;
        // canceled's completion is parked in the same way, inside its failure listener.
        waitFor(start(canceled::complete), Thread.State.WAITING);
        // ok is released first, and making gets a second to go on while canceled is still held.
        // Once both are released, the when-all must report the cancellation.
        holdOk.countDown();
        making.join(1000);
        holdCanceled.countDown();
        making.join();
        assertTrue(done(all.get()).isCanceled());
    }

    private static Thread start(Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.start();
        return thread;
    }

    /**
     * Polls every millisecond, with no time limit, until the thread reports the state.
     */
    private static Thread waitFor(Thread thread, Thread.State state) throws InterruptedException {
        while (thread.getState() != state) {
            Thread.sleep(1);
        }
        return thread;
    }

    /**
     * Listeners cannot throw InterruptedException, so it is rethrown unchecked.
     */
    private static void hold(CountDownLatch latch) {
        try {
            latch.await();
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
