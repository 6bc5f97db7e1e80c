/*
 * Stand-in for the PayPal payment service (a billing service, not rebuilt). The checkout screen
 * answers at once: unpaid, unless a test's own call has set it paid.
 */
package com.paypal.standin;

import android.app.Activity;
import android.os.Bundle;

public class PayPalCheckout extends Activity {
	private static boolean paid = false;

	/** For tests only */
	public static void setPaidForTest(boolean isPaid) {
		paid = isPaid;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(paid ? RESULT_OK : RESULT_CANCELED, getIntent().putExtra("status", paid ? "paid" : "unpaid"));
		finish();
	}
}
