/*
 * Packs text into codewords four 6-bit values at a time. encode maps each character with
 * encodeChar and writes every full group of four through packChars as three codewords. After each
 * group it asks HighLevelEncoder.lookAhead whether to leave the mode. What is left, plus one
 * closing value, goes to encodeTail, which either writes it packed or rewinds the position so
 * those characters are encoded again. Either way it then signals the switch back to ASCII.
 */
package com.imin.print.y;

/**
 * Encodes text in EDIFACT mode, packing four 6-bit values into three codewords.
 */
public final class EdifactEncoder implements Encoder {
  @Override
  public void encode(EncoderContext context) {
    StringBuilder buffer = new StringBuilder();
    while (context.hasMoreCharacters()) {
      char c = context.getCurrentChar();
      encodeChar(c, buffer);

      // The position moves past the buffered character before the lookahead, so lookAhead starts
      // at the first character not yet encoded.
      context.pos++;

      int count = buffer.length();
      if (count >= 4) {
        context.writeCodewords(packChars(buffer));
        buffer.delete(0, 4);

        int newMode = HighLevelEncoder.lookAhead(context.getMessage(), context.pos, getEncodingMode());
        if (newMode != getEncodingMode()) {
          context.signalEncoderChange(HighLevelEncoder.ASCII);
          break;
        }
      }
    }
    // The buffer holds zero to three values here, so after this append encodeTail always receives
    // one to four.
    buffer.append('\u001f');
    encodeTail(context, buffer);
  } 
  public static void encodeTail(EncoderContext context, CharSequence sb) {
    try {
      int count = sb.length();
      if (count == 0) {
        return;
      } else if (count == 1) {
        // A single character is left; stop if it fits in the remaining capacity
        context.updateSymbolInfo();
        int available = context.getSymbolInfo().getDataCapacity() - context.getCodewordCount();
        int remaining = context.getRemainingCharacters();
        if (remaining > available) {
          context.updateSymbolInfo(context.getCodewordCount() + 1);
          available = context.getSymbolInfo().getDataCapacity() - context.getCodewordCount();
        }
        // When everything fits into at most two free codewords, the lone closing value is not
        // written at all; the finally block still signals ASCII.
        if (remaining <= available && available <= 2) {
          return;
        }
      }

      if (count > 4) {
        throw new IllegalStateException("Count must not exceed 4");
      }
      int restChars = count - 1;
      String encoded = packChars(sb);
      boolean endOfSymbolReached = !context.hasMoreCharacters();
      // restChars counts the values before the closing one. Example: two leftover characters plus
      // the closing value give count 3, restChars 2 and a three-byte packed string.
      boolean restInAscii = endOfSymbolReached && restChars <= 2;

      if (restChars <= 2) {
        context.updateSymbolInfo(context.getCodewordCount() + restChars);
        int available = context.getSymbolInfo().getDataCapacity() - context.getCodewordCount();
        // At least three free codewords after the resize are enough for the packed tail, so it is
        // written even when the message has ended.
        if (available >= 3) {
          restInAscii = false;
          context.updateSymbolInfo(context.getCodewordCount() + encoded.length());
        }
      }

      if (restInAscii) {
        context.resetSymbolInfo();
        // Rewinding by restChars lets the next encoder read those characters again; the closing
        // value came from no character and is not rewound.
        context.pos -= restChars;
      } else {
        context.writeCodewords(encoded);
      }
    } finally {
      context.signalEncoderChange(HighLevelEncoder.ASCII);
    }
  }
  @Override
  public int getEncodingMode() {
    return HighLevelEncoder.EDIFACT;
  }

  public static void encodeChar(char c, StringBuilder sb) {
    // ' ' through '?' already fit in six bits and are kept; '@' through '^' drop by 64, so '@'
    // becomes 0 and 'A' becomes 1. Anything else goes to HighLevelEncoder.checkChar and adds
    // nothing to the buffer.
    if (c >= ' ' && c <= '?') {
      sb.append(c);
    } else if (c >= '@' && c <= '^') {
      sb.append((char) (c - 64));
    } else {
      HighLevelEncoder.checkChar(c);
    }
  }

  public static String packChars(CharSequence s) {
    int count = s.length();
    if (count == 0) {
      throw new IllegalStateException("StringBuilder must not be empty");
    }
    // Values land at bits 18, 12, 6 and 0 of a 24-bit word that is then split into bytes. Example:
    // values 1, 2, 3, 4 give 270532, i.e. bytes 4, 32, 196. Two values emit two bytes and one
    // value emits one.
    int val = s.charAt(0) << 18;
    val += (count >= 2 ? s.charAt(1) : 0) << 12;
    val += (count >= 3 ? s.charAt(2) : 0) << 6;
    val += (count >= 4 ? s.charAt(3) : 0);

    char ch1 = (char) ((val >> 16) & 255);
    char ch2 = (char) ((val >> 8) & 255);
    char ch3 = (char) (val & 255);
    StringBuilder sb = new StringBuilder(3);
    sb.append(ch1);
    if (count >= 2) {
      sb.append(ch2);
    }
    if (count >= 3) {
      sb.append(ch3);
    }
    return sb.toString();
  }
}
