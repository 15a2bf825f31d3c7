/*
 * Runs work on an ExecutorService and exposes it as chainable request objects. execute wraps a
 * Runnable in a RunnableTask, submits it and returns it at once. The task's run stores a result or
 * an exception and then calls complete(), which notifies the success or failure listeners, then
 * the complete listeners, then the single completion listener. Continuation tasks take the
 * completion slot of the task before them; when it fires they submit themselves, run the
 * continuation and complete in turn. WhenAllTask takes the slot of every task in a list and
 * completes once each of them has completed.
 */
package com.belrebex.framework;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.tasks.Consumer;
import app.tasks.Continuation;
import app.tasks.DirectExecutor;
import app.tasks.OnFailureListener;
import app.tasks.Request;
import tasks.TaskCallback;

public final class TaskExecutor
{
    /**
     * Created by the first constructor call given a null executor, then reused by every later
     * TaskExecutor built with null.
     */
    public static ExecutorService sDefaultExecutor;
    public final ExecutorService mExecutor;

    public TaskExecutor( ExecutorService executor )
    {
        // Fall back to a shared single-threaded executor
        if ( executor == null )
        {
            if ( sDefaultExecutor == null )
            {
                sDefaultExecutor = Executors.newSingleThreadExecutor();
            }
            executor = sDefaultExecutor;
        }
        mExecutor = executor;
    }

    /**
     * Returns before the runnable has run, so callers can still attach listeners or continuations;
     * a listener added after completion is submitted to the task's executor instead of being lost.
     */
    public final RunnableTask execute( Runnable runnable )
    {
        ExecutorService executor = mExecutor;
        RunnableTask task = new RunnableTask( executor, runnable );
        executor.submit( task );
        return task;
    }

    /**
     * Holds the outcome of one unit of work and its listeners. Subclasses write mResult,
     * mException and mSuccessful before calling complete(), which fixes the outcome; after that,
     * newly added listeners are scheduled on mExecutor rather than kept for later.
     */
    public static class BaseTask<TResult> extends Request<TResult>
    {
        /**
         * Each list is created on first registration with capacity 1, so a task that never gets a
         * listener of a kind keeps null there, and complete() skips it.
         */
        public ArrayList mSuccessListeners;
        public ArrayList mFailureListeners;
        public ArrayList mCompleteListeners;
        /**
         * A single slot, separate from the listener lists, through which continuation and when-all
         * tasks learn that this task finished.
         */
        public CompletionListener mCompletionListener;
        public final ExecutorService mExecutor;
        /**
         * Set once, by complete(); it decides whether a newly added listener is stored for later
         * or scheduled now.
         */
        public boolean mComplete;
        public boolean mCanceled;
        public boolean mSuccessful;
        public Exception mException;
        public TResult mResult;
        public final Object mLock;

        public BaseTask( ExecutorService executor )
        {
            mExecutor = executor;
            mComplete = false;
            mCanceled = false;
            mSuccessful = false;
            mException = null;
            mResult = null;
            mLock = new Object();
        }

