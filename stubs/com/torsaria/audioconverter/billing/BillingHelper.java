// Stand-in for the in-app billing service: setup succeeds, nothing is owned and no purchase goes through.
package com.torsaria.audioconverter.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public final class BillingHelper {
	
	public interface SetupFinishedListener {
		void onSetupFinished(BillingResult result);
	}
	
	public interface InventoryListener {
		void onQueryInventoryFinished(BillingResult result, Inventory inv);
	}
	
	public interface PurchaseFinishedListener {
		void onPurchaseFinished(BillingResult result, Purchase purchase);
	}
	
	public BillingHelper(Context context, String base64PublicKey) {
	}
	
	public void prepare() {
	}
	
	public void startSetup(SetupFinishedListener listener) {
		listener.onSetupFinished(new BillingResult(BillingResult.OK, "Setup successful"));
	}
	
	public void queryInventoryAsync(InventoryListener listener) {
		listener.onQueryInventoryFinished(new BillingResult(BillingResult.OK, "Inventory refreshed"), new Inventory());
	}
	
	/**
	 * Every purchase ends unpaid.
	 */
	public void launchPurchaseFlow(Activity activity, String sku, PurchaseFinishedListener listener, String payload) {
		listener.onPurchaseFinished(new BillingResult(BillingResult.UNAVAILABLE, "Billing unavailable, " + sku + " not purchased"), null);
	}
	
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}
	
	public void dispose() {
	}
}
