/*
 * Lets callers pass a progress value to a view as a float.
 */
package com.ralrotor.app.ui.view;

public interface ProgressView {
    public void setProgress(float progressTo0Through1);
}
