package com.paypal.android.MEP;

import java.io.Serializable;

/**
 * Stand-in for the PayPal MEP payment SDK, which these machines lack: called members only; no payment is ever made.
 */
public class PayPalPayment implements Serializable {
	private static final long serialVersionUID = 1L;
	public float amount;
	public String currency, recipient, itemDescription, merchantName;

	public void setAmount(float amount) {
		this.amount = amount;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public void setRecipient(String recipient) {
		this.recipient = recipient;
	}

	public void setItemDescription(String itemDescription) {
		this.itemDescription = itemDescription;
	}

	public void setMerchantName(String merchantName) {
		this.merchantName = merchantName;
	}
}
