/*
 * Plain holder of three public string fields with no behavior.
 */
package com.cyveno.common;

public class CommonReceive {
    
	public String isSucc;
	public String errorDesc;
	public String sysTime;
}
