/*
 * Stand-in for FFmpegKit's return code (see FFmpegKit.java): ffmpeg's exit code.
 */
package com.arthenica.ffmpegkit;

/**
 * Holds ffmpeg's exit code: 0 counts as success and 255 as cancel.
 */
public class ReturnCode {
  static final int SUCCESS = 0;
  static final int CANCEL = 255;

  private final int value;

  ReturnCode(int value) {
    this.value = value;
  }

  public static boolean isSuccess(ReturnCode returnCode) {
    return returnCode != null && returnCode.getValue() == SUCCESS;
  }

  public int getValue() {
    return value;
  }

  public boolean isValueSuccess() {
    return value == SUCCESS;
  }

  @Override
  public String toString() {
    return String.valueOf(value);
  }
}
