/*
 * Defines a single draw callback that renders onto a Canvas, given a Number x value and a PointF.
 */
package com.androidplot.xy;

import android.graphics.Canvas;
import android.graphics.PointF;

public interface PointFormatter {

    public void draw(Canvas canvas, Number numberX, PointF pointXY);
}
