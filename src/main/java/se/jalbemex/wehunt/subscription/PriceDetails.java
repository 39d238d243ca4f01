/*
 * Immutable pair of display price strings, one per year and one per month, readable through the
 * public fields or the getters.
 */
package se.jalbemex.wehunt.subscription;

public class PriceDetails {
  public final String pricePerYear;
  public final String pricePerMonth;

  public PriceDetails(String pricePerYear, String pricePerMonth) {
    this.pricePerYear = pricePerYear;
    this.pricePerMonth = pricePerMonth;
  }

  public String getPricePerMonth() {
    return pricePerMonth;
  }

  public String getPricePerYear() {
    return pricePerYear;
  }
}
