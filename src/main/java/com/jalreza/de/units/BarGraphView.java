/*
 * Draws a bar chart of up to the last fifteen AnswerResult entries. Each entry is a dark bar for
 * its lower value with a light bar for its upper value stacked on top, red when failed and green
 * when passed. Sizes are derived once in the constructor from the screen dimensions, using a
 * smaller side of 480 pixels as the reference height. onDraw scales values so the largest
 * upper-plus-lower scale sum fills the graph height. setData must be called before the first draw,
 * since onDraw iterates the list directly.
 */
package com.jalreza.de.units;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.jalreza.de.full.R;

import java.util.ArrayList;

public class BarGraphView extends View {
	
	private Context context;
	private ArrayList<AnswerResult> bars;
	private Paint paint;
	private int barsAmount, barTop, barLeft, barWidth, barSpacing, graphHeight, viewHeight;

	public BarGraphView(Context context) {		
		super(context);
		
		this.context = context;
		
		barLeft = 20;
		barTop = 40;
				
		barsAmount = 15;
		barSpacing = 8;
		barWidth = 25;		
		graphHeight = 240;
		
		int largerDimension = BannerAdHelper.getLargerScreenDimension(context);
		
		viewHeight = BannerAdHelper.getSmallerScreenDimension(context);
		
		// Fifteen bars and their gaps fill about two thirds of the larger screen side: with 800
		// pixels, 2*800/3/15 = 35.56, minus 8 spacing rounds to 28, minus 2 gives 26.
		barWidth = Math.round(2f * largerDimension/3f/barsAmount - barSpacing) - 2;
		// With a 720-pixel smaller side, 11*720/30 = 264 plus (720-480)/11 = 21 gives 285; at 480
		// or less the extra term is 0, so 480 gives 176.
		graphHeight = Math.round(11f * viewHeight/30f + Math.max(0, (viewHeight - 480)/11));
		
		paint = new Paint();		
		paint.setColor(Color.RED);
		
		// Scales the 40-pixel top margin with the view height, so 720 gives 60.
		barTop = barTop * viewHeight/480;
		
		scale = 1f;
		
		// Text scale stays 1 up to 480 pixels, otherwise height/600, so 720 gives 1.2.
		if (viewHeight > 480) {
			scale = viewHeight/600f;
		}
	}

	private float scale;

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);				
		
		float maxSum = 0;
		
		int fontSize = 14;
		
		// The largest upper-plus-lower scale sum sets the full graph height; that bar reaches the
		// top and the others shrink in proportion.
		for (AnswerResult result : bars) {
			if (result.getUpperScaleValue() + result.getLowerScaleValue() > maxSum) {
				maxSum = result.getLowerScaleValue() + result.getUpperScaleValue();
			}
		}
		
		RectF rect = new RectF();		
		// Used only for the baseline drawn after the loop: its right edge lies one barLeft past
		// the end of barsAmount bars and their gaps, and its bottom 4 pixels below the bars.
		rect.set(barLeft, barTop, barLeft * 2 + barWidth*barsAmount + barSpacing*(barsAmount - 1), barTop + graphHeight + 4);
		
		// Pixels per unit, for example a sum of 20 in a 176-pixel graph gives 8.8.
		float plotRatio = graphHeight/maxSum;
		
		int left = barLeft;
		int top = barTop;
		int right = barLeft + barWidth;
		int bottom = barTop + graphHeight;		
		
		paint.setAntiAlias(true);
		
		paint.setTextSize(fontSize * scale);	
		
		// only the last 15 results are drawn
		for (int i = Math.max(0, bars.size() - 15); i < bars.size(); i++) {
						
			// lower bar
			int y = (int) (barTop + graphHeight - bars.get(i).getLowerValue() * plotRatio);			
		
			// A failed result (0) draws red shades, a passed one green.
			if (bars.get(i).getPassed() == 0) {
				paint.setColor(context.getResources().getColor(R.color.barGraphRed));
			} else {
				paint.setColor(context.getResources().getColor(R.color.barGraphGreen));
			}
		
			// The dark bar runs from the baseline up to the lower value's height.
			canvas.drawRect(left, y, right, bottom, paint);
			
						
			// upper (light) bar
			int y2 = (int) (barTop + graphHeight - (bars.get(i).getLowerValue() + bars.get(i).getUpperValue()) * plotRatio);

			// y3 equals the dark bar's top, so the light bar sits directly on it and reaches the
			// combined value.
			int y3 = (int) (bottom - bars.get(i).getLowerValue() * plotRatio);
  			
			if (bars.get(i).getPassed() == 0) {
				paint.setColor(context.getResources().getColor(R.color.barGraphLightRed));
			} else {
				paint.setColor(context.getResources().getColor(R.color.barGraphLightGreen));
			}
			
			
			canvas.drawRect(left, y2, right, y3, paint);			
			
			paint.setColor(Color.BLACK);
			
			// A result with both values 0 gets two lines of text above its empty bar and the award
			// image hung below the baseline instead of a number.
			if (bars.get(i).getLowerValue() == 0 && bars.get(i).getUpperValue() == 0) {
				paint.setTextSize(13 * scale);
				paint.setTextAlign(Paint.Align.CENTER);
				
				// The 20- and 5-pixel offsets are scaled to the view height, like barTop.
				canvas.drawText("Alles", left + barWidth/2, y2 - 20 * viewHeight/480, paint);
				canvas.drawText("richtig", left + barWidth/2, y2 - 5 * viewHeight/480, paint);
				
				paint.setTextSize(fontSize * scale);
				
				Bitmap bM = BitmapFactory.decodeResource(getResources(), R.drawable.award);
				Matrix matrix = new Matrix();
				matrix.postTranslate(left + barWidth/2 - bM.getWidth()/2, barTop + graphHeight);
	
				canvas.drawBitmap(bM, matrix, paint);
			} else {
				paint.setTextAlign(Paint.Align.CENTER);
			
				// Otherwise the combined value is printed 5 unscaled pixels above the bar top.
				canvas.drawText("" + (bars.get(i).getLowerValue() + bars.get(i).getUpperValue()), left + barWidth/2, y2 - 5, paint);							
			}
		
			// Each following bar moves right by one bar width plus the spacing.
			left = left + barWidth + barSpacing;
			right = right + barWidth + barSpacing;
			
			bottom = barTop + graphHeight;			
		}
		
		paint.setColor(Color.BLACK);
		
		// A 3-pixel black baseline from bottom + 1 down to rect.bottom, just under the bars.
		canvas.drawRect(barLeft, bottom + 1, rect.right, rect.bottom, paint);
		
		canvas.save();		
	}
	
	public void setData(ArrayList<AnswerResult> bars) {
		this.bars = bars;
	}
	
	public void setBarsAmount(Integer barsAmount) {
		// Affects only the baseline's width; the bar width and the fifteen-bar limit are fixed in
		// the constructor and the draw loop.
		this.barsAmount = barsAmount;
	}
}
