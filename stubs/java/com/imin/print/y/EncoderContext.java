package com.imin.print.y;

import com.google.zxing.datamatrix.encoder.SymbolInfo;
import com.google.zxing.datamatrix.encoder.SymbolShapeHint;

/**
 * Stand-in for the printer SDK's Data Matrix encoder internals (not served by any registry): the
 * message being encoded, the codewords written so far and the smallest symbol that holds them.
 */
public final class EncoderContext {
  private final String message;
  private final StringBuilder codewords;
  public int pos;
  private int newEncoding = -1;
  private SymbolInfo symbolInfo;

  public EncoderContext(String message) {
    this.message = message;
    codewords = new StringBuilder(message.length());
  }

  public String getMessage() { return message; }

  public char getCurrentChar() { return message.charAt(pos); }

  public boolean hasMoreCharacters() { return pos < message.length(); }

  public int getRemainingCharacters() { return message.length() - pos; }

  public void writeCodewords(String values) { codewords.append(values); }

  public int getCodewordCount() { return codewords.length(); }

  /** The mode that the next encoder takes over in. */
  public void signalEncoderChange(int encoding) { newEncoding = encoding; }

  public void updateSymbolInfo() { updateSymbolInfo(getCodewordCount()); }

  /** Picks the smallest symbol that holds len data codewords, keeping a large enough one. */
  public void updateSymbolInfo(int len) {
    if (symbolInfo == null || len > symbolInfo.getDataCapacity()) {
      symbolInfo = SymbolInfo.lookup(len, SymbolShapeHint.FORCE_NONE, null, null, true);
    }
  }

  public void resetSymbolInfo() { symbolInfo = null; }

  public SymbolInfo getSymbolInfo() { return symbolInfo; }
}
