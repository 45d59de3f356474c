/*
 * Switches a RalroTorRect to the shader program for a filter code, and builds a new program only
 * when the program type changes. For the blur filter, it then loads a normalized 3x3 Gaussian
 * kernel, with colour adjustment 0, into whichever program the rect now holds.
 */
package com.ralrotor.app.ui;

public class RalroTorFilter {
    static final int FILTER_EXT = 0;
    static final int FILTER_MIRROR = 1;
    static final int FILTER_2D = 2;
    static final int FILTER_BLUR_2D = 3;

    public static void updateFilter(RalroTorRect rect, int newFilter) {
        RalroTorProgram.ProgramType programType;
        // The kernel stays null for the filters that are not blur, so those programs get no kernel
        // call; colorAdj is never changed from 0.
        float[] kernel = null;
        float colorAdj = 0.0f;
        switch (newFilter) {
            case FILTER_EXT:
                programType = RalroTorProgram.ProgramType.TEXTURE_EXT;
                break;

            case FILTER_MIRROR:
                programType = RalroTorProgram.ProgramType.TEXTURE_EXT_MIRROR;
                break;

            case FILTER_2D:
                programType = RalroTorProgram.ProgramType.TEXTURE_2D;
                break;

            case FILTER_BLUR_2D:
                programType = RalroTorProgram.ProgramType.TEXTURE_EXT_FILT_2D;
                kernel = calculateGaussianMatrix(1.0f, 3);
                break;
            default:
                throw new RuntimeException("OPENGL - unknown filter specified: " + newFilter);
        }

        // Is the current program different ?
        if (programType != rect.getProgram().getProgramType()) {
            // Repeating the same filter keeps the existing program object instead of rebuilding
            // it.
            rect.changeProgram(new RalroTorProgram(programType));
        }

        // This runs after any program swap, so the kernel lands on the current program, and it
        // runs on every blur call.
        if (kernel != null) {
            rect.getProgram().setKernel(kernel, colorAdj);
        }
    }

    /**
     * Each weight is the 2D Gaussian at the cell's offset from the centre; with sigma 1 and size
     * 3, the raw centre is 0.159, edges 0.0965, corners 0.0586, and the sum is 0.779.
     */
    private static float[] calculateGaussianMatrix(float sigma, int kSize) {
        int finalSize = (int)Math.pow(kSize, 2.0);
        float[] kernel = new float[finalSize];
        // Integer division: for a size of 3 this gives 1, the middle index.
        double mean = kSize / 2;
        double sum = 0.0;
        int index = 0;
        for (int x = 0; x < kSize; ++x) {
            for (int y = 0; y < kSize; ++y) {
                kernel[index] = (float)(Math.exp(-0.5 * (Math.pow((x - mean) / sigma, 2.0) + Math.pow((y - mean) / sigma,2.0)))
                        / (2 * Math.PI * sigma * sigma));
                // Accumulate the kernel values
                sum +=  kernel[index];
                index++;
            }
        }

        // Normalize the kernel
        for (int i = 0; i < finalSize; i++) {
            // Normalizing makes the weights sum to 1 so that brightness is kept: centre about
            // 0.204, edges 0.124, corners 0.075.
            kernel[i] = (float) (kernel[i] / sum);
        }

        return kernel;
    }

    /**
     * Box kernel: all size entries are equal, for example size 4 gives four entries of 0.25.
     */
    private static float[] standardBlur(int size) {
        float[] kernel = new float[size];
        for (int i = 0; i < kernel.length; i++) {
            kernel[i] = 1.0f / size;
        }
        return kernel;
    }
}
