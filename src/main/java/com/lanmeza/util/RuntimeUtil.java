package com.lanmeza.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.util.StringUtils;

/**
 * Util class to execute native commands (OS-dependent)
 * 
 * 
 */
public class RuntimeUtil {

    private static Log LOG = LogFactory.getLog(RuntimeUtil.class);

    public static String PARAM_INPUT_FILE = "INPUT_FILE";
    public static String PARAM_OUTPUT_FILE = "OUTPUT_FILE";

    /**
     * Read and lowercased once when the class loads.
     */
    private static String OS = System.getProperty("os.name").toLowerCase();

    /**
     * Executes the commands with arguments
     * 
     * @param command
     */
    public static void executeCommand(String[] command) {

        try {
            ProcessBuilder pb = new ProcessBuilder(command);

            // get and populate the environment to run the command
            Map<String, String> env = pb.environment();
            // If PATH is unset the environment map rejects the null value, and the failure
            // surfaces as the wrapped RuntimeException below.
            env.put("PATH", System.getenv("PATH"));

            Process p = pb.start();
            waitForProcess(p);
        } catch (Exception e) {
            // Any failure is wrapped, including a non-zero exit status raised by
            // checkProcessStatus.
            String commandStr = StringUtils.arrayToDelimitedString(command, " ");
            throw new RuntimeException(String.format("Failed to execute command [%s]", commandStr), e);
        }
    }

    /**
     * Executes the command line through the OS shell
     * 
     * @param commandLine
     */
    public static void executeCommand(String commandLine) {
        List<String> command = new ArrayList<String>();
        try {
            // The whole line goes to the shell as one argument, so pipes, redirection and
            // wildcards inside it are interpreted by the shell.
            if (!isWindowsOS()) {
                command.add("sh");
                command.add("-c");
            }
            else {
                command.add("cmd");
                command.add("/c");
            }
            command.add(commandLine);
            
            ProcessBuilder pb = new ProcessBuilder(command);
            
            // get and populates the environment to run the command
            Map<String, String> env = pb.environment();
            env.put("PATH", System.getenv("PATH"));

            Process p = pb.start();
            waitForProcess(p);

        } catch (Exception e) {
            // If the failure happens early, command may be only partly filled when it is logged.
            String commandStr = StringUtils.collectionToDelimitedString(command, " ");
            throw new RuntimeException(String.format("Failed to execute command [%s]", commandStr), e);
        }
    }

    /**
     * Executes the commands with arguments and returns the output from command
     * 
     * @param command
     * @return
     */
    public static String executeCommandWithOutput(String[] command) {
        String outputString = null;

        try {
            ProcessBuilder pb = new ProcessBuilder(command);

            // get and populate the environment to run the command
            Map<String, String> env = pb.environment();
            env.put("PATH", System.getenv("PATH"));

            Process p = pb.start();
            outputString = waitForProcess(p);
            return outputString;
        } catch (Exception e) {
            String commandStr = StringUtils.arrayToDelimitedString(command, " ");
            throw new RuntimeException(String.format("Failed to execute command [%s]", commandStr), e);
        }
    }

    /**
     * Executes the command line through the OS shell and returns the output
     * from command
     * 
     * @param commandLine
     * @return
     */
    public static String executeCommandWithOutput(String commandLine) {
        String outputString = null;
        List<String> command = new ArrayList<String>();
        try {
            if(!isWindowsOS()) {
                command.add("sh");
                command.add("-c");
            } else {
                command.add("cmd");
                command.add("/c");
            }
            command.add(commandLine);
            
            ProcessBuilder pb = new ProcessBuilder(command);

            // get and populates the environment to run the command
            Map<String, String> env = pb.environment();
            env.put("PATH", System.getenv("PATH"));

            Process p = pb.start();
            outputString = waitForProcess(p);
            
            return outputString;

        } catch (Exception e) {
        	String commandStr = StringUtils.collectionToDelimitedString(command, " ");
            throw new RuntimeException(String.format("Failed to execute command [%s]", commandStr), e);
        }
    }

    /**
     * Checks process execution and if process fails will throw exception with
     * error message. Need to call this method after {@code Process.waitFor} has
     * been called
     * 
     */
    private static void checkProcessStatus(Process p, Future<String> errorMessage) throws Exception {
        int SUCCESS_STATUS = 0;
        int processStatus = p.exitValue();

        // Stderr is always drained, but its text is used only on failure.
        if (processStatus != SUCCESS_STATUS) {
            throw new RuntimeException(String.format("Process is failed with exit status = %s. Error message: %s",
                    processStatus, errorMessage.get()));
        }
    }

    /**
     * Reads stdout here and stderr on a thread of its own, both to end-of-stream, so a command that
     * prints a lot does not block on a full pipe; then waits for the process, checks its exit
     * status and returns its stdout.
     */
    private static String waitForProcess(final Process p) throws Exception {
        FutureTask<String> errorMessage = new FutureTask<String>(() -> getProcessErrorMessage(p));
        new Thread(errorMessage).start();
        String outputString = getProcessOutputString(p);
        // The process must finish first, because exitValue() throws on a process that is still
        // running.
        p.waitFor();
        checkProcessStatus(p, errorMessage);
        return outputString;
    }

    /**
     * Returns standard error message of process (sequence of characters printed
     * out to error stream of process)
     * 
     * @param p
     * @return
     */
    private static String getProcessErrorMessage(Process p) {

        StringBuffer errorMessage = new StringBuffer();
        Reader reader = new InputStreamReader(p.getErrorStream());
        BufferedReader stdError = new BufferedReader(reader);
        try {
            String errorLine;
            while ((errorLine = stdError.readLine()) != null) {
                errorMessage.append(errorLine);
                // Every line ends with "\r\n" on any OS, e.g. lines "a" and "b" give "a\r\nb\r\n".
                errorMessage.append("\r\n");
            }
        } catch (Exception e) {
            // Read errors are logged rather than thrown, so the text collected so far is returned.
            LOG.error("Failed to get error message of process", e);
        } finally {
            IOUtils.closeQuietly(stdError);
            IOUtils.closeQuietly(reader);
        }

        return errorMessage.toString();
    }

    /**
     * Returns the string output (stdout) from the process
     * 
     * @param p
     * @return
     */
    private static String getProcessOutputString(Process p) {
        StringBuffer outputString = new StringBuffer();

        // The reader uses the platform default charset.
        Reader reader = new InputStreamReader(p.getInputStream());
        BufferedReader stdOutput = new BufferedReader(reader);

        try {
            String outputLine;
            while ((outputLine = stdOutput.readLine()) != null) {
                outputString.append(outputLine);
                // Same "\r\n" line ending as the error reader; an empty stream gives "".
                outputString.append("\r\n");
            }

        } catch (Exception e) {
            LOG.error("Failed to get output string of process", e);
        } finally {
            IOUtils.closeQuietly(stdOutput);
            IOUtils.closeQuietly(reader);
        }

        return outputString.toString();
    }

    public static boolean isWindowsOS() {
        return (OS != null && OS.indexOf("win") >= 0);
    }

    
    public static void main(String[] args) {
        executeCommand(new String[]{"C:\\Program Files (x86)\\PDFtk Server\\bin\\pdftk", "\"D:\\home\\jboss\\dms_archive\\Example Lender\\Example Investor\\0000000000 - Copy\\*.pdf\"", "cat", "output", "\"D:\\test.pdf\""});
    }
}
