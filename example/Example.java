/*
 * Combines images into one PDF, sends a message about it over JMS, then runs a scheduled job, all
 * in sequence from main. The first argument is the image folder or file and the second is the PDF
 * to write. Its page count then goes to a listener on "example.queue" through an in-process
 * ActiveMQ broker, and main waits on a latch until the listener has printed it. Last, a scheduler
 * fires a printing processor every second for about three and a half seconds. The latch is the
 * only state shared between main and the listener thread. The broker starts before the listener
 * and sender connect and stops last.
 */
import com.lanmeza.image.converter.IImageConverter;
import com.lanmeza.image.converter.ImageConverterFactory;
import com.lanmeza.jms.JMSMessageListenerContainer;
import com.lanmeza.jms.JmsHelper;
import com.lanmeza.jms.JmsSenderImpl;
import com.lanmeza.jms.ListenerSingletonManager;
import com.lanmeza.jms.MessageBaseProcessor;
import com.lanmeza.scheduler.BaseScheduler;
import com.lanmeza.scheduler.IScheduler;
import com.lanmeza.scheduler.processor.IProcessor;
import com.lanmeza.util.JmsUtil;

import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.TextMessage;

import org.apache.activemq.broker.BrokerService;

/**
 * Converts images into one PDF, tells a JMS listener about it, and runs a scheduled job: each
 * step through the library. The ActiveMQ broker here is the example's own.
 */
public class Example {

    /**
     * Counted down once by the listener after it prints. Main waits at most 30 seconds on it, so a
     * message that never arrives ends the run with an exception instead of hanging.
     */
    static final CountDownLatch received = new CountDownLatch(1);

    /**
     * Supplies a plain container and a listener that prints each text message and opens the latch;
     * start and stop come from ListenerSingletonManager.
     */
    static class PrintingListenerManager extends ListenerSingletonManager {
        @Override
        protected JMSMessageListenerContainer newContainer() {
            return new JMSMessageListenerContainer();
        }

        @Override
        protected MessageListener getMessageListener(String jmsServerUrl, ConnectionFactory connFct,
                Destination jmsDestination, Map<String, Object> parameters) {
            // The cast to TextMessage or getText can throw. That exception is rethrown wrapped
            // before countDown, so the latch only opens after a successful print.
            return new MessageBaseProcessor() {
                @Override
                protected void processMessage(Message message) {
                    try {
                        System.out.println("Listener got: " + ((TextMessage) message).getText());
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                    received.countDown();
                }

                @Override
                protected void handleException(Message message, Throwable throwable) {
                    // Only prints the trace. The latch stays closed here, so main reaches its
                    // 30-second timeout.
                    throwable.printStackTrace();
                }
            };
        }
    }

    /**
     * No overrides: the processor and cron expression are set from main.
     */
    static class PrintingScheduler extends BaseScheduler {
    }

    /**
     * The job the scheduler runs, which prints the current time. Parameters start as an immutable
     * empty map, so getParameters returns null only after setParameters(null). The processing flag
     * is only stored and returned.
     */
    static class PrintingProcessor implements IProcessor {
        private Map<String, Object> parameters = Collections.emptyMap();
        private boolean processing;

        public void process() {
            System.out.println("Scheduled job ran at " + new java.util.Date());
        }

        public Map<String, Object> getParameters() {
            return parameters;
        }

        public void setParameters(Map<String, Object> parameters) {
            this.parameters = parameters;
        }

        public boolean isProcessing() {
            return processing;
        }

        public void setProcessing(boolean processing) {
            this.processing = processing;
        }

        public void destroy() {
        }
    }

    public static void main(String[] args) throws Exception {
        // A source and an output path are both required; anything shorter exits with status 2
        // before any work.
        if (args.length < 2) {
            System.err.println("Usage: java -cp ... example/Example.java IMAGES_FOLDER_OR_FILE OUT.pdf");
            System.exit(2);
        }
        // Quartz 1.8 would otherwise look for updates over the network.
        System.setProperty("org.quartz.scheduler.skipUpdateCheck", "true");

        // 1. Images to one colour PDF.
        File out = new File(args[1]);
        IImageConverter converter = ImageConverterFactory.getInstance().getCompressConverter();
        // The true matches the colour step named above. With the fourth argument false and a limit
        // of 0 the output stays one file, while ImageConverterTest shows true with a limit of 2
        // splitting it into numbered chunks.
        converter.convertAndCombineImgFile(new File(args[0]), out, true, false, 0);
        // The count is read back from the written file. For an unreadable file ImageConverterTest
        // expects COUNT_FAILED, which would be printed and sent as is.
        int pageCount = converter.getPageCountUsingPDFBox(out);
        System.out.println("Wrote " + out.getAbsolutePath() + " with " + pageCount + " pages");

        // 2. The example's own broker, a listener, and one message about the PDF.
        String url = JmsHelper.getJmsServerUrl();
        BrokerService broker = new BrokerService();
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.addConnector(url);
        broker.start();

        PrintingListenerManager listener = new PrintingListenerManager();
        // The parameters map carries the URL and queue name. start then uses newContainer and
        // getMessageListener above.
        listener.start(ListenerSingletonManager.createParametersMap(url, "example.queue"));
        // Names and values pair up by position: "file" with the absolute path, "pages" with the
        // count.
        String content = JmsUtil.buildMessageContent(new String[] { "file", "pages" },
                new Object[] { out.getAbsolutePath(), pageCount });
        new JmsSenderImpl("example.queue", url).sendTextMessage(content, null);
        // await returns false on timeout rather than throwing, so the check turns that into a
        // failure.
        if (!received.await(30, TimeUnit.SECONDS)) {
            throw new IllegalStateException("The listener got no message");
        }
        // stop comes before shutdown, in the same order JmsTest uses.
        listener.stop();
        listener.shutdown();

        // 3. A processor run every second for a few seconds.
        PrintingScheduler scheduler = new PrintingScheduler();
        scheduler.setProcessor(new PrintingProcessor());
        // Quartz cron with a seconds field: "0/1" fires every second starting at second 0.
        scheduler.start(Collections.<String, Object>singletonMap(IScheduler.CRON_EXPRESSION, "0/1 * * * * ?"));
        // 3.5 seconds gives about three runs before stop.
        Thread.sleep(3500);
        scheduler.stop();

        broker.stop();
        System.out.println("Done");
        // Ends the JVM even if broker or scheduler threads are still alive.
        System.exit(0);
    }
}
