package com.ralrotor.firemarshal.db;

/**
 * POJO class for Escargot log entries
 * <p>
 */
public class EscargotLogs {

    public static final String TABLE_NAME = "EscargotLogs";

    /**
     * Id of data variable
     */
    public static final String COLUMN_ID = "id";

    /**
     * Corresponds for timestamp field
     */
    public static final String COLUMN_TIMESTAMP = "timestamp";

    /**
     * Corresponds for priority field
     */
    public static final String COLUMN_PRIORITY = "priority";

    /**
     * Corresponds for message field
     */
    public static final String COLUMN_MESSAGE = "message";

    /**
     * Corresponds for datablob field
     */
    public static final String COLUMN_DATABLOB = "data_blob";

    /**
     * Package-private so that EscargotLogsMapper can fill these fields straight from a cursor.
     */
    int id;
    long timestamp;
    int priority;
    String message;
    String dataBlob;

    /**
     * Used by the mapper, which sets the fields after construction.
     */
    public EscargotLogs() {
    }

    /**
     * id stays 0 here. The table's AUTOINCREMENT column assigns it, and only rows read back
     * through the mapper carry it.
     */
    public EscargotLogs(long timestamp, int priority, String message, String dataBlob) {
        this.timestamp = timestamp;
        this.priority = priority;
        this.message = message;
        this.dataBlob = dataBlob;
    }

    public int getId() {
        return id;
    }

    public long getTimestamp() { return timestamp; }

    public int getPriority() { return priority; }

    public String getMessage() { return message; }

    public String getDataBlob() { return dataBlob; }

}
