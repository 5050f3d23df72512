/*
 * buildMessageContent pairs names with values, by default as name=value joined by "|". Values
 * beyond the names are dropped, and null prints as "null".
 */
package com.lanmeza.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class JmsUtilTest {

    @Test
    public void buildMessageContent() {
        assertEquals("file=/out/a.pdf|pages=3",
                JmsUtil.buildMessageContent(new String[] { "file", "pages" }, new Object[] { "/out/a.pdf", 3 }));
        assertEquals("a:1;b:null", JmsUtil.buildMessageContent(new String[] { "a", "b" }, new Object[] { 1, null, 3 }, ":", ";"));
        assertEquals("", JmsUtil.buildMessageContent(new String[0], new Object[0]));
    }
}
