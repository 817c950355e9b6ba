/*
 * Linear interpolation evaluators for ObjectAnimator on RectF and PointF values. Each component is
 * computed as start + (end - start) * fraction, independently of the others.
 */
package com.nortatro.blueprint.util;

import android.animation.TypeEvaluator;
import android.graphics.PointF;
import android.graphics.RectF;

/**
 * Shared evaluators for ObjectAnimator. Each returns a new object per step.
 */
public final class AnimUtil {

    /**
     * The private constructor means the class only holds the shared evaluators.
     */
    private AnimUtil() {}

    public static final TypeEvaluator<RectF> RECT_TYPE_EVALUATOR = new TypeEvaluator<RectF>() {
        @Override
        public RectF evaluate(float fraction, RectF v0, RectF v1) {
            // For example, a left edge going from 0 to 100 at fraction 0.25 gives 25. A fraction
            // outside 0 to 1, as from an overshooting interpolator, extrapolates past the end
            // values.
            return new RectF(v0.left + (v1.left - v0.left) * fraction,
                    v0.top + (v1.top - v0.top) * fraction,
                    v0.right + (v1.right - v0.right) * fraction,
                    v0.bottom + (v1.bottom - v0.bottom) * fraction);
        }
    };

    public static final TypeEvaluator<PointF> POINT_TYPE_EVALUATOR = new TypeEvaluator<PointF>() {
        @Override
        public PointF evaluate(float fraction, PointF p0, PointF p1) {
            return new PointF(p0.x + (p1.x - p0.x) * fraction, p0.y + (p1.y - p0.y) * fraction);
        }
    };
}
