/*
 * Maps a payment status and recovery flags to WAIT, PAID or RETURN_TO_CHARGE. A null status counts
 * as processing, and case and surrounding spaces are ignored. Proof of payment wins, so consumed
 * or " Approved " returns PAID even when released or abandoned is set.
 */
package sg.elvinix.inventoryposnative;

import java.util.Locale;

/** Recovery is evidence driven; an unresolved payment remains custodied. */
final class PaymentRecoveryDecision {
  static final int WAIT = 0;
  static final int PAID = 1;
  static final int RETURN_TO_CHARGE = 2;

  static int action(String status, boolean consumed,
                    boolean released, boolean abandoned) {
    String state = status == null ? "processing" : status.trim().toLowerCase(
        Locale.ROOT);
    if (consumed || "approved".equals(state)) return PAID;
    if (released || abandoned || "cancelled".equals(state) || "canceled".equals(state)
        || "declined".equals(state) || "expired".equals(state)
        || "timed_out".equals(state) || "reversed".equals(state)) {
      return RETURN_TO_CHARGE;
    }
    return WAIT;
  }
}
