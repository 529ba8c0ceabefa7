package sg.elvinix.inventoryposnative;

/** Pure single-flight state machine used as the UI gate. */
final class PaymentCancellationGate {
  private boolean polling;
  private boolean requested;

  void beginPoll() { polling = true; }
  void endPoll() { polling = false; }
  boolean requested() { return requested; }
  void queue() { requested = true; }
  void clear() { requested = false; }
  void reset() { polling = false; requested = false; }

  /**
   * A request is allowed only for the owner with a reference, before approval, once, and while
   * busy only if the busy work is a poll.
   */
  boolean canRequest(boolean owner, boolean hasReference, boolean busy,
                     boolean approved) {
    return owner && hasReference && !approved && !requested
        && (!busy || polling);
  }

  /** Consumes a pending request only when it is safe to cancel now. */
  boolean consumeIfIdle(boolean busy, boolean eligible) {
    // While busy the request stays queued. Otherwise it is consumed even if ineligible, so an
    // ineligible request is dropped.
    if (busy) return false;
    boolean shouldCancel = requested && eligible;
    requested = false;
    return shouldCancel;
  }
}
