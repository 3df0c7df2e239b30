/*
 * Static guards that throw a caller-supplied exception when a value is null or blank.
 */
package com.weldenor.gdserver.util;

public class ExceptionsTrigger {

	public static void throwIfNull(Object variableToCheck, RuntimeException exceptionToThrow){
		// A null exceptionToThrow turns the null check into a no-op.
		if (variableToCheck == null && exceptionToThrow != null){
			throw exceptionToThrow;
		}
	}
	
	public static void throwIfBlank(String variableToCheck, RuntimeException exceptionToThrow){
		if (Utils.isBlank(variableToCheck)){
			throw exceptionToThrow;
		}
	}
	
}
