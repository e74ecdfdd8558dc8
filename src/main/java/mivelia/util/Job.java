package mivelia.util;

import mivelia.Constants;
import mivelia.Log;
import mivelia.wizard.EncryptionWizard;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;

/**
 * A Future implementation with a few extra tweaks to not require aborting on throwing tasks.
 * Also includes a very simple task queue.
 * <br/>
 * Run a Job using the work() or prepare() methods to create.
 * The work() form uses the queue implementation to defer and run the task,
 * the prepare() form merely prepares the job such that go() will start it.
 * <br/>
 * Jobs may be created by name (for retrieval via lookup())
 * or anonymously for a one-off via work(Callable).
 * <br/>
 * If you are ever unsure, call get(), particularly when dealing with thrown unchecked exceptions!
 * Once a named Job has been fetched with get() and collected, its name lookup will go away.
 * <br/>
 * work() and prepare() keep named jobs on a set until get() is called, so they are not collected before that.
 */
public class Job<RetType> implements Future<RetType> {
    private static final Logger LOGGER = Log.getFor(Job.class), LOGTASK = Log.getFor(Log.Cat.TASK, Job.class);
    private static final ExecutorService EXECUTOR;
    private static final AtomicInteger TRANSIENT_NUM = new AtomicInteger(1);

    /**
     * Each Ref is enqueued here after its Job has been collected; expunge() drains the queue so
     * the names of dead jobs leave MAP_N2R.
     */
    private static final ReferenceQueue<Object> DEAD_QUEUE = new ReferenceQueue<>();
    // maps job name to its Ref if it's still alive
    private static final Map<String, Ref> MAP_N2R = new ConcurrentHashMap<>();
    // keep a strong reference to each named to prevent GC in case nobody's going to get, but remove when they get
    private static final Set<Job<?>> ACTIVE_NAMEDS = Collections.synchronizedSet(new HashSet<>());

    static {
        LOGTASK.trace("setting up exec service");
        // Threads are daemons, so queued or running jobs never keep the JVM alive. Each thread is
        // named EW_Task-N, and its uncaught handler wraps the default one.
        ThreadFactory factory = new ThreadFactory() {
            final ThreadFactory def = Executors.defaultThreadFactory();
            final AtomicInteger threadNum = new AtomicInteger(1);

            @Override
            public Thread newThread(Runnable r) {
                Thread t = def.newThread(r);
                String name = "EW_Task-" + threadNum.getAndIncrement();
                LOGTASK.trace("New exec service thread {}", name);
                t.setName(name);
                t.setDaemon(true);
                t.setUncaughtExceptionHandler(new EncryptionWizard.LogCatcher(name, t.getUncaughtExceptionHandler()));
                return t;
            }
        };
        // The default pool size is 5. An unparsable mivelia.job.num keeps 5 and leaves override
        // false, so the default cached pool is used.
        int num = 5;
        boolean override = false;
        String strnum = System.getProperty("mivelia.job.num");
        if (strnum != null) {
            LOGGER.info("Trying to override exec service count with '{}'...", strnum);
            try {
                num = Integer.parseInt(strnum, 10);
                override = true;
            } catch (NumberFormatException ex) {
                // keep the default count
            }
        }
        ExecutorService exec;
        // Any count of 1 or less, including 0 or a negative override, gives a single worker
        // thread.
        if (num > 1) {
            if (override) {
                exec = Executors.newFixedThreadPool(num, factory);
            } else {
                // With no core threads and a SynchronousQueue, each task goes to an idle thread or
                // to a new one. Idle threads exit after 60 s.
                exec = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<>(), factory) {
                    @Override
                    protected void beforeExecute(Thread t, Runnable r) {
                        // Threads are reused, and work(Callable) drops its thread to MIN_PRIORITY,
                        // so each task run here starts back at normal priority.
                        if (t.getPriority() != Thread.NORM_PRIORITY) {
                            LOGTASK.trace("Restoring {} priority to normal", t.getName());
                            t.setPriority(Thread.NORM_PRIORITY);
                        }
                        super.beforeExecute(t, r);
                    }
                };
            }
        } else {
            exec = Executors.newSingleThreadExecutor(factory);
        }
        EXECUTOR = exec;

