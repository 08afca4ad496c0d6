/*
 * Holds one question's statistics row: id, text, catalog title, and counts of correct and wrong
 * answers. The fields are private and have no setters, and questionId has no getter.
 */
package com.jalreza.de.units;

public class MostWrongItem {
	private Integer questionId;
	private Integer correct;
	private Integer wrong;
	private String text;
	private String title;

	public MostWrongItem(Integer id,String text,String title,Integer correct,Integer wrong){
		questionId = id;
		this.title = title;
		this.correct = correct;
		this.wrong = wrong;
		this.text = text;
	}
	
	public String getText() {
		return text;
	}

	public String getTitle(){
		return title;
	}

	public Integer getCorrect(){
		return correct;
	}
	public Integer getWrong(){
		return wrong;
	}

}
