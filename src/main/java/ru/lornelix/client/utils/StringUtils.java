/*
 * Helpers that turn a string into bytes in a named charset, join two byte arrays and collect every
 * substring lying between an opening and a closing delimiter.
 */
package ru.lornelix.client.utils;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StringUtils {
    
  public static byte[] strTobytes(String value) {
      byte bodyGBK[] = null;
      try {
          // Decoding the UTF-8 bytes straight back yields the same text, which is then encoded as
          // GBK. If the charset is unsupported, the stack trace is printed and null is returned.
          bodyGBK = new String(value.getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8).getBytes("gbk");
      } catch (UnsupportedEncodingException e) {
          e.printStackTrace();
      }
      return bodyGBK;
  }

  public static byte[] byteMerger(byte[] bt1, byte[] bt2) {
      // The result length is the sum of both lengths: {1,2} and {3} give {1,2,3}. A null argument
      // throws NullPointerException.
      byte[] bt3 = new byte[bt1.length + bt2.length];
      System.arraycopy(bt1, 0, bt3, 0, bt1.length);
      System.arraycopy(bt2, 0, bt3, bt1.length, bt2.length);
      return bt3;
  }

  public static byte[] strTobytes(String value, String codeName) {
      byte bodyBytes[] = null;
      try {
          bodyBytes = new String(value.getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8).getBytes(codeName);
      } catch (UnsupportedEncodingException e) {
          e.printStackTrace();
      }
      return bodyBytes;
  }

  public static List<String> substringsBetween(final String str, final String open, final String close) {
      // Returns null for a null string or an empty delimiter, an empty list for an empty string,
      // and null again when no pair is found.
      if (str == null || TextUtils.isEmpty(open) || TextUtils.isEmpty(close))
          return null;

      final int strLen = str.length();
      if (strLen == 0)
          return Collections.emptyList();

      final int closeLen = close.length();
      final int openLen = open.length();
      final List<String> list = new ArrayList<>();
      int pos = 0;

      // For "a[b]c[d]" with "[" and "]": start 2 and end 3 add "b" and set pos to 4, then start 6
      // and end 7 add "d" and set pos to 8, ending the loop with [b, d]. An opening with no later
      // closing stops the scan.
      while (pos < strLen - closeLen) {
          int start = str.indexOf(open, pos);
          if (start < 0) break;
          start += openLen;

          final int end = str.indexOf(close, start);
          if (end < 0) break;

          list.add(str.substring(start, end));
          pos = end + closeLen;
      }

      return list.isEmpty() ? null : list;
  }

}
