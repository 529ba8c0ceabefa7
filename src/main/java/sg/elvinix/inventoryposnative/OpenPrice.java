/*
 * Checks a typed open price: once trimmed it must be 1 to 6 digits with up to two decimals, so
 * 999999.99 is the largest, and zero is refused.
 */
package sg.elvinix.inventoryposnative;

final class OpenPrice {
  private OpenPrice() {}

  static double parse(String input) {
    String value = input == null ? "" : input.trim();
    if (!value.matches("[0-9]{1,6}(\\.[0-9]{1,2})?")) {
      throw new IllegalArgumentException(
          "Enter a price greater than zero, with up to two decimal places.");
    }
    double amount = Double.parseDouble(value);
    if (amount <= 0) {
      throw new IllegalArgumentException("Price must be greater than zero.");
    }
    return amount;
  }
}
