/*
 * Immutable currency value holding the code, symbol, rate and optional amounts as strings. Every
 * null argument becomes an empty string, so the getters never return null.
 */
package com.cyvino.sdk.open;

public class QNCurrencyInfo {

    private final String currency;
    private final String symbol;
    private final String rate;
    /** 金额;无则为空串 */
    private final String amount;
    /** 换算后金额;无则为空串 */
    private final String convertedAmount;

    /**
     * Sets both amounts to empty strings; for example, ("USD", null, "7.1") yields symbol "" and
     * amounts "".
     */
    public QNCurrencyInfo(String currency, String symbol, String rate) {
        this(currency, symbol, rate, "", "");
    }

    /**
     * Apart from replacing null, values are stored as given; rate and amounts are neither parsed
     * nor checked against each other.
     */
    public QNCurrencyInfo(String currency, String symbol, String rate,
                          String amount, String convertedAmount) {
        this.currency = currency == null ? "" : currency;
        this.symbol = symbol == null ? "" : symbol;
        this.rate = rate == null ? "" : rate;
        this.amount = amount == null ? "" : amount;
        this.convertedAmount = convertedAmount == null ? "" : convertedAmount;
    }

    public String getAmount() {
        return amount;
    }

    public String getConvertedAmount() {
        return convertedAmount;
    }

    public String getCurrency() {
        return currency;
    }

    public String getRate() {
        return rate;
    }

    public String getSymbol() {
        return symbol;
    }

    /**
     * Quotes every field, so empty values show as '', as in symbol=''.
     */
    @Override
    public String toString() {
        return "QNCurrencyInfo{" +
                "currency='" + currency + '\'' +
                ", symbol='" + symbol + '\'' +
                ", rate='" + rate + '\'' +
                ", amount='" + amount + '\'' +
                ", convertedAmount='" + convertedAmount + '\'' +
                '}';
    }
}
