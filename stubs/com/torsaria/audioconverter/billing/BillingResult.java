// Stand-in for the in-app billing service's result: a response code and its message.
package com.torsaria.audioconverter.billing;

public final class BillingResult {
	
	static final int OK = 0;
	static final int UNAVAILABLE = 3;
	
	private final int response;
	private final String message;
	
	BillingResult(int response, String message) {
		this.response = response;
		this.message = message;
	}
	
	public boolean isSuccess() {
		return response == OK;
	}
	
	public boolean isFailure() {
		return !isSuccess();
	}
	
	@Override
	public String toString() {
		return message + " (response " + response + ")";
	}
}
