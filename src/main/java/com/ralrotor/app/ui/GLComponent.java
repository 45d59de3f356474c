package com.ralrotor.app.ui;

/**
 * Implement common methods across all gl components
 */
public interface GLComponent {
    void setup();
    /**
     * Receives the new width and height together with a float matrix.
     */
    void notifySizeChanged(int w, int h, float[] mtx);
    void draw();
}
