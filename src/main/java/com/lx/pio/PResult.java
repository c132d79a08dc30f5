/*
 * Holds the outcome of a synchronous request: an int result code, an optional error message, and
 * optional result data that response unpacking sets after construction.
 */
package com.lx.pio;

/**
 * 同步请求的结果
 */
public class PResult {
	int resultCode;
	String errorMessage;
	Object resultData;
	public PResult(int resultCode, String errorMessage) {
		this.resultCode = resultCode;
		this.errorMessage = errorMessage;
	}
	public int getResultCode() {
		return resultCode;
	}
	public String getErrorMessage() {
		return errorMessage;
	}
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
	public Object getResultData() {
		return resultData;
	}
	public void setResultData(Object resultData) {
		this.resultData = resultData;
	}
}
