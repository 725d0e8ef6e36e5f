/*
 * Declares a single static method that takes no arguments and has an empty body.
 */
package com.dordelin.wifiloginnew;

class EmptyHelper {

	public static void noOp () {
	}

}