        String clsname = EXECUTOR.getClass().getSimpleName();
        // An anonymous subclass has an empty simple name.
        if (clsname.isEmpty()) {
            clsname = "<normal path>";
        }
        LOGTASK.trace("exec service from {} with n={}/{}", clsname, num, override);
    }

    /**
     * This runs before every registration and lookup, so the names of collected jobs do not linger
     * in MAP_N2R.
     */
    private static void expunge() {
        Ref ref;
        while ((ref = (Ref) DEAD_QUEUE.poll()) != null) {
            LOGTASK.trace("removing '{}' from N2J mapping", ref.name);
            // Only this Ref's own mapping goes; a newer job may already hold the name.
            MAP_N2R.remove(ref.name, ref);
        }
    }

    private static void execute(Job<?> job) {
        // The FutureTask is submitted rather than the Job, so done() fires when the task
        // completes.
        EXECUTOR.execute(job._task);
        LOGGER.debug("Task '{}' enqueued", job._jobname);
    }

    /**
     * Like work(String, Callable, Object), but uses an autocreated name (safe to call from many places),
     * runs at lowest priority and is not registered for name lookup.
     *
     * @param <RetType> Return type
     * @param oneoff    Task to run
     * @return The created Job
     */
    public static <RetType> Job<RetType> work(Callable<RetType> oneoff) {
        // this makes our job lowest priority in case we wake something better.
        Job<RetType> job = new Job<>("transient" + TRANSIENT_NUM.getAndIncrement(), new Callable<RetType>() {
            @Override
            public RetType call() throws Exception {
                Thread tx = Thread.currentThread();
                LOGTASK.trace("Nice'ing {}", tx.getName());
                // Priority is lowered on the pool thread itself, inside the task, and put back
                // after it, so later jobs on the reused thread do not inherit it.
                final int was = tx.getPriority();
                tx.setPriority(Thread.MIN_PRIORITY);
                try {
                    return oneoff.call();
                } finally {
                    tx.setPriority(was);
                }
            }
        }, null);
        return workHelper(job, false, true);
    }

    /**
     * Like prepare(), but also queues the job right away.
     * This is a queued request, worker is called when it wakes.
     *
     * @param <RetType> Return type
     * @param name      Unique name
     * @param task      Task to execute
     * @param fallback  Fallback object to return from getNT() when the task fails
     * @return A new Job executing task (added to run queue).
     */
    public static <RetType> Job<RetType> work(String name, Callable<RetType> task, RetType fallback) {
        return workHelper(new Job<>(name, task, fallback), true, true);
    }

    /**
     * Prepare a named Job for the queue exec runner without starting it.
     * To actually start the job, go() must be called.
     *
     * @param <RetType> Return type
     * @param name      Unique name
     * @param task      Task to execute
     * @param fallback  Fallback object to return from getNT() when the task fails
     * @return A new Job executing task, registered by name (*not* added to run queue, *not* started).
     */
    public static <RetType> Job<RetType> prepare(String name, Callable<RetType> task, RetType fallback) {
        return workHelper(new Job<>(name, task, fallback), true, false);
    }

    /**
     * A named job is held strongly in ACTIVE_NAMEDS until doGet() and weakly through a Ref in
     * MAP_N2R. lookup() keeps working until the job has been fetched and collected.
     */
    private static <RetType> Job<RetType> workHelper(Job<RetType> job, boolean named, boolean now) {
        expunge();
        String name = job.getName();
        if (named) {
            ACTIVE_NAMEDS.add(job);
            Job.Ref ref = new Ref(job);
            // Replacing an existing entry only logs a warning; the constructor has already renamed
            // any name still held by a live job.
            if (MAP_N2R.put(name, ref) != null) {
                LOGGER.warn("A task with name '{}' already existed!", name);
            }
        }
        if (now)
            execute(job);
        else
            LOGGER.debug("Task '{}' prepared", name);
        return job;
    }

    /**
     * Look up a named job via the internal mappings.
     *
     * @param name  Name of task previously work()'d or prepare()'d
     * @param clazz Return type of the matching job we sought
     * @param <R>   Return type of the matching job we sought
     * @return Either a Job or null (did not exist, no longer exists, or ClassCastException)
     */
    @SuppressWarnings("unchecked")
    public static synchronized <R> Job<R> lookup(String name, Class<R> clazz) {
        expunge();

        Ref ref = MAP_N2R.get(name);
        if (ref == null) return null;
        Job<R> job = null;
        try {
            // get() returns null once the job has been collected.
            job = (Job<R>) ref.get();
        } catch (ClassCastException ex) {
            // not a Job, report as missing
        }
        return job;
    }

    /**
     * The name is kept on the Ref because the referent is already cleared by the time the Ref
     * reaches DEAD_QUEUE.
     */
    private static class Ref extends WeakReference<Object> {
        final String name;

        Ref(Job<?> job) {
            super(job, DEAD_QUEUE); // enqueued once the job is collected
            this.name = job.getName();
        }
    }

    private final String _jobname;
    private final Logger _tasklog;
    private final RetType _nothrowDefault; // returned by getNT() on failure, may be null
    private final FutureTask<RetType> _task;
    private volatile Thread _runner;
    private volatile Constants.LocalStatus _status;
    private final CountDownLatch _doneFinished;

    private Job(String jobname, Callable<RetType> task, RetType fallback) {
        String name = Objects.requireNonNull(jobname, "Job names must not be null");

        // A name held by a live named job gets the shared counter appended, e.g. "x" becomes "x7"
        // when TRANSIENT_NUM is 7. The loop repeats until the name is free.
        while (lookup(name, Object.class) != null) {
            name = jobname + TRANSIENT_NUM.getAndIncrement();
        }
        _jobname = name;

        // The prefix reads _status, which is assigned further down; this logger is only used once
        // the task runs.
        _tasklog = new PrefixedLogger(LOGTASK) {
            @Override
            protected String getPrefix() {
                return _jobname + '/' + _status.toString();
            }
        };

        _nothrowDefault = fallback;
        _task = new FutureTask<RetType>(task) {
            @Override
            public void run() {
                // _runner is set only while the task body runs, and go() refuses to start while it
                // is non-null.
                _runner = Thread.currentThread();
                LOGGER.debug("Task '{}' started", _jobname);
                super.run(); // sets val, handles problems, we'll observe after-effects upon fetching
            }

            @Override
            protected void done() {
                // done() runs on normal completion, on exception or on cancel. A cancelled task
                // skips get(), which would throw CancellationException.
                try {
                    _runner = null;
                    if (isCancelled()) {
                        setStatus(Constants.LocalStatus.CANCEL);
                    } else {
                        // we do this to test for collapse or explosion, esp. the former
                        // get() returns pretty fast in that case unsurprisingly...
                        _tasklog.trace("testing collapse state...");
                        get();
                        setStatus(Constants.LocalStatus.OKAY);
                        _tasklog.trace("...task completed");
                    }
                } catch (InterruptedException ex) {
                    // The task is already complete here, so get() cannot block and an interruption
                    // is unexpected.
                    throw new AssertionError(ex);
                } // get() helpfully wraps for us. fetch that later on as it assumably has the info...
                catch (ExecutionException ex) {
                    setStatus(Constants.LocalStatus.ERROR);
                    _tasklog.trace("...future get() will report {}", ex.getCause().getClass().getName());
                } finally {
                    LOGGER.debug("Task '{}' done, status {}", _jobname, status());
                    // Waiters in doGet() block on this latch rather than on the task, so they see
                    // the final status. Counting down in finally releases them even if the status
                    // logic throws.
                    _doneFinished.countDown();
                }
            }
        };
        // done() cannot run before these assignments because the task is not submitted until
        // execute().
        _runner = null;
        _status = Constants.LocalStatus.UNKNOWN;
        _doneFinished = new CountDownLatch(1);
    }

    /**
     * Fetch generated unique name for this Job
     *
     * @return Name
     */
    public String getName() {
        return _jobname;
    }

    private Constants.LocalStatus setStatus(Constants.LocalStatus x) {
        return _status = x;
    }

    /**
     * Fetch current status of the Job
     *
     * @return {LocalStatus}
     */
    public Constants.LocalStatus status() {
        return _status;
    }

    /**
     * Queues the job for execution; throws IllegalStateException if it is already running.
     * Call this after prepare().
     */
    public void go() {
        // _runner is null before a run starts and again after done(), so this only rejects a start
        // while the task body is running.
        if (_runner == null) {
            execute(this);
        } else {
            IllegalStateException ex = new IllegalStateException(String.format("Task '%s' is already running!", _jobname));
            EncryptionWizard.logFailure("Attempt to start task twice!", ex);
            throw ex;
        }
    }

    /* BEGIN Future implementations. The simple ones pass through to _task. */

    @Override
    public boolean cancel(boolean interrupt) {
        // Cancelling a task that has not started runs done() at once, which sets CANCEL and
        // releases get() waiters.
        return _task.cancel(interrupt);
    }

    @Override
    public boolean isCancelled() {
        return _task.isCancelled();
    }

    @Override
    public boolean isDone() {
        return _task.isDone();
    }

    /**
     * Like get() but swallows exceptions, returning the fallback given at creation on any problem.
     *
     * @return Return of expected callable
     */
    public final RetType getNT() {
        // ret starts as the fallback, so every caught failure returns it, a cancelled job's
        // CancellationException included.
        RetType ret = _nothrowDefault;
        try {
            _tasklog.trace("Job.getNT called");
            ret = doGet(false, 0);
        } catch (ExecutionException ex) {
            Throwable cause = ex.getCause();
            LOGGER.error(String.format("Swallowing thrown task exception (%s) and resolving as fallback", Log.d(cause)), cause);
        } catch (InterruptedException | TimeoutException | CancellationException ex) {
            LOGGER.error(String.format("Swallowing task interruption/timeout/cancellation (%s) and resolving as fallback", Log.d(ex)), ex);
        }
        _tasklog.trace("Job.getNT returning");
        return ret;
    }

    @Override
    public RetType get() throws InterruptedException, ExecutionException {
        try {
            _tasklog.trace("Job.get called");
            // hasTimeout is false, so no TimeoutException can arise.
            return doGet(false, 0);
        } catch (TimeoutException ex) {
            // we can't happen considering we never set one. die if you hit this nonsense!
            throw new AssertionError("Timeout from Job during indefinite wait?", ex);
        }
    }

    @Override
    public RetType get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        // The timeout covers only the wait for done(), e.g. 2 SECONDS becomes 2,000,000,000 ns.
        return doGet(true, unit.toNanos(timeout));
    }

    /**
     * This waits on _doneFinished rather than _task so that status() is final before the result is
     * read.
     */
    protected RetType doGet(boolean hasTimeout, long timeoutNanos) throws InterruptedException, ExecutionException, TimeoutException {
        RetType ret = null;
        try {
            _tasklog.trace("Job.doGet about to test/block for task completion");
            if (hasTimeout) {
                if (!_doneFinished.await(timeoutNanos, TimeUnit.NANOSECONDS))
                    throw new TimeoutException();
            } else {
                _doneFinished.await();
            }
            _tasklog.trace("Job.doGet past test/block, about to fetch");
            // After this the job is held only by callers. Once they drop it, its Ref is enqueued
            // and the name lookup goes away. For transient jobs this does nothing.
            ACTIVE_NAMEDS.remove(this); // because now collectable, removal will allow the Ref to be cleaned
            ret = _task.get();
        } catch (InterruptedException | ExecutionException | TimeoutException ex) {
            // Timeout and interruption also mark ERROR even while the task is still running; a
            // later done() then overwrites that status.
            setStatus(Constants.LocalStatus.ERROR);
            throw ex;
        } finally {
            _tasklog.trace("Task '{}' fetch {}", _jobname, _status);
        }
        return ret;
    }
}
