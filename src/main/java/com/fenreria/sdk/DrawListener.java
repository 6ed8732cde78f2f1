/*
 * Receives a bounding rectangle and draws a bitmap onto a canvas with a given paint.
 */
package com.fenreria.sdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public interface DrawListener {

  void setBounds(Rect bounds);

  void drawBitmap(Canvas canvas, Paint paint, Bitmap bitmap);
}
