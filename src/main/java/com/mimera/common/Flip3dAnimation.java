/*
 * Each frame builds a perspective matrix that looks like a turn about the vertical axis, so a view
 * switcher can pair an outgoing and an incoming instance into one full flip.
 */
package com.mimera.common;

import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Half of a 3D card flip: turns a view about the vertical axis through (centreX, centreY). The
 * outgoing side turns from flat to edge-on, then the incoming side turns from edge-on to flat.
 * next chooses which way the card turns.
 */
public class Flip3dAnimation extends Animation
{
	private static final long DURATION = 300;
	// How far the eye is from the screen, in pixels, for the perspective.
	private static final float DEPTH = 576;

	private final float centreX, centreY;
	private final float fromDegrees, toDegrees;

	public Flip3dAnimation(float centreX, float centreY, boolean next, boolean out)
	{
		this.centreX = centreX;
		this.centreY = centreY;
		// With next, the outgoing side turns from 0 to 90 degrees and the incoming one from -90 to
		// 0. Otherwise both signs swap, so the two halves always turn the same way.
		float edgeOn = next ? 90 : -90;
		fromDegrees = out ? 0 : -edgeOn;
		toDegrees = out ? edgeOn : 0;
		setDuration(DURATION);
		// The incoming side waits, edge-on, until the outgoing one has turned away.
		if (!out) setStartOffset(DURATION);
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t)
	{
		double radians = Math.toRadians(fromDegrees + (toDegrees - fromDegrees) * interpolatedTime);
		// Turning about the y axis narrows the view by cos and sets its near edge closer by sin.
		Matrix matrix = t.getMatrix();
		matrix.setValues(new float[] {(float) Math.cos(radians), 0, 0, 0, 1, 0, (float) Math.sin(radians) / DEPTH, 0, 1});
		// Moving the centre to the origin before the turn, and back after it, makes the turn pivot
		// on (centreX, centreY). For example, a point 50 px right of the centre lands on the
		// centre at 90 degrees, because cos is 0.
		matrix.preTranslate(-centreX, -centreY);
		matrix.postTranslate(centreX, centreY);
	}
}
