/*
 * Draws video frames through a ripple-capable rect program and plays an overlay animation of
 * eleven preloaded ripple images on top. performRippleAnimation turns a horizontal position into
 * an offset and restarts the animation. Each drawFrame then builds an aspect-corrected ripple
 * texture matrix, sets the alpha, draws with the current ripple texture and finally advances the
 * animation counters. Each image is held for four frames, and alpha fades in at the start and out
 * near the end.
 */
package com.ralrotor.app.ui;

import android.content.Context;
import android.opengl.Matrix;
import android.support.annotation.NonNull;

import com.android.grafika.gles.GlUtil;
import com.ralrotor.app.R;

public class RippleVideoDisplay {

	private RalroTorRect videoRect;

	private Context context;

	// Ripple animation elements
	private static final int TEXTURE_IDX_NO_TEXTURE = -1;
	/**
	 * Filled in order by loadRipples; a full animation runs 11 images × 4 frames = 44 frames.
	 */
	private int[] rippleTextureIds = new int[11];
	private static final int FRAMES_PER_RIPPLE_IDX = 4;

	/**
	 * -1 marks "no ripple"; isAnimatingRipple and getCurrentRippleTexId rely on it never matching
	 * a real index 0..10.
	 */
	private volatile int curRippleTextureIdx = TEXTURE_IDX_NO_TEXTURE;
	private volatile int curRippleTextureIdxDisplayCount = 0;
	private float rippleAlpha;
	private float rippleXOffset;

	private float viewportAspectRatio;

	float[] rippleTexMatrix;

	public RippleVideoDisplay(@NonNull Context videoViewContext,
			@NonNull RalroTorRect.RectType displayPosition, int width, int height) {
		context = videoViewContext;

		videoRect = new RalroTorRect(new RalroTorProgram(
				RalroTorProgram.ProgramType.TEXTURE_EXT_RIPPLE), displayPosition);
		videoRect.getProgram().setTexSize(width, height);

		// For example, 1920×1080 gives 1.78; drawFrame uses this to choose how to scale the ripple
		// texture.
		viewportAspectRatio = (float)width / (float)height;

		loadRipples();
	}

	public RalroTorRect getRect() {
		return videoRect;
	}

	// ---- DISPLAYING OF CONTENT ----

	public void drawFrame(int videoTextureIdx, @NonNull float[] texMatrix) {
		// Reallocated only when missing or sized differently. When no ripple is running, the
		// matrix keeps its previous contents but is still passed to the draw.
		if( rippleTexMatrix == null || rippleTexMatrix.length != texMatrix.length ) {
			rippleTexMatrix = new float[texMatrix.length];
		}

		if( isAnimatingRipple() ) {
			// Correct for aspect ratio
			Matrix.setIdentityM(rippleTexMatrix, 0);

			// A wide viewport scales y by 1/aspect (1.78 gives 0.5625); a tall one scales x by
			// aspect and shifts x by 0.33 instead.
			boolean isMagnifyingAspectRatio = viewportAspectRatio > 1f;
			float xOffsetPct = 0.33f;
			float yOffsetPct;
			if( isMagnifyingAspectRatio ) {
				Matrix.scaleM(rippleTexMatrix, 0, 1f, 1f / viewportAspectRatio, 1f);
				yOffsetPct = 0.33f;
			} else {
				Matrix.scaleM(rippleTexMatrix, 0, viewportAspectRatio, 1f, 1f);
				yOffsetPct = -0.20f;
				Matrix.translateM(rippleTexMatrix, 0, xOffsetPct, 0f, 0f);
			}

			Matrix.translateM(rippleTexMatrix, 0, -rippleXOffset, yOffsetPct, 0);
			videoRect.getProgram().setRippleAlpha(rippleAlpha);
		}

		// While idle, the ripple texture id passed is -1.
		videoRect.drawFrame(videoTextureIdx, texMatrix, getCurrentRippleTexId(),
				rippleTexMatrix);

		// Advancing after the draw means the first frame after a start shows image 0 at its
		// initial alpha.
		advanceRippleAnimation();
	}

	public void performRippleAnimation(float x) {
		// x is the horizontal position of the ripple; it is mapped to an offset
		// from the center of the screen, negative to the left and positive
		// to the right
		float half = 0.5f;
		float rippleXPos;
		// Maps x in [0,1] to [-0.5,0.5): x=0.25 gives xPct 0.5, then -0.5, then -0.25; x=0.75
		// gives 0.5, then 0.25.
		if( x < half ) {
			float xPct = x / half;
			rippleXPos = -1f + xPct;
		} else {
			float xPct = (x - half) / half;
			rippleXPos = xPct;
		}
		rippleXPos *= half;

		rippleXOffset = rippleXPos;

		startRippleAnimation();
	}

