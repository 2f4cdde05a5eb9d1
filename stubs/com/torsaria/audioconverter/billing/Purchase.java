// Stand-in for a purchase of the in-app billing service; the stand-in service never makes one.
package com.torsaria.audioconverter.billing;

public final class Purchase {
	
	private final String sku;
	
	private Purchase(String sku) {
		this.sku = sku;
	}
	
	public String getSku() {
		return sku;
	}
}
