// Stand-in for Google's play-services-wallet TransactionInfo: the price, its status and currency of a payment request.
package com.google.android.gms.wallet;

public final class TransactionInfo {

    private int totalPriceStatus;
    private String totalPrice;
    private String currencyCode;

    private TransactionInfo() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public int getTotalPriceStatus() {
        return totalPriceStatus;
    }

    public String getTotalPrice() {
        return totalPrice;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public static final class Builder {

        private final TransactionInfo info = new TransactionInfo();

        private Builder() {
        }

        public Builder setTotalPriceStatus(int totalPriceStatus) {
            info.totalPriceStatus = totalPriceStatus;
            return this;
        }

        public Builder setTotalPrice(String totalPrice) {
            info.totalPrice = totalPrice;
            return this;
        }

        public Builder setCurrencyCode(String currencyCode) {
            info.currencyCode = currencyCode;
            return this;
        }

        /**
         * Checks nothing; the library throws on a missing currency, price status, or final price.
         */
        public TransactionInfo build() {
            return info;
        }
    }
}
