package com.jalreza.de.units;

public class IndexLookup {
	public static int indexOfName(String i,String s){
		int result = -1;
		return result;
	}
	
	public static int indexOfKey(String i,String s){
		int result = -1;
		return result;
	}
	
	public static int indexOfValue(String i,String s){
		int result = -1;
		return result;
	}
	
}
