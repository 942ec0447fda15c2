/*
 * Decodes a native tombstone protocol buffer into triage fields: signal name and code, abort
 * message, causes, crashing thread name, formatted frames and the last warning-or-higher log
 * lines. parse walks the top-level fields once and records byte ranges for the signal, threads and
 * log buffers. It then decodes each of those in its own try block, so a malformed section keeps
 * whatever was read before it. Reader walks one bounded slice of the shared array and returns
 * sub-messages as {start, end} pairs. frameLine also fills topLibrary, topBuildId and namedFrame
 * as a side effect of formatting frames.
 */
package com.belvonor.game;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Presents the important part of a native tombstone protocol buffer payload in a compact form.
 *
 * <p>The parser understands only the tombstone fields used for triage; malformed data ends parsing
 * early and leaves whatever was read so far.</p>
 */
final class TombstoneSummary {
  /**
   * Log priority threshold: lines below 5 are dropped, 5 prints as W, 6 as E and 7 or more as F.
   */
  private static final int LOG_WARN = 5;
  /**
   * Formatted log lines longer than this are cut to their first 160 characters.
   */
  private static final int MAX_LINE = 160;

  /**
   * The string fields stay "" when their protobuf field is absent or parsing stops before reaching
   * it.
   */
  String signal = "";
  String signalCode = "";
  String abortMessage = "";
  String threadName = "";
  String topLibrary = "";
  String namedFrame = "";
  String topBuildId = "";

  final List<String> frames = new ArrayList<>();
  final List<String> causes = new ArrayList<>();
  final List<String> logs = new ArrayList<>();

  /**
   * Null data yields an empty summary. A maxLogs of 0 or less leaves logs empty, because the tail
   * deque is trimmed after every add.
   */
  static TombstoneSummary parse(byte[] data, int maxFrames, int maxLogs) {
    TombstoneSummary summary = new TombstoneSummary();
    if (data == null) return summary;
    List<int[]> threads = new ArrayList<>();
    List<int[]> logs = new ArrayList<>();
    // -1 means no fault thread id was seen, so crashingThread falls back to the first thread that
    // has a field-2 sub-message.
    long faultThread = -1;
    int[] signalInfo = null;

    try {
      Reader r = new Reader(data, 0, data.length);
      while (r.more()) {
        // The tag packs the field number above the low three wire-type bits; for example 0x30 (48)
        // gives field 6, wire 0.
        long raw = r.varint();
        int field = (int) (raw >>> 3);
        int wire = (int) (raw & 7);
        if (field == 6 && wire == 0) {
          faultThread = r.varint();
        } else if (field == 10 && wire == 2) {
          // Only the range is kept here, so the signal is decoded after the loop whatever its
          // position; a repeated field 10 keeps the last one.
          signalInfo = r.range();
        } else if (field == 14 && wire == 2) {
          summary.abortMessage = r.text(r.range());
        } else if (field == 15 && wire == 2) {
          // Only the first length-delimited field 1 of each cause is taken, and empty causes are
          // not added.
          String cause = firstString(data, r.range(), 1);
          if (!cause.isEmpty()) summary.causes.add(cause);
        } else if (field == 16 && wire == 2) {
          threads.add(r.range());
        } else if (field == 18 && wire == 2) {
          logs.add(r.range());
        } else {
          r.skip(wire);
        }
      }
    } catch (RuntimeException ignored) {
    }

    // A decoding error here leaves the signal fields partly or wholly empty but does not affect
    // the thread or log steps.
    if (signalInfo != null) {
      try {
        summary.signal = firstString(data, signalInfo, 2);
        summary.signalCode = firstString(data, signalInfo, 4);
      } catch (RuntimeException ignored) {
      }
    }

    try {
      int[] thread = crashingThread(data, threads, faultThread);
      if (thread != null) readThread(summary, data, thread, maxFrames);
    } catch (RuntimeException ignored) {
    }

    try {
      // Keep only the last maxLogs warning-or-higher lines across all buffers.
      ArrayDeque<String> tail = new ArrayDeque<>();
      for (int[] range : logs) {
        Reader r = new Reader(data, range[0], range[1]);
        while (r.more()) {
          long raw = r.varint();
          if ((int) (raw >>> 3) == 2 && (raw & 7) == 2) {
            String line = logLine(data, r.range());
            if (line != null) {
              tail.addLast(line);
              // Example: with maxLogs 2 and qualifying lines a, b, c, the deque ends as b, c.
              if (tail.size() > maxLogs) tail.removeFirst();
            }
          } else {
            r.skip((int) (raw & 7));
          }
        }
      }
      summary.logs.addAll(tail);
    } catch (RuntimeException ignored) {
    }
    return summary;
  }

