package com.ibm.ice.impl;

/**
 * abstract class used for implementing work in Ice. A working task must
 * implement the executeWork method.
 *
 */
public abstract class IceWorkTask {
	 /**
	  * Declares no checked exceptions, so implementations cannot throw any.
	  */
	 public abstract void executeWork();
}
