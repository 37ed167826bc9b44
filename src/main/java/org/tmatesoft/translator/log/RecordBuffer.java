package org.tmatesoft.translator.log;

import java.util.LinkedList;
import java.util.logging.LogRecord;

import org.jetbrains.annotations.NotNull;

/**
 * Keeps the latest log records whose messages fit in a number of characters; the oldest records
 * are dropped to make room.
 */
class RecordBuffer {

    final LinkedList<LogRecord> records = new LinkedList<LogRecord>();
    private final int capacity;
    private int size;

    RecordBuffer(int capacity) {
        this.capacity = capacity;
    }

    /**
     * Appends the record and drops the oldest ones while the buffer holds more than its capacity.
     * The record just added always stays.
     */
    static void add(@NotNull RecordBuffer buffer, @NotNull LogRecord record) {
        buffer.records.addLast(record);
        buffer.size += sizeOf(record);
        while (buffer.size > buffer.capacity && buffer.records.size() > 1) {
            buffer.size -= sizeOf(buffer.records.removeFirst());
        }
        if (buffer.records.size() == 1) {
            buffer.size = sizeOf(record);
        }
    }

    private static int sizeOf(@NotNull LogRecord record) {
        String message = record.getMessage();
        return message == null ? 1 : message.length() + 1;
    }
}