	public void cancelRippleAnimation() {
		stopRippleAnimation();
	}

	private void loadRipples() {
		rippleTextureIds[0] = GlUtil.createTextureFromImage(context, R.drawable.ripple01);
		rippleTextureIds[1] = GlUtil.createTextureFromImage(context, R.drawable.ripple02);
		rippleTextureIds[2] = GlUtil.createTextureFromImage(context, R.drawable.ripple03);
		rippleTextureIds[3] = GlUtil.createTextureFromImage(context, R.drawable.ripple04);
		rippleTextureIds[4] = GlUtil.createTextureFromImage(context, R.drawable.ripple05);
		rippleTextureIds[5] = GlUtil.createTextureFromImage(context, R.drawable.ripple06);
		rippleTextureIds[6] = GlUtil.createTextureFromImage(context, R.drawable.ripple07);
		rippleTextureIds[7] = GlUtil.createTextureFromImage(context, R.drawable.ripple08);
		rippleTextureIds[8] = GlUtil.createTextureFromImage(context, R.drawable.ripple09);
		rippleTextureIds[9] = GlUtil.createTextureFromImage(context, R.drawable.ripple10);
		rippleTextureIds[10] = GlUtil.createTextureFromImage(context, R.drawable.ripple11);
	}

	private void startRippleAnimation() {
		// Calling this mid-animation restarts from the first image.
		curRippleTextureIdx = 0;
		curRippleTextureIdxDisplayCount = 0;
		rippleAlpha = calcRippleAlpha();
	}

	private void stopRippleAnimation() {
		curRippleTextureIdx = TEXTURE_IDX_NO_TEXTURE;
		curRippleTextureIdxDisplayCount = 0;
	}

	private int getCurrentRippleTexId()
	{
		int idx = curRippleTextureIdx;
		if( idx == TEXTURE_IDX_NO_TEXTURE ) {
			return TEXTURE_IDX_NO_TEXTURE;
		} else {
			return rippleTextureIds[idx];
		}
	}

	private void advanceRippleAnimation()
	{
		if( !isAnimatingRipple() ) {
			return;
		}

		if( curRippleTextureIdx >= rippleTextureIds.length ) {
			// All ripples shown
			return;
		}

		// A bit more, display this one longer
		curRippleTextureIdxDisplayCount++;
		// The counter goes 1,2,3,4; at 4 the next image is selected.
		if( curRippleTextureIdxDisplayCount < FRAMES_PER_RIPPLE_IDX) {
			return;
		}

		// Hit time, next texture
		curRippleTextureIdx++;
		curRippleTextureIdxDisplayCount = 0;
		rippleAlpha = calcRippleAlpha();

		// Stopping sets the index to -1, so getCurrentRippleTexId never reads index 11.
		if( curRippleTextureIdx == rippleTextureIds.length ) {
			// Last texture just showed, end
			stopRippleAnimation();
		}
	}

	private float calcRippleAlpha() {
		float animPercent = getAnimPercent();
		// Alpha is recomputed only when the count is 0. Index 0 gives percent 0, which is floored
		// to 0.01; index 1 gives 4/44≈0.09, so alpha is about 0.45.
		if( curRippleTextureIdx <= 1 ) {
			// Fade in
			return Math.max(0.01f, animPercent / 0.2f);
		}
		// Index 7 gives 28/44≈0.64, so alpha is about 0.46; index 10 gives 40/44≈0.91, so alpha is
		// about 0.19.
		if (curRippleTextureIdx >= 7)
		{
			// Fade out
			return 1.1f - animPercent;
		}
		return 1f;
	}

	private float getAnimPercent() {
		// Elapsed frames over the 44 total; for example, index 2 with count 0 gives 8/44.
		int totalPossibleFrames = rippleTextureIds.length * FRAMES_PER_RIPPLE_IDX;
		int framesToThisPoint =
				(curRippleTextureIdx * FRAMES_PER_RIPPLE_IDX) + curRippleTextureIdxDisplayCount;
		return (float)framesToThisPoint / (float)totalPossibleFrames;
	}

	private boolean isAnimatingRipple() {
		return curRippleTextureIdx != TEXTURE_IDX_NO_TEXTURE;
	}
}
