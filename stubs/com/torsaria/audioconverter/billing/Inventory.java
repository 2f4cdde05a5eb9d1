// Stand-in for the in-app billing service's inventory of owned items: it holds no purchase.
package com.torsaria.audioconverter.billing;

public final class Inventory {
	
	public Purchase getPurchase(String sku) {
		return null;
	}
}
