/*
 * Converts a BigDecimal amount into digits interleaved with Chinese money units. It rounds the
 * amount to whole fen, drops a trailing zero fen or a zero fen-and-jiao pair, then walks the
 * remaining digits from lowest to highest, prepending each digit with the unit for its position.
 * Zero returns a fixed text, and amounts with no fractional part end with 整.
 */
package com.raltavel.natives.aim.util;

import java.math.BigDecimal;

/**
 * Writes Arabic digits followed by Chinese unit characters. For example, 1230.5 gives "1千2百3十元05角" (a 0 stands for 零),
 * and a negative amount is prefixed with 负.
 */
public class ChineseMoneyFormat {
  private static final String NEGATIVE_PREFIX = "负";
  private static final String WHOLE_SUFFIX = "整";
  private static final String ZERO_RESULT = "零元整";

  private static final String[] DIGITS = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9" };

  /**
   * Indexed by decimal position counted from the fen digit. Index 0 is fen, 1 jiao and 2 yuan, and
   * the group units 万, 亿 and 兆 sit at 6, 10 and 14, where (index - 2) % 4 == 0.
   */
  private static final String[] UNITS = { "分", "角", "元", "十", "百", "千", "万", "十", "百", "千", "亿",
      "十", "百", "千", "兆", "十", "百", "千" };

  private static final int YUAN_UNIT_INDEX = 2;

  public static String toChineseAmount(BigDecimal amount) {
    StringBuffer amountInChinese = new StringBuffer();

    int sign = amount.signum();
    if (sign == 0) return ZERO_RESULT;

    // The amount is converted to fen and rounded half up before abs, so -12.345 becomes -1234.5,
    // then -1235, then 1235.
    long l = amount.movePointRight(2).setScale(0, BigDecimal.ROUND_HALF_UP).abs().longValue();

    boolean needZero = false;
    int unitIndex = 0;
    // Example: 100 gives l = 10000 and n = 0, so the loop starts at the yuan digit with l = 100.
    // The two zeros write only 元, then 1 takes 百, and 整 is appended, giving "1百元整".
    long n = l % 100;
    if (n <= 0) {
      unitIndex = YUAN_UNIT_INDEX;
      needZero = true;
      l /= 100;
    }
    if (n > 0 && n % 10 <= 0) {
      unitIndex = YUAN_UNIT_INDEX - 1;
      needZero = true;
      l /= 10;
    }

    int leadingZeros = 0;
    while (l > 0) {
      int digit = (int) (l % 10);
      if (digit > 0) {
        // When the three digits below the 千 of the 万 group were all zero, 万 was never written, so
        // it is inserted here before that 千 digit. The same applies to 亿 at index 13.
        if (unitIndex == 9 && leadingZeros >= 3) {
          amountInChinese.insert(0, UNITS[6]);
        }
        if (unitIndex == 13 && leadingZeros >= 3) {
          amountInChinese.insert(0, UNITS[10]);
        }
        amountInChinese.insert(0, UNITS[unitIndex]);
        amountInChinese.insert(0, DIGITS[digit]);
        leadingZeros = 0;
        needZero = false;
      } else {
        leadingZeros++;
        // needZero lets a run of zero digits write a single 0, and none at all directly after a
        // dropped fractional part.
        if (!needZero) {
          amountInChinese.insert(0, DIGITS[digit]);
        }
        if (unitIndex == YUAN_UNIT_INDEX) {
          if (l > 0) amountInChinese.insert(0, UNITS[unitIndex]);
        } else {
          // A group unit is still written when its own digit is zero, if either of the two digits
          // above it is nonzero.
          if ((unitIndex - YUAN_UNIT_INDEX) % 4 == 0 && l % 1000 > 0) {
            amountInChinese.insert(0, UNITS[unitIndex]);
          }
        }
        needZero = true;
      }
      l /= 10;
      unitIndex++;
    }

    if (sign == -1) amountInChinese.insert(0, NEGATIVE_PREFIX);
    if (n <= 0) amountInChinese.append(WHOLE_SUFFIX);

    return amountInChinese.toString();
  }

}
