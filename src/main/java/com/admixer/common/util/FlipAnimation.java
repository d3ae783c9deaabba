/*
 * Animation that turns a view about the vertical axis through a camera, with optional movement in
 * depth.
 */
package com.admixer.common.util;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class FlipAnimation extends Animation {
	/////////////////////////////////////////////////////////////////////
	// Y축으로 회전하는 에니메이션 효과 제공
	/////////////////////////////////////////////////////////////////////
	protected Camera camera;
	
	protected final float fromDegrees;
	protected final float toDegrees;
	protected final float pivotX;
	protected final float pivotY;
	protected final float depth;
	protected final boolean reverse;
	
	public FlipAnimation(final float fromDegrees, final float toDegrees,
		final float pivotX, final float pivotY, final float depth, final boolean reverse) {
		this.fromDegrees = fromDegrees;
		this.toDegrees = toDegrees;
		this.pivotX = pivotX;
		this.pivotY = pivotY;
		this.depth = depth;
		this.reverse = reverse;
	}
	
	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		// The camera is made here, so applyTransformation relies on initialize having run first.
		this.camera = new Camera();
	}
	
	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		final float fromDegrees = this.fromDegrees;
		// Linear between the two ends: 0 to 90 at time 0.5 gives 45.
		final float degrees = fromDegrees + (toDegrees - fromDegrees) * interpolatedTime;
		
		final float centerX = this.pivotX;
		final float centerY = this.pivotY;
		final Camera camera = this.camera;
		
        // save and restore keep each frame's camera changes from carrying into the next frame.
        camera.save();
        final Matrix matrix = t.getMatrix();
        
        // With reverse the camera offset grows from 0 to depth; otherwise it starts at depth and
        // shrinks to 0.
        if(reverse) {
        	camera.translate(0, 0, depth * interpolatedTime);
        } else {
        	camera.translate(0, 0, depth * (1.0f - interpolatedTime));
        }
     
        camera.rotateY(degrees);
        camera.getMatrix(matrix);
        camera.restore();
        
        // Moving the pivot to the origin before the camera matrix and back after it makes the turn
        // happen about pivotX and pivotY instead of the view's top-left corner.
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
	}
}
