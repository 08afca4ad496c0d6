/*
 * Draws a pie chart from two parallel lists, values and colours, which are read by the same index.
 * Each slice spans value × 360 / sum degrees and starts where the previous one ended. Slices are
 * drawn inside a square placed at (startX, startY) whose side is the view height minus 50.
 */
package com.jalreza.de.units;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;

public class PieChartView extends View {

    private Paint paint = new Paint();
    /**
     * Read by index alongside values, so it needs at least as many entries as values.
     */
    private ArrayList<Integer> colors;
    private ArrayList<Integer> values;
    private int startX;

    public int getStartY() {
        return startY;
    }

    public void setStartY(int startY) {
        this.startY = startY;
    }

    public int getStartX() {
        return startX;
    }

    public void setStartX(int startX) {
        this.startX = startX;
    }

    private int startY;
    private int radius;
    /**
     * Last height passed to onSizeChanged; it is 0 until the first layout.
     */
    private int viewHeight;

    public PieChartView(Context context) {
        super(context);
        paint.setColor(Color.BLUE);
        paint.setAntiAlias(true);
        colors = new ArrayList<>();
        values = new ArrayList<>();

        startX= 80;
        startY = 60;
        radius = 310;
        colors.add(Color.GREEN);
        colors.add(Color.CYAN);
        colors.add(Color.MAGENTA);
        colors.add(Color.BLUE);
        colors.add(Color.RED);


        // The default data sums to 6, giving 60 degrees per unit: slices of 0, 60, 180, 0 and 120
        // degrees.
        values.add(0);
        values.add(1);
        values.add(3);
        values.add(0);
        values.add(2);
    }


    /**
     * Only the view height is kept; the pie's square side is that value minus 50.
     */
    protected void onSizeChanged (int w, int h, int oldw, int oldh) {
        viewHeight = h;
        Log.d ("DPI", "size changed");
    }
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float sum = 0;
        for (int i=0; i<values.size(); i++){
            sum += values.get(i);
        }
        // Degrees per unit of value, chosen so that the slices together make a full circle.
        float segmentSize = 360f/sum;

        RectF rect = new RectF();

        float density = getResources().getDisplayMetrics().density;
        int height = viewHeight - 50;
        // Square bounding box from the start point: with viewHeight 400 the side is 350, giving
        // (80,60) to (430,410).
        rect.set(getStartX(), getStartY(), getStartX() + height, getStartY() + height);
        float startAngle = 0;
        for (int i=0; i<values.size(); i++){
            paint.setColor(colors.get(i));
            if (i ==  0 )
                canvas.drawArc(rect, 0, values.get(i) * segmentSize, true, paint);
            else
                canvas.drawArc(rect, startAngle, values.get(i) * segmentSize, true, paint);
            startAngle += values.get(i) * segmentSize;
        }
        canvas.save();
    }

    public int getRadius() {
        return radius;
    }

    /**
     * Takes a long and narrows it to int.
     */
    public void setRadius( long radius) {
        this.radius = (int)radius;
    }

    public ArrayList<Integer> getColors() {
        return colors;
    }

    public void setColors(ArrayList<Integer> colors) {
        this.colors = colors;
    }

    public ArrayList<Integer> getValues() {
        return values;
    }

    public void setValues(ArrayList<Integer> values) {
        this.values = values;
    }
}
