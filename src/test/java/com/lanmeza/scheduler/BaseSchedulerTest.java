/*
 * Tests run BaseScheduler through a subclass whose setupProcessor hands back whatever processor
 * sits in its next field, paired with a processor that counts process calls and records destroy.
 * The first test covers the whole lifecycle. Starting with no processor fails. Starting with one
 * on a one-second cron makes it run. Stopping with processor nulling destroys it and halts calls.
 * Starting again picks up a new processor. The second test loads logging from an XML file on the
 * classpath and checks the log file's place, content and clearing.
 */
package com.lanmeza.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanmeza.Await;
import com.lanmeza.scheduler.processor.IProcessor;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * A processor run every second by Quartz through BaseScheduler, and logging set up from XML.
 */
public class BaseSchedulerTest {

    static class CountingProcessor implements IProcessor {
        /**
         * AtomicInteger and volatile because the counter and flag are written by the scheduler's
         * worker thread and read by the test thread.
         */
        final AtomicInteger calls = new AtomicInteger();
        volatile boolean destroyed;
        private Map<String, Object> parameters;
        private boolean processing;

        @Override
        public void process() {
            calls.incrementAndGet();
        }

        @Override
        public Map<String, Object> getParameters() {
            return parameters;
        }

        @Override
        public void setParameters(Map<String, Object> parameters) {
            this.parameters = parameters;
        }

        @Override
        public boolean isProcessing() {
            return processing;
        }

        @Override
        public void setProcessing(boolean processing) {
            this.processing = processing;
        }

        @Override
        public void destroy() {
            destroyed = true;
        }
    }

    static class CountingScheduler extends BaseScheduler {
        /**
         * Returned by setupProcessor; it stays null until the test assigns it, so the first start
         * has no processor to get.
         */
        CountingProcessor next;

        @Override
        protected IProcessor setupProcessor(Map<String, Object> parameters) {
            return next;
        }
    }

    private static Map<String, Object> everySecond() {
        Map<String, Object> parameters = new HashMap<String, Object>();
        // Quartz cron syntax: the seconds field 0/1 fires every second, and ? leaves day-of-week
        // unset.
        parameters.put(IScheduler.CRON_EXPRESSION, "0/1 * * * * ?");
        return parameters;
    }

    @Test
    public void runStopAndResumeProcessor() throws Exception {
        CountingScheduler scheduler = new CountingScheduler();
        try {
            scheduler.start(everySecond());
            fail("started with no processor");
        } catch (RuntimeException expected) {
            // start wraps the failure, so the message is read from the cause.
            assertTrue(expected.getCause().getMessage().startsWith("Null processor is not allowed"));
            assertFalse(scheduler.isRunning());
        }

        final CountingProcessor first = new CountingProcessor();
        scheduler.setProcessor(first);
        scheduler.start(everySecond());
        assertTrue(scheduler.isRunning());
        assertEquals("0/1 * * * * ?", scheduler.getCronExpression());
        Await.until("the processor runs", () -> first.calls.get() > 0);

        // Stopping here, between two runs, leaves no run of the old job to finish after start
        // has replaced it.
        scheduler.setProcessorToNullWhenStop(true);
        scheduler.stop();
        assertFalse(scheduler.isRunning());
        assertTrue(first.destroyed);
        int calls = first.calls.get();
        // Longer than one cron period, so a job still scheduled would have fired at least once.
        Thread.sleep(1500);
        assertEquals(calls, first.calls.get());

        final CountingProcessor second = new CountingProcessor();
        // The processor was nulled on stop, so this start needs a processor from the next field.
        scheduler.next = second;
        scheduler.start(everySecond());
        Await.until("the new processor runs", () -> second.calls.get() > 0);
        scheduler.stop();
        // The old processor's count is unchanged, so the old job did not run alongside the new
        // one.
        assertEquals(calls, first.calls.get());
    }

    @Test
    public void setUpLoggingFromXml() throws Exception {
        CountingScheduler scheduler = new CountingScheduler();
        scheduler.setCfgLogFile("/META-INF/log/log4j.xml");
        scheduler.setProcessor(new CountingProcessor());
        scheduler.start(everySecond());
        try {
            File logFile = new File(scheduler.getLogFilePath());
            // The XML configuration is expected to put the log in the system temp directory.
            assertEquals(new File(System.getProperty("java.io.tmpdir"), "lanmeza.log"), logFile);
            assertTrue(FileUtils.readFileToString(logFile, "UTF-8").contains("FINISHED starting [CountingScheduler]"));

            scheduler.clearLog();
            assertEquals(0, logFile.length());
        } finally {
            // In finally so the scheduler's threads stop even when an assertion fails.
            scheduler.stop();
        }
    }
}
