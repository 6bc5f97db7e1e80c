/*
 * Plain data holder for one PayPal payment: item, price and currency, merchant name and accounts,
 * and a test mode flag.
 */
package com.brinetec.key8a84329e.paypal;

public class MMDPaypalPaymentInfo {
	public String description;
	public String itemname;
	public String itemid;
	public String price;
	public String currency;
	public String ipn;
	public String onsuccessscreen;
	public boolean testmode;
	public String merchantName;
	public String appID;
	public String merchantAccount;
	public String merchantTestAccount;
}
