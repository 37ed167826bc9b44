package org.tmatesoft.translator.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.tmatesoft.translator.log.AppLogger;

/**
 * Реализация трубы, сквозь которую прокачивается поток байтов - от входного потока к выходному.
 */
public class StreamPump implements Runnable {

    /**
     * Bytes read from input are written to output unchanged.
     */
    private final OutputStream output;
    private final InputStream input;

    /**
     * Создает и возвращает трубу, сквозь которую прокачивает байты между двумя потоками.
     *
     * @param input поток входящих байтов
     * @param output поток выходящих байтов
     */
    public StreamPump(InputStream input, OutputStream output) {
        this.output = output;
        this.input = input;
    }

    /**
     * Выполняет прокачивание байт от входного потока к выходному. Процесс заканчивается,
     * когда из входного потока байты прочитать уже нельзя.
     */
    public void run() {
        // Copies in 128-byte chunks until read returns -1 at end of stream.
        byte[] buffer = new byte[128];
        try {
            while (true) {
                int size = input.read(buffer);
                if (size < 0) {
                    return;
                }
                output.write(buffer, 0, size);
            }
        } catch (IOException e) {
            // A read or write failure is logged at info level and ends the pump without
            // rethrowing.
            AppLogger.getLogger().info(e.getMessage(), e);
        } finally {
            // The output is flushed on every exit path but never closed here.
            if (output != null) {
                try {
                    output.flush();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

    /**
     * Закрывает входной поток объекта.
     */
    public void closeInput() {
        // Any error while closing is swallowed.
        try {
            this.input.close();
        } catch (IOException e) {
            // ignore
        }
    }

}
