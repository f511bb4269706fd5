package com.zalnoren.util.text;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateFormat {

  private static final SimpleDateFormat FORMAT = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz",
                                                                      Locale.ENGLISH);

  /** Local time as "EEE, dd MMM yyyy HH:mm:ss zzz". */
  public static synchronized String format(long time) {
    return FORMAT.format(new Date(time));
  }
}
