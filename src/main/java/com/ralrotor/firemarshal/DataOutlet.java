package com.ralrotor.firemarshal;

import android.support.annotation.NonNull;

/**
 * A sink for outgoing bytes. write reports success as a boolean.
 */
public interface DataOutlet {

    /**
     * Writes data to the outlet.
     */
    boolean write(@NonNull byte[] data);

}
