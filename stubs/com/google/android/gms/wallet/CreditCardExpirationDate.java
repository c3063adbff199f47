// Stand-in for Google's play-services-wallet CreditCardExpirationDate: month and four-digit year of a card's expiry.
package com.google.android.gms.wallet;

public final class CreditCardExpirationDate {

    private final int month;
    private final int year;

    CreditCardExpirationDate(int month, int year) {
        this.month = month;
        this.year = year;
    }

    public int getMonth() {
        return month;
    }

    public int getYear() {
        return year;
    }
}
