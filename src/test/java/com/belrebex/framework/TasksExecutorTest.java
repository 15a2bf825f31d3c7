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
    private final ExecutorService pool = Executors.newSingleThreadExecutor(r -> new Thread(r, "pool"));

    private static <T> Request<T> done(Request<T> task) throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(1);
        task.addCompleteListener(t -> latch.countDown());
        assertTrue("task did not complete", latch.await(5, TimeUnit.SECONDS));
        return task;
    }

    private <T> TaskExecutor.CallableTask<T> submit(java.util.concurrent.Callable<T> callable) {
        TaskExecutor.CallableTask<T> task = new TaskExecutor.CallableTask<>(pool, callable);
        pool.submit(task);
        return task;
    }

    @Test
    public void executeRunsOnTheGivenOrTheSharedExecutor() throws Exception {
        AtomicReference<String> thread = new AtomicReference<>();
        assertTrue(done(new TaskExecutor(pool).execute(() -> thread.set(Thread.currentThread().getName()))).isSuccessful());
        assertEquals("pool", thread.get());

        TaskExecutor shared = new TaskExecutor(null);
        assertSame(shared.mExecutor, new TaskExecutor(null).mExecutor);
        assertTrue(done(shared.execute(() -> thread.set(Thread.currentThread().getName()))).isSuccessful());
        assertFalse(thread.get().equals("pool") || thread.get().equals(Thread.currentThread().getName()));

        IllegalStateException thrown = new IllegalStateException("boom");
        AtomicReference<Exception> failure = new AtomicReference<>();
        Request<Void> failed = done(shared.execute(() -> { throw thrown; }));
        failed.addOnFailureListener(failure::set);
        assertFalse(failed.isSuccessful());
        assertSame(thrown, failed.getException());
        done(shared.execute(() -> { })); // the late failure listener runs on the executor
        assertSame(thrown, failure.get());
    }

    @Test
    public void continueWithTaskWaitsForTheReturnedTask() throws Exception {
        Request<Integer> times = submit(() -> 2).continueWith(t -> t.getResult() * 10);
        Request<String> chained = times.continueWithTask(t -> submit(() -> "v" + t.getResult()));
        assertEquals("v20", done(chained).getResult());
        assertTrue(chained.isSuccessful());
    }

    @Test
    public void failureRunsDownTheChain() throws Exception {
        Exception thrown = new java.io.IOException("lost");
        AtomicReference<Exception> seen = new AtomicReference<>();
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
        canceled.mCanceled = true;
        canceled.complete();
        done(mixed);
        assertFalse(mixed.isSuccessful());
        assertTrue(mixed.isCanceled());
    }
}
