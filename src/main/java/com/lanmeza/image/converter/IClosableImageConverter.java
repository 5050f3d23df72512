package com.lanmeza.image.converter;

/**
 * A converter whose started work can be cancelled through shutdown.
 */
public interface IClosableImageConverter extends IImageConverter {
    /**
     * Shutdown the image converter.
     *
     * @param mayInterruptIfRunning {@code true} if the thread executing this
     *                              task should be interrupted; otherwise, in-progress tasks are allowed
     *                              to complete
     */
    void shutdown(boolean mayInterruptIfRunning);
}