  /**
   * Returns the field-2 range of the thread whose field-1 id equals faultThread. Otherwise it
   * returns the first thread that has such a range, or null. Threads without field 2 are ignored
   * entirely.
   */
  private static int[] crashingThread(byte[] data, List<int[]> threads, long faultThread) {
    int[] first = null;
    for (int[] range : threads) {
      Reader r = new Reader(data, range[0], range[1]);
      long id = -1;
      int[] frames = null;
      while (r.more()) {
        long raw = r.varint();
        int field = (int) (raw >>> 3);
        int wire = (int) (raw & 7);
        if (field == 1 && wire == 0) id = r.varint();
        else if (field == 2 && wire == 2) frames = r.range();
        else r.skip(wire);
      }
      if (frames == null) continue;
      if (first == null) first = frames;
      if (faultThread >= 0 && id == faultThread) return frames;
    }
    return first;
  }

  /**
   * Every field-4 entry advances the frame counter, so frame indices stay positional. Only the
   * first maxFrames are formatted; the rest are still consumed through range().
   */
  private static void readThread(TombstoneSummary summary, byte[] data, int[] range, int maxFrames) {
    Reader r = new Reader(data, range[0], range[1]);
    int frame = 0;
    while (r.more()) {
      long raw = r.varint();
      int field = (int) (raw >>> 3);
      int wire = (int) (raw & 7);
      if (field == 2 && wire == 2) {
        summary.threadName = r.text(r.range());
      } else if (field == 4 && wire == 2) {
        int[] item = r.range();
        if (frame < maxFrames) summary.frames.add(frameLine(summary, data, item, frame));
        frame++;
      } else {
        r.skip(wire);
      }
    }
  }

  private static String frameLine(TombstoneSummary summary, byte[] data, int[] range, int index) {
    Reader r = new Reader(data, range[0], range[1]);
    long pc = 0;
    String library = "";
    long functionOffset = 0;
    String buildId = "";
    String function = "";
    while (r.more()) {
      long raw = r.varint();
      int field = (int) (raw >>> 3);
      int wire = (int) (raw & 7);
      if (field == 1 && wire == 0) pc = r.varint();
      else if (field == 4 && wire == 2) function = r.text(r.range());
      else if (field == 5 && wire == 0) functionOffset = r.varint();
      else if (field == 6 && wire == 2) library = r.text(r.range());
      else if (field == 8 && wire == 2) buildId = r.text(r.range());
      else r.skip(wire);
    }
    // Example: "/data/app/x/base.apk!libfoo.so" becomes "libfoo.so".
    String compactLibrary = baseName(library);
    if (index == 0) {
      summary.topLibrary = compactLibrary;
      summary.topBuildId = buildId;
    }
    // namedFrame takes the first formatted frame whose function is non-empty, so frames past
    // maxFrames never fill it.
    if (summary.namedFrame.isEmpty() && !function.isEmpty()) {
      summary.namedFrame = compactLibrary + " " + shortFunction(function);
    }
    // The pc is printed in hex and the function offset in decimal; index 3, "libc.so", pc 0x1a2b,
    // function "abort", offset 12 give "#03 libc.so+0x1a2b abort+12".
    StringBuilder out = new StringBuilder(String.format(Locale.ROOT, "#%02d %s+0x%x",
        index, compactLibrary.isEmpty() ? "unknown" : compactLibrary, pc));
    if (!function.isEmpty()) out.append(' ').append(shortFunction(function)).append('+').append(functionOffset);
    return out.toString();
  }

