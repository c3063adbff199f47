/*
 * Builds Google Wallet masked and full wallet requests for a one-item cart priced in TWD. Each
 * public builder calls buildLineItems to make a single line item, with quantity 1 and with unit
 * and total price both set to the given price string. It then calls calculateCartTotal to turn
 * that item into a two-decimal total string for the cart. The masked request also carries
 * tokenization parameters holding the public key. The full request names a Google transaction ID.
 * The two share only the constants.
 */
package com.obtetec.util;

import com.google.android.gms.wallet.Cart;
import com.google.android.gms.wallet.FullWalletRequest;
import com.google.android.gms.wallet.LineItem;
import com.google.android.gms.wallet.MaskedWalletRequest;
import com.google.android.gms.wallet.PaymentMethodTokenizationParameters;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

public class WalletUtil {
	public static final int WALLET_ENVIRONMENT = 1;
	private static final String CURRENCY_CODE_NTD = "TWD";
	private static final String MERCHANT_NAME = "車資";

	public static MaskedWalletRequest createMaskedWalletRequest(String price,
			String publicKey) {
		// The public key goes in under the parameter name "publicKey", and the tokenization type
		// is passed as the literal 2.
		PaymentMethodTokenizationParameters params = PaymentMethodTokenizationParameters
				.newBuilder()
				.setPaymentMethodTokenizationType(2)
				.addParameter("publicKey", publicKey).build();
		return createMaskedWalletRequest(price, params);
	}

	private static MaskedWalletRequest createMaskedWalletRequest(String price,
			PaymentMethodTokenizationParameters parameters) {
		// The price must be a plain decimal string, because calculateCartTotal parses it with
		// BigDecimal and throws NumberFormatException otherwise.
		List<LineItem> lineItems = buildLineItems(price);
		String cartTotal = calculateCartTotal(lineItems);

		MaskedWalletRequest maskedWalletRequest = MaskedWalletRequest
				.newBuilder().setMerchantName(MERCHANT_NAME)
				.setPhoneNumberRequired(false).setShippingAddressRequired(false)
				.setCurrencyCode(CURRENCY_CODE_NTD)
				.setEstimatedTotalPrice(cartTotal)
				.setCart(Cart.newBuilder().setCurrencyCode(CURRENCY_CODE_NTD)
						.setTotalPrice(cartTotal).setLineItems(lineItems).build())
				.setPaymentMethodTokenizationParameters(parameters).build();

		return maskedWalletRequest;
	}

	/** 創建商品細部款項。 */
	private static List<LineItem> buildLineItems(String price) {
		List<LineItem> result = new ArrayList<>();
		LineItem itemOne = LineItem.newBuilder().setCurrencyCode(CURRENCY_CODE_NTD)
				.setDescription(MERCHANT_NAME).setQuantity("1")
				.setUnitPrice(price).setTotalPrice(price).build();
		result.add(itemOne);
		return result;
	}

	/** 依據商品細部款項計算總數。 */
	private static String calculateCartTotal(List<LineItem> lineItemList) {
		BigDecimal total = BigDecimal.ZERO;
		for (LineItem lineItem : lineItemList) {
			BigDecimal lineItemPrice = null;
			// Items from buildLineItems always have a total price, so here the else branch runs.
			if (lineItem.getTotalPrice() == null) {
				BigDecimal unitPrice = new BigDecimal(lineItem.getUnitPrice());
				// We can't round here because the assumption is that the unit
				// price can have more than 2 decimal places, for example $0.006
				// per MB
				BigDecimal quantity = new BigDecimal(lineItem.getQuantity());
				lineItemPrice = unitPrice.multiply(quantity);
			} else {
				lineItemPrice = new BigDecimal(lineItem.getTotalPrice());
			}
			// The total is rounded to two places with HALF_EVEN, so "100" gives "100.00" and
			// "12.345" gives "12.34".
			total = total.add(lineItemPrice);
		}
		// 因為送出的是金額請避免有小數點的問題。
		return total.setScale(2, RoundingMode.HALF_EVEN).toString();
	}

	public static FullWalletRequest createFullWalletRequest(String price,
			String googleTransationID) {
		List<LineItem> lineItems = buildLineItems(price);
		String cartTotal = calculateCartTotal(lineItems);

		// The cart is rebuilt from the price string rather than reused from the masked request.
		FullWalletRequest fullWalletRequest = FullWalletRequest.newBuilder()
				.setGoogleTransactionId(googleTransationID)
				.setCart(Cart.newBuilder().setCurrencyCode(CURRENCY_CODE_NTD)
						.setTotalPrice(cartTotal).setLineItems(lineItems).build())
				.build();
		return fullWalletRequest;
	}

}
