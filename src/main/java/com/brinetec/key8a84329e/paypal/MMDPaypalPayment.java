/*
 * Starts a checkout activity for a single item, using the merchant account that test mode selects,
 * and handles the result when that activity returns. The payment info is held in a static field
 * between the two calls, so each result belongs to the most recent initiatePayment. Each result
 * clears that field.
 */
package com.brinetec.key8a84329e.paypal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.brinetec.key8a84329e.R;
import com.brinetec.key8a84329e.model.StateMachine;
import com.brinetec.key8a84329e.model.Utils;
import com.paypal.standin.PayPalCheckout;

/** One-shot payments through the PayPal checkout */
public class MMDPaypalPayment {
	/** The payment under way, read back when its result arrives */
	private static MMDPaypalPaymentInfo pendingPayment;

	public static void initiatePayment(Activity act, MMDPaypalPaymentInfo info) {
		String account = info.testmode ? info.merchantTestAccount : info.merchantAccount;
		// A missing app id, selected account or merchant name stops here with a configuration
		// error dialog, before anything is marked as initialised or started.
		if (isEmpty(info.appID) || isEmpty(account) || isEmpty(info.merchantName)) {
			showMessage(act, R.string.paymentconfigerror, act.getString(R.string.paymentconfigerrorinfo), null);
			return;
		}
		Utils.getApplication(act).setPaypalInitialized(true);
		pendingPayment = info;
		Intent intent = new Intent(act, PayPalCheckout.class)
			.putExtra("appID", info.appID)
			.putExtra("merchant", account)
			.putExtra("merchantName", info.merchantName)
			.putExtra("sandbox", info.testmode)
			.putExtra("description", info.description)
			.putExtra("itemname", info.itemname)
			.putExtra("itemid", info.itemid)
			.putExtra("price", info.price)
			.putExtra("currency", info.currency)
			.putExtra("ipn", info.ipn);
		act.startActivityForResult(intent, StateMachine.MMD_PAYPAL_PAYMENT_REQUEST);
	}

	public static void handlePaymentResult(final Activity act, int resultCode, Intent data) {
		final MMDPaypalPaymentInfo payment = pendingPayment;
		pendingPayment = null;
		// Success needs all three: RESULT_OK, a "paid" status extra and a pending payment.
		// Anything else, including a result with no pending payment, shows the generic error.
		if (resultCode == Activity.RESULT_OK && "paid".equals(data.getStringExtra("status")) && payment != null) {
			showMessage(act, R.string.paypalpaymentsuccess, act.getString(R.string.paypalpaymentsuccessinfo), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The success screen opens only when the user dismisses the dialog with OK.
					Utils.getApplication(act).getStateMachine().browseShowScreen(act, payment.onsuccessscreen, null);
				}
			});
		} else {
			showMessage(act, R.string.something_happened, act.getString(R.string.paypalpaymenterror), null);
		}
	}

	private static boolean isEmpty(String s) {
		return s == null || s.equals("");
	}

	private static void showMessage(Activity act, int title, String message, DialogInterface.OnClickListener onOk) {
		new AlertDialog.Builder(act).setTitle(title).setMessage(message).setPositiveButton(R.string.ok, onOk).show();
	}
}
