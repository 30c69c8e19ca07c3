/*
 * Stand-in for FFmpegKit's session (see FFmpegKit.java): one run of the machine's ffmpeg, its
 * output as the logs and its exit code as the return code.
 */
package com.arthenica.ffmpegkit;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs the host's ffmpeg as a child process with -nostdin added, unlike FFmpegKit's in-process
 * native library, keeping merged stdout and stderr as the logs and the exit code, or 255 once
 * cancelled, as the return code.
 */
public class FFmpegSession {
  private final String[] arguments;
  private final ByteArrayOutputStream logs = new ByteArrayOutputStream();
  private volatile Process process;
  private volatile boolean cancelled;
  private ReturnCode returnCode;

  FFmpegSession(String[] arguments) {
    this.arguments = arguments;
  }

  void run() {
    List<String> command = new ArrayList<>();
    command.add("ffmpeg");
    command.add("-nostdin");
    command.addAll(Arrays.asList(arguments));
    FFmpegKit.RUNNING.add(this);
    try {
      process = new ProcessBuilder(command).redirectErrorStream(true).start();
      try (InputStream output = process.getInputStream()) {
        output.transferTo(logs);
      }
      int exitCode = process.waitFor();
      returnCode = new ReturnCode(cancelled ? ReturnCode.CANCEL : exitCode);
    } catch (IOException e) {
      logs.writeBytes(String.valueOf(e).getBytes(StandardCharsets.UTF_8));
      returnCode = new ReturnCode(1);
    } catch (InterruptedException e) {
      process.destroy();
      Thread.currentThread().interrupt();
      returnCode = new ReturnCode(ReturnCode.CANCEL);
    } finally {
      FFmpegKit.RUNNING.remove(this);
    }
  }

  public ReturnCode getReturnCode() {
    return returnCode;
  }

  public String getAllLogsAsString() {
    return logs.toString(StandardCharsets.UTF_8);
  }

  public void cancel() {
    cancelled = true;
    Process running = process;
    if (running != null) {
      running.destroy();
    }
  }
}
