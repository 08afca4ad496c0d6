/*
 * Holds one question row read from a database cursor, plus a path supplied by the caller.
 */
package com.jalreza.de.units;

import android.database.Cursor;

public class QuestionRecord {
	
	private String question;
	private String answer;
	private String categoryId;
	private String image;
	private String explanation;
	private String path;
	
	/**
	 * Reads columns 4 to 8 by position from the current row, so the cursor must already be on a
	 * row and its query must return the columns in this order.
	 */
	public QuestionRecord(Cursor cursor,String path){
		question = cursor.getString(4);
		answer = cursor.getString(5);
		categoryId = cursor.getString(6);
		image = cursor.getString(7);
		explanation = cursor.getString(8);
		this.path = path;
	}
	
	public String getQuestion(){
		return question;
	}
	
	public String getAnswer(){
		return answer;
	}
	
	public String getExplanation(){
		return explanation;
	}
	
	/**
	 * Wraps the id in commas, so "7" becomes ",7,", which cannot match inside ",17,".
	 */
	public String getCategoryTags(){
		return ","+categoryId+",";
	}
	
	public String getPath(){
		return path;
	}
	
	public String getImage(){
		return image;
	}

}
