/*
 * Three static lookups that ignore both arguments and always return -1.
 */
package com.jalreza.de.units;

public class IndexLookup {
	public static int indexOfName(String tag,String message){
		return -1;
	}
	
	public static int indexOfKey(String tag,String message){
		return -1;
	}
	
	public static int indexOfValue(String tag,String message){
		return -1;
	}
	
}