        @Override
        public final Request<TResult> addCompleteListener( TaskCallback<TResult> listener )
        {
            // Registration and the mComplete check share the lock held for the whole of
            // complete(), so a listener is either in the list when complete() walks it or sees
            // mComplete true and is scheduled here; it is never missed or called twice.
            synchronized ( mLock )
            {
                if ( mCompleteListeners == null )
                {
                    mCompleteListeners = new ArrayList<>( 1 );
                }
                mCompleteListeners.add( listener );
                if ( mComplete )
                {
                    mExecutor.submit( new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            listener.onComplete( BaseTask.this );
                        }
                    } );
                }
                return this;
            }
        }

        @Override
        public final Request<TResult> addOnFailureListener( OnFailureListener listener )
        {
            synchronized ( mLock )
            {
                if ( mFailureListeners == null )
                {
                    mFailureListeners = new ArrayList<>( 1 );
                }
                mFailureListeners.add( listener );
                // Only a failed completion replays to a late failure listener; a pending or
                // successful task just keeps it.
                if ( mComplete && !mSuccessful )
                {
                    mExecutor.submit( new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            listener.onFailure( BaseTask.this.mException );
                        }
                    } );
                }
                return this;
            }
        }

        @Override
        public final Request<TResult> addOnFailureListener( Executor executor, OnFailureListener listener )
        {
            // Registers a wrapper whose only job is to hand each failure callback to the given
            // executor, so the caller's listener runs there.
            addOnFailureListener( exception -> executor.execute( () -> listener.onFailure( exception ) ) );
            return this;
        }

        @Override
        public final Request<TResult> addOnSuccessListener( DirectExecutor executor, Consumer<TResult> listener )
        {
            synchronized ( mLock )
            {
                if ( mSuccessListeners == null )
                {
                    mSuccessListeners = new ArrayList<>( 1 );
                }
                mSuccessListeners.add( listener );
                // A task that already succeeded delivers its result to the late listener through a
                // ResultDeliveryRunnable scheduled on mExecutor.
                if ( mComplete && mSuccessful )
                {
                    mExecutor.submit( new ResultDeliveryRunnable( this, listener ) );
                }
                return this;
            }
        }

        @Override
        public final <TContinuationResult> Request<TContinuationResult> continueWith( Continuation<TResult, TContinuationResult> continuation )
        {
            // The new task claims this task's completion slot in its constructor, so a task can be
            // followed by only one continuation or WhenAllTask; a second one makes
            // setCompletionListener throw InvalidParameterException.
            return new ContinuationTask<>( mExecutor, this, continuation );
        }

        @Override
        public final <TContinuationResult> Request<TContinuationResult> continueWithTask( Continuation<TResult, Request<TContinuationResult>> continuation )
        {
            return new ChainedContinuationTask<>( mExecutor, this, continuation );
        }

        @Override
        public final Exception getException()
        {
            return mException;
        }

        @Override
        public final TResult getResult()
        {
            return mResult;
        }

        @Override
        public final boolean isCanceled()
        {
            return mCanceled;
        }

        @Override
        public final boolean isSuccessful()
        {
            // A task that is still running, or canceled, reports false even if a subclass already
            // set mSuccessful.
            return mComplete && !mCanceled && mSuccessful;
        }

        public final void complete()
        {
            synchronized ( mLock )
            {
                if ( !mComplete )
                {
                    // Example: a run that set mSuccessful true but also left mException set, or
                    // was canceled, yields false here, and the stored flag is lowered too, so
                    // isSuccessful() agrees with the listeners.
                    boolean successful = mSuccessful &= !mCanceled && mException == null;
                    mComplete = true;
                    // Listeners already registered run here, on the completing thread and while
                    // mLock is held: success or failure listeners first, then the complete listeners,
                    // then the completion listener.
                    if ( successful )
                    {
                        ArrayList successListeners = this.mSuccessListeners;
                        if ( successListeners != null )
                        {
                            for ( Consumer<TResult> listener : (ArrayList<Consumer<TResult>>)successListeners )
                            {
                                listener.onSuccess( mResult );
                            }
                        }
                    }
                    else
                    {
                        // A failure with no recorded exception, such as a cancel, gets a bare
                        // Exception so failure listeners and getException() never see null.
                        if ( mException == null )
                        {
                            mException = new Exception();
                        }
                        ArrayList failureListeners = this.mFailureListeners;
                        if ( failureListeners != null )
                        {
                            for ( OnFailureListener listener : (ArrayList<OnFailureListener>)failureListeners )
                            {
                                listener.onFailure( mException );
                            }
                        }
                    }
                    ArrayList completeListeners = this.mCompleteListeners;
                    if ( completeListeners != null )
                    {
                        for ( TaskCallback<TResult> listener : (ArrayList<TaskCallback<TResult>>)completeListeners )
                        {
                            listener.onComplete( this );
                        }
                    }
                    // Clearing the slot after the call means the completion listener fires at most
                    // once and the slot may be filled again.
                    CompletionListener completionListener = this.mCompletionListener;
                    if ( completionListener != null )
                    {
                        completionListener.onTaskComplete( this );
                        this.mCompletionListener = null;
                    }
                }
                return;
            }
        }

        /**
         * Passing null clears the slot. A listener attached to a task that has already completed
         * is called at once on the caller's thread while mLock is held; continuation and when-all
         * tasks depend on this to learn of tasks that finished before they attached.
         */
        public final void setCompletionListener( CompletionListener listener )
        {
            synchronized ( mLock )
            {
                // Only one completion listener may be attached at a time
                if ( listener != null && this.mCompletionListener != null )
                {
                    throw new InvalidParameterException();
                }
                this.mCompletionListener = listener;
                if ( mComplete && listener != null )
                {
                    listener.onTaskComplete( this );
                }
                return;
            }
        }
    }

    /**
     * Follows a task with a continuation that returns another request and completes with that
     * request's outcome. onTaskComplete is reached twice: first from the previous task, which
     * schedules run(); then from the task the continuation returned, whose slot run() takes.
     */
    public static final class ChainedContinuationTask<TLastResult, TContinuationResult> extends BaseTask<TContinuationResult> implements Runnable,
            CompletionListener
    {
        public final BaseTask<TLastResult> mPrevious;
        public final Continuation<TLastResult, Request<TContinuationResult>> mContinuation;

        public ChainedContinuationTask( ExecutorService service, BaseTask<TLastResult> previous, Continuation<TLastResult, Request<TContinuationResult>> continuation )
        {
            super( service );
            this.mPrevious = previous;
            this.mContinuation = continuation;
            previous.setCompletionListener( this );
        }

        @Override
        public final void onTaskComplete( BaseTask<?> task )
        {
            // Identity against mPrevious is what tells the two callbacks apart.
            if ( task == mPrevious )
            {
                mExecutor.submit( this );
            }
            else
            {
                // The task returned by the continuation finished; take over its outcome
                mCanceled = task.mCanceled;
                Exception exception = task.mException;
                if ( exception != null )
                {
                    this.mException = exception;
                }
                mResult = (TContinuationResult)task.mResult;
                // The inner task's isSuccessful() already folds in completion and cancel;
                // complete() then also lowers the flag if an exception was copied.
                mSuccessful = task.isSuccessful();
                complete();
            }
        }

        /**
         * Runs on mExecutor. The continuation receives the previous task itself, so it runs
         * whatever that task's outcome and reads success, result or exception from it.
         */
        @Override
        public final void run()
        {
            BaseTask<TLastResult> previous = this.mPrevious;
            Request<TContinuationResult> nextTask;
            try
            {
                nextTask = mContinuation.then( previous );
                // The result must be a BaseTask so this can take its completion slot.
                if ( !( nextTask instanceof BaseTask ) )
                {
                    throw new UnsupportedOperationException();
                }
                ( (BaseTask)nextTask ).setCompletionListener( this );
            }
            catch ( Exception exception )
            {
                // A continuation that throws, returns no BaseTask or returns one whose completion
                // slot is taken completes this task as failed.
                exception.printStackTrace();
                mException = exception;
                complete();
            }
        }
    }

    /**
     * Follows a task with a continuation that returns a plain value, which becomes this task's
     * result. The continuation runs whether the previous task succeeded or failed.
     */
    public static final class ContinuationTask<TLastResult, TContinuationResult> extends BaseTask<TContinuationResult> implements Runnable,
            CompletionListener
    {
        public final BaseTask<TLastResult> mPrevious;
        public final Continuation<TLastResult, TContinuationResult> mContinuation;

        public ContinuationTask( ExecutorService service, BaseTask<TLastResult> previous, Continuation<TLastResult, TContinuationResult> continuation )
        {
            super( service );
            this.mPrevious = previous;
            this.mContinuation = continuation;
            previous.setCompletionListener( this );
        }

        @Override
        public final void onTaskComplete( BaseTask<?> task )
        {
            // Only the previous task holds this task as its completion listener, so any other
            // caller is ignored.
            if ( task == mPrevious )
            {
                mExecutor.submit( this );
            }
        }

        @Override
        public final void run()
        {
            BaseTask<TLastResult> previous = this.mPrevious;
            try
            {
                mResult = mContinuation.then( previous );
                mSuccessful = true;
            }
            catch ( Exception exception )
            {
                exception.printStackTrace();
                mSuccessful = false;
                mException = exception;
            }
            finally
            {
                // complete() runs in finally, so this task's listeners fire even when the
                // continuation throws.
                complete();
            }
        }
    }

    /**
     * Completes once every task in the given list has completed. It fails if any task failed, is
     * canceled if any was, and keeps the last exception reported. The caller's list is stored
     * directly and shrinks as tasks complete.
     */
    public static final class WhenAllTask extends BaseTask<Void> implements CompletionListener
    {
        // Set while listeners are being attached, so pending tasks are not removed mid-iteration
        public boolean mRegistering;
        public final Collection<? extends BaseTask<?>> mTasks;

        public WhenAllTask( ExecutorService service, ArrayList tasks )
        {
            super( service );
            // Starts successful; each failed task lowers it in onTaskComplete.
            mSuccessful = true;
            if ( tasks.size() > 0 )
            {
                Iterator iterator = tasks.iterator();
                boolean allSupported;
                while ( true )
                {
                    if ( !iterator.hasNext() )
                    {
                        allSupported = true;
                        break;
                    }
                    // Every element must be a BaseTask, since only those carry a completion slot;
                    // the check finishes before any slot is taken, so a rejected list leaves its
                    // tasks untouched.
                    if ( !( iterator.next() instanceof BaseTask ) )
                    {
                        allSupported = false;
                        break;
                    }
                }
                if ( !allSupported )
                {
                    throw new UnsupportedOperationException();
                }
                // While set, onTaskComplete records outcomes but removes nothing, so the list is
                // not changed under the iteration that follows.
                mRegistering = true;
                this.mTasks = tasks;
                Iterator registerIterator = tasks.iterator();
                while ( registerIterator.hasNext() )
                {
                    ( (BaseTask)registerIterator.next() ).setCompletionListener( this );
                }
                ArrayList pending;
                synchronized ( mLock )
                {
                    mRegistering = false;
                    pending = new ArrayList( this.mTasks );
                }
                // Tasks that completed during registration are dropped here, each once its complete()
                // has returned; tasks completing from now on drop themselves. If none remain, this
                // task completes now.
                Iterator pendingIterator = pending.iterator();
                while ( pendingIterator.hasNext() )
                {
                    BaseTask task = (BaseTask)pendingIterator.next();
                    // Holding the task's lock while reading mComplete means its complete() has
                    // returned, and with it the call into onTaskComplete that recorded its
                    // outcome.
                    synchronized ( task.mLock )
                    {
                        if ( task.mComplete )
                        {
                            synchronized ( mLock )
                            {
                                this.mTasks.remove( task );
                            }
                        }
                    }
                }
                synchronized ( mLock )
                {
                    // Covers the case where every task finished during registration, so no later
                    // callback will complete this task.
                    if ( this.mTasks.isEmpty() )
                    {
                        complete();
                    }
                }
                return;
            }
            // With an empty list there is nothing to wait for; completion is handed to mExecutor
            // through CompleteTaskRunnable instead of running inside the constructor.
            this.mTasks = null;
            mExecutor.submit( new CompleteTaskRunnable( this ) );
        }

        @Override
        public final void onTaskComplete( BaseTask<?> task )
        {
            Collection tasks = this.mTasks;
            // Tasks not in the list, including ones already removed, are ignored, so a second
            // callback for the same task has no effect. Tasks completing on several threads share
            // mLock.
            synchronized ( mLock )
            {
                if ( tasks.contains( task ) )
                {
                    // During registration, removal is left to the constructor's pass over its
                    // pending copy.
                    if ( !mRegistering )
                    {
                        tasks.remove( task );
                    }
                    if ( task.mCanceled )
                    {
                        mCanceled = true;
                    }
                    if ( !task.isSuccessful() )
                    {
                        mSuccessful = false;
                    }
                    Exception exception = task.mException;
                    if ( exception != null )
                    {
                        this.mException = exception;
                    }
                    // The task that empties the list completes this one, on that task's completing
                    // thread.
                    if ( tasks.isEmpty() )
                    {
                        complete();
                    }
                }
            }
        }
    }

    /**
     * Runs a Runnable as a task with a null result; an Exception it throws becomes the failure.
     */
    public static final class RunnableTask extends BaseTask<Void> implements Runnable
    {
        public final Runnable mRunnable;

        public RunnableTask( ExecutorService service, Runnable runnable )
        {
            super( service );
            this.mRunnable = runnable;
        }

        @Override
        public final void run()
        {
            try
            {
                mRunnable.run();
                mResult = null;
                mSuccessful = true;
            }
            catch ( Exception exception )
            {
                exception.printStackTrace();
                mSuccessful = false;
                mException = exception;
            }
            finally
            {
                // complete() runs in finally, so it is reached even when the runnable throws
                // something that is not an Exception.
                complete();
            }
        }
    }

    /**
     * Runs a Callable and stores its return value as the result; an Exception from call() becomes
     * the failure, and complete() follows in either case.
     */
    public static final class CallableTask<TResult> extends BaseTask<TResult> implements Runnable
    {
        public final Callable<TResult> mCallable;

        public CallableTask( ExecutorService service, Callable<TResult> callable )
        {
            super( service );
            this.mCallable = callable;
        }

        @Override
        public final void run()
        {
            try
            {
                mResult = mCallable.call();
                mSuccessful = true;
            }
            catch ( Exception exception )
            {
                exception.printStackTrace();
                mSuccessful = false;
                mException = exception;
            }
            finally
            {
                complete();
            }
        }
    }

    /**
     * The single-slot callback that complete() calls after all listeners, or that
     * setCompletionListener calls at once on a task that has already completed.
     */
    public interface CompletionListener
    {
        void onTaskComplete( BaseTask<?> task );
    }
}
