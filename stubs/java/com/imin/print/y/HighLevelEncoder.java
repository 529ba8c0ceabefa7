package com.imin.print.y;

/**
 * Stand-in for the printer SDK's Data Matrix encoder internals (not served by any registry): the
 * look-ahead test of ISO/IEC 16022 (5.2.4) that chooses the next encodation mode, counting the
 * codewords each mode needs for the characters ahead.
 */
public final class HighLevelEncoder {
  static final int ASCII = 0, C40 = 1, TEXT = 2, X12 = 3, EDIFACT = 4, BASE256 = 5;

  private HighLevelEncoder() {}

  public static int lookAhead(CharSequence msg, int startpos, int currentMode) {
    if (startpos >= msg.length()) return currentMode;
    // Step J of the standard: the current mode starts at zero, the others pay their latch.
    double[] counts = currentMode == ASCII
        ? new double[] {0, 1, 1, 1, 1, 1.25} : new double[] {1, 2, 2, 2, 2, 2.25};
    counts[currentMode] = 0;
    int processed = 0;
    while (true) {
      int[] whole = new int[6];
      if (startpos + processed == msg.length()) {
        int min = minimum(counts, whole);
        if (whole[ASCII] == min) return ASCII;
        if (only(whole, min, BASE256)) return BASE256;
        if (only(whole, min, EDIFACT)) return EDIFACT;
        if (only(whole, min, TEXT)) return TEXT;
        if (only(whole, min, X12)) return X12;
        return C40;
      }
      char c = msg.charAt(startpos + processed++);
      boolean extended = c >= 128;
      boolean digit = c >= '0' && c <= '9';
      if (digit) counts[ASCII] += 0.5;
      else counts[ASCII] = Math.ceil(counts[ASCII]) + (extended ? 2 : 1);
      boolean c40 = c == ' ' || digit || (c >= 'A' && c <= 'Z');
      counts[C40] += c40 ? 2.0 / 3 : extended ? 8.0 / 3 : 4.0 / 3;
      boolean text = c == ' ' || digit || (c >= 'a' && c <= 'z');
      counts[TEXT] += text ? 2.0 / 3 : extended ? 8.0 / 3 : 4.0 / 3;
      counts[X12] += x12(c) ? 2.0 / 3 : extended ? 13.0 / 3 : 10.0 / 3;
      counts[EDIFACT] += c >= ' ' && c <= '^' ? 3.0 / 4 : extended ? 17.0 / 4 : 13.0 / 4;
      counts[BASE256] += 1;
      if (processed >= 4) {
        minimum(counts, whole);
        if (below(whole, ASCII, 0, BASE256, C40, TEXT, X12, EDIFACT)) return ASCII;
        if (whole[BASE256] < whole[ASCII]
            || below(whole, BASE256, 1, C40, TEXT, X12, EDIFACT)) return BASE256;
        if (below(whole, EDIFACT, 1, BASE256, C40, TEXT, X12, ASCII)) return EDIFACT;
        if (below(whole, TEXT, 1, BASE256, C40, EDIFACT, X12, ASCII)) return TEXT;
        if (below(whole, X12, 1, BASE256, C40, EDIFACT, TEXT, ASCII)) return X12;
        if (below(whole, C40, 1, ASCII, BASE256, EDIFACT, TEXT)) {
          if (whole[C40] < whole[X12]) return C40;
          if (whole[C40] == whole[X12]) {
            // A tie goes to X12 when an X12 terminator comes before a character X12 lacks.
            for (int p = startpos + processed + 1; p < msg.length(); p++) {
              char next = msg.charAt(p);
              if (next == '\r' || next == '*' || next == '>') return X12;
              if (!x12(next)) break;
            }
            return C40;
          }
        }
      }
    }
  }

  /** Rejects a character that the current mode cannot encode. */
  public static void checkChar(char c) {
    String hex = Integer.toHexString(c);
    throw new IllegalArgumentException(
        "Illegal character: " + c + " (0x" + "0000".substring(hex.length()) + hex + ')');
  }

  private static boolean x12(char c) {
    return c == '\r' || c == '*' || c == '>' || c == ' '
        || (c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z');
  }

  /** Rounds each count up into whole and returns the smallest. */
  private static int minimum(double[] counts, int[] whole) {
    int min = Integer.MAX_VALUE;
    for (int i = 0; i < counts.length; i++) {
      whole[i] = (int) Math.ceil(counts[i]);
      min = Math.min(min, whole[i]);
    }
    return min;
  }

  private static boolean only(int[] whole, int min, int mode) {
    if (whole[mode] != min) return false;
    for (int i = 0; i < whole.length; i++) if (i != mode && whole[i] == min) return false;
    return true;
  }

  /** Whether mode's count plus margin stays under every other mode's count. */
  private static boolean below(int[] whole, int mode, int margin, int... others) {
    for (int other : others) if (whole[mode] + margin >= whole[other]) return false;
    return true;
  }
}
