/*
 * RuntimeUtil runs a string through a shell, so quotes, ";" and ">&2" are honoured, and runs an
 * array as separate arguments. Output lines come back ending in CRLF, and a nonzero exit raises a
 * RuntimeException whose cause gives the status and stderr.
 */
package com.lanmeza.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanmeza.image.converter.PDFtkHelper;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RuntimeUtilTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void runCommands() {
        assertEquals("a b\r\nc\r\n", RuntimeUtil.executeCommandWithOutput("echo 'a b'; echo c"));
        assertEquals("a b\r\n", RuntimeUtil.executeCommandWithOutput(new String[] { "echo", "a b" }));

        try {
            RuntimeUtil.executeCommand("echo broken >&2; exit 3");
            fail("a failing command passed");
        } catch (RuntimeException e) {
            assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains("exit status = 3. Error message: broken"));
        }
    }

    /**
     * seq 200000 writes over a megabyte, far beyond a pipe buffer. Unless stdout and stderr are
     * both drained the child blocks, and the timeout turns that hang into a failure.
     */
    @Test(timeout = 60000)
    public void outputBeyondThePipeBufferIsRead() {
        RuntimeUtil.executeCommand(new String[] { "seq", "200000" });
        RuntimeUtil.executeCommand("seq 200000; seq 200000 >&2");
        assertEquals("done\r\n", RuntimeUtil.executeCommandWithOutput("seq 200000 >&2; echo done"));
    }

    @Test
    public void pdfTkCommandOnPathWithSpaceAndDollar() {
        // The space, dollar sign and quotes would be split or expanded if the path went through a
        // shell unquoted.
        File pdf = new File(tmp.getRoot(), "cost $1 \"q\".pdf");
        // The two xc:white frames make a two-page PDF, hence the expected count of 2.
        RuntimeUtil.executeCommand(new String[] { "gm", "convert", "xc:white", "xc:white", pdf.getAbsolutePath() });
        assertEquals(2, PDFtkHelper.getPageCountUsingPdfTk(pdf));
    }
}