  private static String logLine(byte[] data, int[] range) {
    Reader r = new Reader(data, range[0], range[1]);
    long priority = 0;
    String tag = "";
    String message = "";
    while (r.more()) {
      long raw = r.varint();
      int field = (int) (raw >>> 3);
      int wire = (int) (raw & 7);
      if (field == 4 && wire == 0) priority = r.varint();
      else if (field == 5 && wire == 2) tag = r.text(r.range());
      else if (field == 6 && wire == 2) message = r.text(r.range());
      else r.skip(wire);
    }
    // A missing priority stays 0 and is dropped here as well.
    if (priority < LOG_WARN) return null;
    char level = priority >= 7 ? 'F' : priority == 6 ? 'E' : 'W';
    // The message is trimmed first and then has its inner newlines replaced with spaces, so the
    // line stays on one row.
    String line = level + "/" + tag + ": " + message.trim().replace('\n', ' ');
    return line.length() > MAX_LINE ? line.substring(0, MAX_LINE) : line;
  }

  /**
   * Skips non-matching fields and returns the first length-delimited field numbered wanted, or ""
   * if none exists.
   */
  private static String firstString(byte[] data, int[] range, int wanted) {
    Reader r = new Reader(data, range[0], range[1]);
    while (r.more()) {
      long raw = r.varint();
      if ((int) (raw >>> 3) == wanted && (raw & 7) == 2) return r.text(r.range());
      r.skip((int) (raw & 7));
    }
    return "";
  }

  static String baseName(String path) {
    if (path == null || path.isEmpty()) return "";
    // The text after the last '!' is kept if one follows the last '/'. A path without '/' is kept
    // whole before that step.
    String clean = path.substring(path.lastIndexOf('/') + 1);
    int jar = clean.lastIndexOf('!');
    return jar >= 0 ? clean.substring(jar + 1) : clean;
  }

  private static String shortFunction(String value) {
    int parenthesis = value.indexOf('(');
    // The parameter list is cut only when '(' is not the first character. Names longer than 80
    // keep their last 80 characters.
    if (parenthesis > 0) value = value.substring(0, parenthesis);
    return value.length() > 80 ? value.substring(value.length() - 80) : value;
  }

  private static final class Reader {
    private final byte[] data;
    private final int end;
    private int pos;

    Reader(byte[] data, int pos, int end) {
      // Every read is bounded by end, so a nested message cannot read past its enclosing range.
      if (pos < 0 || end > data.length || pos > end) throw new IllegalStateException("range");
      this.data = data;
      this.pos = pos;
      this.end = end;
    }

    boolean more() { return pos < end; }

    long varint() {
      long value = 0;
      // Reads at most ten bytes; a tenth byte that still has its continuation bit set throws.
      for (int shift = 0; shift < 64; shift += 7) {
        if (pos >= end) throw new IllegalStateException("varint");
        byte b = data[pos++];
        value |= ((long) (b & 0x7F)) << shift;
        if ((b & 0x80) == 0) return value;
      }
      throw new IllegalStateException("varint");
    }

    int[] range() {
      long length = varint();
      // A length varint above Long.MAX_VALUE wraps negative, and is rejected along with lengths
      // that overrun end.
      if (length < 0 || length > end - pos) throw new IllegalStateException("length");
      int start = pos;
      pos += (int) length;
      return new int[] {start, pos};
    }

    String text(int[] range) {
      // Does not move pos; callers pass a range that range() has already consumed.
      return new String(data, range[0], range[1] - range[0], StandardCharsets.UTF_8);
    }

    void skip(int wire) {
      switch (wire) {
        case 0 -> varint();
        case 1 -> advance(8);
        case 2 -> range();
        case 5 -> advance(4);
        // Group wire types 3 and 4 are not supported, and this throw ends parsing of the current
        // message.
        default -> throw new IllegalStateException("wire " + wire);
      }
    }

    private void advance(int count) {
      if (count > end - pos) throw new IllegalStateException("eof");
      pos += count;
    }
  }
}
