/*
 * Fills list rows from SingleSearchResult items: the code goes into the catalog view, and the
 * question shows as rendered HTML cut to 110 characters. Row views are recycled, and their child
 * views are cached in a ViewHolder stored as the row's tag.
 */
package com.jalreza.de.units;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jalreza.de.full.R;

import java.util.ArrayList;

public class SearchResultAdapter extends ArrayAdapter<SingleSearchResult>{

	Context context; 
	int layoutResId;
	ArrayList<SingleSearchResult> items = null;
	
	public SearchResultAdapter(Context context, int layoutResourceId, ArrayList<SingleSearchResult> resultItems) {
        super(context, layoutResourceId, resultItems);
        
        layoutResId = layoutResourceId;
        this.context = context;
        this.items = resultItems;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        if(convertView == null)
        {
            // Inflating through getLayoutInflater needs the context to be an Activity.
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            convertView = inflater.inflate(layoutResId, parent, false);
            
            holder = new ViewHolder();
            
            holder.catalog = (TextView)convertView.findViewById(R.id.catalog);
            holder.question = (TextView)convertView.findViewById(R.id.question);
            
            // The holder stays with the row, so a recycled row skips findViewById.
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder)convertView.getTag();
        }

        SingleSearchResult item = items.get(position);
        if(item!= null)
        {
        	holder.catalog.setText(item.code);

			// Empty text clears the field so that a recycled row does not keep an older question.
			if (item.normalizedText.length() > 0) {
				Spanned text = Html.fromHtml(item.normalizedText);
				// The length counts rendered characters, not HTML tags: 150 visible characters
				// show as the first 110 plus "...".
				if(text.length() > 110){
					//obergrenze erreicht
					holder.question.setText(text.subSequence(0, 110) + "...");
				}else{
					//alles zeigen
					holder.question.setText(text);
				}				
			} else {
				holder.question.setText("");
			}

        }

        return convertView;
    }

	static class ViewHolder
    {
		TextView catalog;
        TextView question;
    }
}
