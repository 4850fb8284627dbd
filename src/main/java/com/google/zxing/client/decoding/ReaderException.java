package com.google.zxing.client.decoding;

/**
 * The general exception class throw when something goes wrong during decoding of a barcode.
 * This includes, but is not limited to, failures in checksum validation, formatting errors,
 * parsing errors, and the like.
 */
public abstract class ReaderException extends Exception {
  ReaderException() {
  }

  // stack traces are never filled in
  @Override
  public final Throwable fillInStackTrace() {
    // Skips capturing the call stack, so throwing is cheap and no frames are recorded.
    return null;
  }
}
