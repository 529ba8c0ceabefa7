package com.imin.print.y;

/**
 * Stand-in for the printer SDK's Data Matrix encoder internals (not served by any registry): one
 * encodation mode of ISO/IEC 16022.
 */
public interface Encoder {
  int getEncodingMode();

  void encode(EncoderContext context);
}
