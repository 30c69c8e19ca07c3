/*
 * Stand-in for the FFmpegKit library (com.arthenica.ffmpegkit), which no registry here serves and
 * whose Android native libraries can't load on this host. It runs the machine's own ffmpeg with
 * the same arguments; only the members this app calls are here.
 */
package com.arthenica.ffmpegkit;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class FFmpegKit {
  static final Set<FFmpegSession> RUNNING = ConcurrentHashMap.newKeySet();

  private FFmpegKit() {}

  /** Runs ffmpeg synchronously with these arguments. */
  public static FFmpegSession executeWithArguments(String[] arguments) {
    FFmpegSession session = new FFmpegSession(arguments);
    session.run();
    return session;
  }

  /** Cancels every session that is running now. */
  public static void cancel() {
    for (FFmpegSession session : RUNNING) {
      session.cancel();
    }
  }
}
