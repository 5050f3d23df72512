/*
 * Runs each im4java command as a ProcessTask on a thread pool shared by all instances and blocks
 * the caller until that task ends, so shutdown can cancel work that is still in flight. doProcess
 * reads the volatile stop flag, registers the task under the instance lock, then waits for it.
 * shutdown takes the same lock, sets the flag and cancels every registered task. After shutdown,
 * later doProcess calls log and return without running anything.
 */
package com.lanmeza.image.converter;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.im4java.core.ImageCommand;
import org.im4java.core.Operation;
import org.im4java.process.ProcessTask;

public class ClosableImageConverter extends BaseImageConverter implements IClosableImageConverter {

    /**
     * Guarded by this object's monitor. Both the add in doProcess and the loop in shutdown run
     * synchronized.
     */
    private List<ProcessTask> runningProcessTasks = new ArrayList<>();
    /**
     * Static, so every converter instance submits to the same cached pool, which adds threads as
     * tasks arrive.
     */
    private static final ExecutorService executorService = Executors.newCachedThreadPool();
    /**
     * Volatile so the unlocked check in doProcess sees a shutdown made on another thread.
     */
    private volatile boolean stop = false;

    @Override
    protected void doProcess(final Operation gmOp, final ImageCommand convert, final Object... images) throws Exception {
        final LinkedList<String> cmdArgs = gmOp.getCmdArgs();
        if (stop) {
            log.info(String.format("Image converter stopped running. Skip futher processing with [cmdArgs=%s]...", cmdArgs));
            return;
        }
        long start = System.currentTimeMillis();
        log.info(String.format("Start image converter processing with [cmdArgs=%s]...", cmdArgs));
        final ProcessTask processTask = convert.getProcessTask(gmOp, images);
        // The task is registered before it starts so shutdown can cancel it. Entries are never
        // removed, so shutdown visits every task this instance ever ran. A shutdown that came after
        // the stop check above has not seen this task, so it is cancelled here.
        synchronized (this) {
            runningProcessTasks.add(processTask);
            if (stop) processTask.cancel(true);
        }
        try {
            executorService.execute(processTask);
            // Blocks until the process ends. A cancel from shutdown makes get throw, which leads
            // into the catch below.
            processTask.get();
            log.info(String.format("Finished image converter processing with [cmdArgs=%s]. %s", cmdArgs, ImageConversionHelper.getSpentTime(start)));
        } catch (Exception e) {
            // A task that shutdown already cancelled is not cancelled twice. Either way the
            // failure is rethrown wrapped.
            if (processTask.isCancelled() == false) {
                log.warn(String.format("Cancel image converter processing with [cmdArgs=%s]", cmdArgs));
                processTask.cancel(true);
            }
            throw new RuntimeException(String.format("Failed to process image converter with [cmdArgs=%s]", cmdArgs), e);
        }
    }

    @Override
    public synchronized void shutdown(boolean mayInterruptIfRunning) {
        stop = true;
        if (runningProcessTasks.isEmpty()) return;

        // Cancelled tasks also report isDone, so tasks from an earlier shutdown count as done. For
        // example, with three registered tasks of which one has finished, this logs numDoneTasks=1
        // and numCanceledTasks=2.
        int numDoneTasks = 0;
        int numCanceledTasks = 0;
        for (ProcessTask processTask : runningProcessTasks) {
            if (processTask.isDone()) {
                numDoneTasks++;
            } else {
                numCanceledTasks++;
            }
            // Called even on finished tasks. Under the Future contract, cancel has no effect on a
            // task that is already done.
            processTask.cancel(mayInterruptIfRunning);
        }
        log.info(String.format("Shutdown the image converter [numDoneTasks=%d, numCanceledTasks=%d].", numDoneTasks, numCanceledTasks));
    }
}
