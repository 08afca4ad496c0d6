/*
 * Holds one content entry with a title, body text, theme number and a list of target class ids
 * parsed from a comma-separated string, and checks that entry's visibility against one class id or
 * a list of them.
 */
package com.jalreza.de.units;

import java.util.ArrayList;

public class ContentItem {
	
	private int id;
	private boolean forAll;
	private String title;
	private String content;
	private int theme;	
	private ArrayList<Integer> classIds = new ArrayList<Integer>();
	
	/**
	 * forClassIds is split on commas and each part is parsed on its own; parts that are not plain
	 * integers are skipped, so "3,x,5" gives [3, 5], and " 5" with a leading space is dropped too.
	 */
	public ContentItem(int id, int forAll, String title, String content,	int theme, String forClassIds) {
		this.id = id;
		// forAll becomes true only when the passed flag is 0.
		this.forAll = (forAll == 0);
		this.title = title;
		this.content = content;
		this.theme = theme;
		
		String[] cls = forClassIds.split(",");
		for (String i: cls){                                    
            try{
            	classIds.add(Integer.parseInt(i));
            }catch (NumberFormatException e){
 
            }               
            
        }
	}
	
	public int getId(){
		return id;
	}
	
	public boolean isForAll(){
		return forAll;
	}
	
	public boolean isVisibleTo(int classId){
		return (forAll && containsClass(classId));
	}
	
	public boolean isVisibleToAny(ArrayList<Integer> classIds){
		for (Integer i : classIds){
			try{
            	if (isVisibleTo(i)){
            		return true;
            	}
            }catch (NumberFormatException e){
 
            }
		}
		
		return false;
	}
	
	public String getTitle(){
		return title;
	}
	
	public int getTheme(){
		return theme;
	}
	
	public boolean containsClass(int classId){
		
		for (Integer i : this.classIds){
			if (classId == i){
				return true;
			}
		}
		
		return false;
	}
	
    @Override
    public String toString(){
		
		String info = "ID: " + this.id + ", isForAll: " + this.forAll + 
				", title: " + this.title + ", content: " + this.content +
				", thema: " + this.theme +
				", forClasses: ";
		
		// Ids are joined with ", " and no separator follows the last one, so [3, 5] prints as "3,
		// 5".
		for (int i =0; i < classIds.size(); i++){
				if (i == classIds.size()-1){
					info += "" +classIds.get(i);
				}else{				
					info += ""+classIds.get(i) + ", ";
				}
		}
		
		return info;
	}
}
