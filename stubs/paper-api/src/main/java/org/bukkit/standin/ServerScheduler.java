// Stand-in for the Paper API: part of the in-memory console server; not the real Paper server.
package org.bukkit.standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * The main thread and its task queue: 20 ticks a second of real time, each running the tasks that
 * are due; between ticks it runs the console's jobs. Async tasks run on an executor.
 */
public final class ServerScheduler implements BukkitScheduler {
    private static final long TICK_NANOS = TimeUnit.MILLISECONDS.toNanos(50);
    private static final long MAX_CATCH_UP_TICKS = 100;

    private final Object tickLock = new Object();
    private final Object jobLock = new Object();
    private final List<Task> pending = new ArrayList<>();
    private final Set<Task> asyncTasks = ConcurrentHashMap.newKeySet();
    private final BlockingQueue<Runnable> jobs = new LinkedBlockingQueue<>();
    private final AtomicInteger nextTaskId = new AtomicInteger(1);
    private final AtomicInteger nextAsyncThread = new AtomicInteger(1);
    private final ExecutorService asyncExecutor;
    private volatile Thread mainThread;
    private volatile boolean running;
    private boolean acceptingJobs;
    private long currentTick;

    public ServerScheduler() {
        this.asyncExecutor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "Server async #" + nextAsyncThread.getAndIncrement());
            thread.setDaemon(true);
            return thread;
        });
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0, -1);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, -1);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // A period of zero or less makes the task repeat every tick in this stub; Bukkit also
        // turns a period of zero into one, but there a negative period gives a task that runs only
        // once.
        return schedule(plugin, task, delay, Math.max(1, period));
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        checkEnabled(plugin);
        Task scheduled = new Task(plugin, task, -1);
        asyncTasks.add(scheduled);
        scheduled.future = asyncExecutor.submit(() -> {
            try {
                if (!scheduled.cancelled) {
                    run(scheduled);
                }
            } finally {
                asyncTasks.remove(scheduled);
            }
        });
        return scheduled;
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        List<Task> owned = new ArrayList<>();
        synchronized (tickLock) {
            pending.stream().filter(task -> task.owner == plugin).forEach(owned::add);
        }
        asyncTasks.stream().filter(task -> task.owner == plugin).forEach(owned::add);
        owned.forEach(Task::cancel);
    }

    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    public long getCurrentTick() {
        synchronized (tickLock) {
            return currentTick;
        }
    }

    /** Starts the main thread. */
    public void start() {
        synchronized (jobLock) {
            if (mainThread != null) {
                return;
            }
            running = true;
            acceptingJobs = true;
            mainThread = new Thread(this::loop, "Server thread");
            mainThread.start();
        }
    }

    /** Runs the job on the main thread between ticks and returns when it is done (inline when called there or when stopped). */
    public void callOnMain(Runnable job) {
        FutureTask<Void> future = new FutureTask<>(job, null);
        synchronized (jobLock) {
            if (!acceptingJobs || isPrimaryThread()) {
                job.run();
                return;
            }
            jobs.add(future);
        }
        try {
            future.get();
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException exception) {
            Throwable cause = exception.getCause();
            if (cause instanceof RuntimeException runtimeException) {
                throw runtimeException;
            }
            if (cause instanceof Error error) {
                throw error;
            }
            throw new IllegalStateException(cause);
        }
    }

    /** Blocks the calling thread until the main thread has finished that many more ticks. */
    public void awaitTicks(long ticks) {
        if (ticks <= 0 || isPrimaryThread()) {
            return;
        }
        synchronized (tickLock) {
            long target = currentTick + ticks;
            while (running && currentTick < target) {
                try {
                    tickLock.wait();
                } catch (InterruptedException exception) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /** Lets the queued jobs finish, stops the main thread, then the async executor. */
    public void shutdown() {
        Thread thread;
        synchronized (jobLock) {
            thread = mainThread;
            if (thread == null || !acceptingJobs) {
                return;
            }
            acceptingJobs = false;
            jobs.add(() -> running = false);
        }
        if (thread != Thread.currentThread()) {
            try {
                thread.join();
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
            }
        }
        synchronized (tickLock) {
            pending.clear();
            tickLock.notifyAll();
        }
        asyncExecutor.shutdown();
        try {
            if (!asyncExecutor.awaitTermination(3, TimeUnit.SECONDS)) {
                asyncExecutor.shutdownNow();
            }
        } catch (InterruptedException exception) {
            asyncExecutor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    private void loop() {
        long nextTick = System.nanoTime() + TICK_NANOS;
        while (running) {
            long wait = nextTick - System.nanoTime();
            if (wait <= 0) {
                tick();
                nextTick += TICK_NANOS;
                long now = System.nanoTime();
                if (now - nextTick > MAX_CATCH_UP_TICKS * TICK_NANOS) {
                    nextTick = now;
                }
                continue;
            }
            try {
                Runnable job = jobs.poll(wait, TimeUnit.NANOSECONDS);
                if (job != null) {
                    job.run();
                }
            } catch (InterruptedException exception) {
                running = false;
            }
        }
        synchronized (tickLock) {
            tickLock.notifyAll();
        }
    }

    private void tick() {
        List<Task> due;
        long tick;
        synchronized (tickLock) {
            tick = ++currentTick;
            due = pending.stream()
                    .filter(task -> task.nextRun <= tick)
                    .sorted(Comparator.comparingLong((Task task) -> task.nextRun).thenComparingInt(task -> task.id))
                    .toList();
        }
        for (Task task : due) {
            synchronized (tickLock) {
                if (task.cancelled) {
                    continue;
                }
                if (task.period > 0) {
                    task.nextRun = tick + task.period;
                } else {
                    pending.remove(task);
                }
            }
            run(task);
        }
        synchronized (tickLock) {
            tickLock.notifyAll();
        }
    }

    private BukkitTask schedule(Plugin plugin, Runnable runnable, long delay, long period) {
        checkEnabled(plugin);
        Task task = new Task(plugin, runnable, period);
        synchronized (tickLock) {
            task.nextRun = currentTick + Math.max(1, delay);
            pending.add(task);
        }
        return task;
    }

    private void checkEnabled(Plugin plugin) {
        if (plugin == null || !plugin.isEnabled()) {
            // A disabled plug-in gets an IllegalStateException in this stub, where Bukkit throws
            // IllegalPluginAccessException. A null plug-in also gets an IllegalStateException
            // here, where Bukkit rejects it with an IllegalArgumentException.
            throw new IllegalStateException("Plugin attempted to register task while disabled: "
                    + (plugin == null ? null : plugin.getName()));
        }
    }

    private void run(Task task) {
        try {
            task.runnable.run();
        } catch (Throwable throwable) {
            task.owner.getLogger().log(Level.WARNING, "Task #" + task.id + " for "
                    + task.owner.getDescription().getFullName() + " generated an exception", throwable);
        }
    }

    private final class Task implements BukkitTask {
        private final int id = nextTaskId.getAndIncrement();
        private final Plugin owner;
        private final Runnable runnable;
        private final long period;
        private long nextRun;
        private volatile boolean cancelled;
        private volatile Future<?> future;

        private Task(Plugin owner, Runnable runnable, long period) {
            this.owner = owner;
            this.runnable = runnable;
            this.period = period;
        }

        @Override
        public int getTaskId() {
            return id;
        }

        @Override
        public Plugin getOwner() {
            return owner;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void cancel() {
            cancelled = true;
            synchronized (tickLock) {
                pending.remove(this);
            }
            asyncTasks.remove(this);
            Future<?> submitted = future;
            if (submitted != null) {
                submitted.cancel(false);
            }
        }
    }
}
