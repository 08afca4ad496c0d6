/*
 * Binds MostWrongItem rows to a list, showing each question's catalog title, a shortened
 * plain-text question and an answer count. getView reuses recycled rows through a ViewHolder kept
 * as the row tag, so findViewById runs once per inflated row. In MODE_RIGHT every row shows a full
 * bar; in other modes the bar shows the share of wrong answers.
 */
package com.jalreza.de.units;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalreza.de.MostWrongActivity;
import com.jalreza.de.full.R;

import java.util.ArrayList;

public class MostWrongAdapter extends ArrayAdapter<MostWrongItem> {

	Context context;
	int layoutResId;
	ArrayList<MostWrongItem> items = null;
	int mode;

	public MostWrongAdapter(Context context, int layoutResId, ArrayList<MostWrongItem> items, int mode) {
		super(context, layoutResId, items);
		this.layoutResId = layoutResId;
		this.context = context;
		this.items = items;
		this.mode = mode;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		ViewHolder holder = null;

		if(row == null)
		{
			// Inflating the row requires the context to be an Activity.
			LayoutInflater inflater = ((Activity)context).getLayoutInflater();
			row = inflater.inflate(layoutResId, parent, false);

			holder = new ViewHolder();
			holder.catalogText = (TextView)row.findViewById(R.id.mostWrongCatalogTv);
			holder.questionText = (TextView)row.findViewById(R.id.mostWrongQuestionTv);
			holder.progressBar = (ProgressBar)row.findViewById(R.id.mostWrongProgressBar);
			holder.counterText = (TextView)row.findViewById(R.id.mostWrongCounterTv);

			row.setTag(holder);
		}
		else
		{
			holder = (ViewHolder)row.getTag();
		}

		MostWrongItem item = items.get(position);
		if(item != null)
		{
			holder.catalogText.setText(item.getTitle());
			// Html.fromHtml strips the markup, so the limit counts visible characters. Longer text
			// is cut to 110 characters plus "...", so 150 characters are shown as 113.
			if (item.getText().length() > 0)
				if (Html.fromHtml(item.getText()).length() > 110)
					holder.questionText.setText(Html.fromHtml(item.getText()).subSequence(0, 110)+"...");
				else
					holder.questionText.setText(Html.fromHtml(item.getText()).subSequence(0, Html.fromHtml(item.getText()).length()));
			int correct = item.getCorrect();
			int wrong = item.getWrong();
			int complete = correct + wrong;

			// MODE_RIGHT shows "correct von correct 100%" whatever the wrong count is.
			if (mode == MostWrongActivity.MODE_RIGHT){
				holder.progressBar.setProgress(100);
		        holder.counterText.setText(correct +" von "+ correct + " 100%");
			}else{
				// Integer division rounds down, so 1 wrong out of 3 gives 33%. When both counts
				// are 0, complete is 0 and the division throws ArithmeticException.
				int percent = wrong*100/complete;
				holder.progressBar.setProgress(percent);
		        holder.counterText.setText(wrong +" von "+ complete + " " + percent + "%");
			}
		}

		return row;
	}

	static class ViewHolder
	{
		TextView catalogText;
		TextView questionText;
		ProgressBar progressBar;
		TextView counterText;
	}
}
