/*
 * Sending contract for text, byte and serializable payloads with optional message properties; as a
 * Spring DisposableBean, destroy is called when the owning container shuts down.
 */
package com.lanmeza.jms;

import java.io.Serializable;
import java.util.Map;

import org.springframework.beans.factory.DisposableBean;

public interface JmsSender extends DisposableBean {

    boolean sendTextMessage(String content,
            Map<String, Object> messageProperties);

    boolean sendByteMessage(byte[] content, Map<String, Object> messageProperties);

    boolean sendObjectMessage(Serializable content, Map<String, Object> messageProperties);

    void destroy();
}
