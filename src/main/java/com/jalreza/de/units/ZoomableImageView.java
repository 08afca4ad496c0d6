/*
 * Shows one bitmap inside a dialog. The constructor takes the screen's landscape size, picks a fit
 * mode from the bitmap's dimensions and sets an initial matrix; onTouchEvent edits that matrix and
 * onDraw paints the bitmap through it on white. Only fit mode 2 supports dragging and pinch zoom,
 * clamped between the fitted scale and 2.5 and kept so the image covers the view; the other modes
 * react only to a tap. A short one-finger tap dismisses the dialog, so setDialog must be called
 * before the first touch.
 */
package com.jalreza.de.units;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

public class ZoomableImageView extends View {

    /**
     * Static: each new view replaces the bitmap for every instance.
     */
    private static Bitmap image;
    private Dialog dialog;
    private float startX = 0;
    private float startY = 0;
    private Matrix imageMatrix = new Matrix();
    private Matrix savedMatrix = new Matrix();
    private float startDistance;
    private PointF midPoint = new PointF();
    /**
     * 0 idle, 1 one-finger drag, 2 pinch.
     */
    int touchMode = 0;
    private Paint bitmapPaint = new Paint();
    private Paint whiteTextPaint = new Paint();
    private Paint blackTextPaint = new Paint();
    private int viewWidth;
    private int viewHeight;
    /**
     * The scale bounds are per axis; each maxScaleY keeps the ratio between the fitted X and Y
     * scales.
     */
    private float maxScaleX;
    private float minScaleX;
    private float maxScaleY;
    private float minScaleY;
    int fitMode;
    /**
     * Image size on screen at the current scale; the drag clamps depend on it.
     */
    float scaledWidth, scaledHeight;
    /**
     * Last clamped translation, restored when a pinch leaves the scale bounds.
     */
    float offsetX, offsetY;
    private DemoLicense demoLicense;


