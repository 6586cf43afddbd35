/*
 * Checked exception whose description is kept in mDes and read through getDes, not passed on as
 * the superclass message.
 */
package com.zenvenex.commons;

public class DualDetectorException extends Exception {
	private String mDes;

	public DualDetectorException(String des) {
		mDes = des;
	}

	public String getDes() {
		return mDes;
	}

}