    public ZoomableImageView(Context context, Bitmap b) {
        super(context);
        image = b;
        demoLicense = new DemoLicense(getContext());
        whiteTextPaint.setTextAlign(Paint.Align.CENTER);
        whiteTextPaint.setColor(Color.WHITE);
        whiteTextPaint.setTextSize(30);

        blackTextPaint.setTextAlign(Paint.Align.CENTER);
        blackTextPaint.setColor(Color.BLACK);
        blackTextPaint.setTextSize(30);

        int larger = DisplayUtils.getLargerScreenDimension(context);
        int smaller = DisplayUtils.getSmallerScreenDimension(context);
        // Width takes the larger and height the smaller dimension, so the layout always assumes
        // landscape, whatever the current orientation.
        viewWidth = Math.max(larger, smaller);
        viewHeight = Math.min(larger, smaller);

        // fitMode 2: zoomable image of about 960x720, 0: fit to width, 1: fit to height
        if (b.getWidth() > 950 && b.getWidth() < 970 && b.getHeight() >= 710 && b.getHeight() <= 730) {
            fitMode = 2;
            // Mode 2 scales each axis on its own so the image fills the view exactly: 960x720 on a
            // 1280x720 view gives 1.333 by 1.0, and maxScaleY becomes 2.5 / 1.333 = 1.875.
            minScaleX = (float) viewWidth / image.getWidth();
            minScaleY = (float) viewHeight / image.getHeight();
            maxScaleX = 2.5f;
            maxScaleY = maxScaleX * minScaleY / minScaleX;
            scaledWidth = image.getWidth() * minScaleX;
            scaledHeight = image.getHeight() * minScaleY;
        }
        else if (b.getWidth() > (float) b.getHeight() * viewWidth / viewHeight) {
            fitMode = 0;
            minScaleX = (float) viewWidth / image.getWidth();
            minScaleY = minScaleX;
            maxScaleX = 2.5f;
            maxScaleY = maxScaleX * minScaleY / minScaleX;
            scaledWidth = image.getWidth() * minScaleX;
            scaledHeight = image.getHeight() * minScaleY;
        } else {
            fitMode = 1;
            minScaleX = (float) viewHeight / image.getHeight();
            minScaleY = minScaleX;
            maxScaleX = 2.5f;
            maxScaleY = maxScaleX * minScaleY / minScaleX;
            scaledWidth = image.getWidth() * minScaleX;
            scaledHeight = image.getHeight() * minScaleY;
        }

        imageMatrix.postScale(minScaleX, minScaleY);
        // Centers the image along the axis it does not fill; the mode 0 example above shifts down
        // by 360 - 320 = 40. Mode 2 fills both axes and needs no shift.
        if (fitMode == 1) imageMatrix.postTranslate(viewWidth / 2 - scaledWidth / 2, 0);
        if (fitMode == 0) imageMatrix.postTranslate(0, viewHeight / 2 - scaledHeight / 2);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        float x, y, distance, newScale;
        // Masking drops the pointer index bits, so a second finger's down and up events match
        // their own cases.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_DOWN:
                // Every move rebuilds from this saved matrix, so repeated moves do not compound.
                savedMatrix.set(imageMatrix);
                startX = event.getX();
                startY = event.getY();
                touchMode = 1;
                break;
            case MotionEvent.ACTION_UP:
                x = event.getX();
                y = event.getY();
                // a one-finger tap without dragging closes the dialog, the end of a pinch does not
                float dragDistance = Math.max(Math.abs(startX - x), Math.abs(startY - y));
                if (dragDistance < 10 && touchMode == 1) {
                    dialog.dismiss();
                }
            // ACTION_UP falls through here, so every lift of the last finger resets touchMode.
            case MotionEvent.ACTION_POINTER_UP:
                touchMode = 0;
                break;
            case android.view.MotionEvent.ACTION_MOVE:


                // Modes 0 and 1 leave here, so moves never trigger a redraw.
                if (fitMode != 2)
                {
                    break;
                }
                if (touchMode == 1
                        ) {
                    imageMatrix.set(savedMatrix);
                    // The image moves 1.5 times as far as the finger.
                    imageMatrix.postTranslate((event.getX() - startX) * 1.5f, (event.getY() - startY) * 1.5f);
                    float[] values = new float[9];
                    imageMatrix.getValues(values);

                    // Keeps the translation between view size minus scaled size and 0 on each
                    // axis, so no background shows: a 2000-wide image on a 1280 view allows X from
                    // -720 to 0.
                    if (values[Matrix.MTRANS_X] > 0) values[Matrix.MTRANS_X] = 0;
                    if (values[Matrix.MTRANS_Y] > 0) values[Matrix.MTRANS_Y] = 0;
                    if (values[Matrix.MTRANS_X] < viewWidth - scaledWidth)
                        values[Matrix.MTRANS_X] = viewWidth - scaledWidth;
                    if (values[Matrix.MTRANS_Y] < viewHeight - scaledHeight)
                        values[Matrix.MTRANS_Y] = viewHeight - scaledHeight;
                    offsetX = values[Matrix.MTRANS_X];
                    offsetY = values[Matrix.MTRANS_Y];

                    imageMatrix.setValues(values);

                } else if (touchMode == 2
                        ) {

                    distance = getPointerDistance(event);
                    // Fingers 10 px apart or closer are ignored.
                    if (distance > 10) {
                        imageMatrix.set(savedMatrix);
                        // Scale is the ratio of the current finger distance to the distance at
                        // pointer-down, applied around the saved midpoint.
                        newScale = distance / startDistance;
                        imageMatrix.postScale(newScale, newScale, midPoint.x, midPoint.y);
                        float[] values = new float[9];
                        float[] savedValues = new float[9];

                        imageMatrix.getValues(values);

                        // Out of range on any axis: fall back to the pre-pinch matrix with the
                        // last good offsets, then overwrite only the offending axes with their
                        // bounds.
                        if (values[Matrix.MSCALE_X] < minScaleX
                                || values[Matrix.MSCALE_Y] < minScaleY
                                || values[Matrix.MSCALE_X] > maxScaleX
                                || values[Matrix.MSCALE_Y] > maxScaleY
                                ) {
                            savedMatrix.getValues(savedValues);
                            savedValues[Matrix.MTRANS_X] = offsetX;
                            savedValues[Matrix.MTRANS_Y] = offsetY;
                        }else{
                            offsetX=values[Matrix.MTRANS_X];
                            offsetY=values[Matrix.MTRANS_Y];
                            savedValues = values;
                        }

                        if (values[Matrix.MSCALE_X] < minScaleX) savedValues[Matrix.MSCALE_X] = minScaleX;
                        if (values[Matrix.MSCALE_Y] < minScaleY) savedValues[Matrix.MSCALE_Y] = minScaleY;
                        if (values[Matrix.MSCALE_X] > maxScaleX) savedValues[Matrix.MSCALE_X] = maxScaleX;
                        if (values[Matrix.MSCALE_Y] > maxScaleY) savedValues[Matrix.MSCALE_Y] = maxScaleY;
                        imageMatrix.setValues(savedValues);

                        imageMatrix.getValues(values);
                        // Recomputed from the final scale so the clamp below and later drags use
                        // the new size.
                        scaledWidth = image.getWidth() * values[Matrix.MSCALE_X];
                        scaledHeight = image.getHeight() * values[Matrix.MSCALE_Y];
                        if (values[Matrix.MTRANS_X] > 0) values[Matrix.MTRANS_X] = 0;
                        if (values[Matrix.MTRANS_Y] > 0) values[Matrix.MTRANS_Y] = 0;
                        if (values[Matrix.MTRANS_X] < viewWidth - scaledWidth)
                            values[Matrix.MTRANS_X] = viewWidth - scaledWidth;
                        if (values[Matrix.MTRANS_Y] < viewHeight - scaledHeight)
                            values[Matrix.MTRANS_Y] = viewHeight - scaledHeight;
                        imageMatrix.setValues(values);

                        imageMatrix.postScale(1, 1, midPoint.x, midPoint.y);
                    }
                }
                invalidate();
                break;

            case MotionEvent.ACTION_POINTER_DOWN:

                if (fitMode != 2)
                    break;
                // The pinch starts only when the two fingers are more than 10 px apart, and the
                // current matrix becomes its base.
                startDistance = getPointerDistance(event);
                if (startDistance > 10) {
                    savedMatrix.set(imageMatrix);
                    setMidPoint(midPoint, event);
                    touchMode = 2;
                }
                break;
        }
        return true;
    }


    @Override
    protected void onDraw(Canvas canvas) {

        bitmapPaint.setFilterBitmap(true);
        // The white fill shows through where the image does not reach in fit modes 0 and 1.
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(image, imageMatrix, bitmapPaint);
    }

    private void setMidPoint(PointF point, MotionEvent event) {
        // Uses pointers 0 and 1 only; any further fingers are ignored.
        point.set((event.getX(0) + event.getX(1)) / 2,
                (event.getY(0) + event.getY(1)) / 2);
    }

    private float getPointerDistance(MotionEvent event) {
        // Euclidean distance between pointers 0 and 1.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    public void setDialog(Dialog dialog) {
        this.dialog = dialog;
    }
}
