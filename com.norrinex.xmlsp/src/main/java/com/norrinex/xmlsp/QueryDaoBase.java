/*
 * Provides the runtime helpers that generated query DAO classes call: request-parameter lookup,
 * textual substitution of "?" placeholders in SQL, XML and percent-style escaping, and a large set
 * of expression functions for strings, numbers, dates, times and comparisons. Most date parsing
 * and formatting is delegated to Text and DateTime, while the string, math and comparison
 * functions wrap java.lang, java.util and java.sql calls directly. Shared state is limited to
 * static formatters, which the static initializer sets up when the class loads; maskNumericNulls
 * locks the shared DecimalFormat while it formats. Many functions come in lowercase and camel-case
 * pairs, or in int and double overloads where the double form truncates and delegates. String
 * positions in left, mid, pos and replace are 1-based.
 */
package com.norrinex.xmlsp;

import com.norrinex.StringFunctions;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * <p>Title: QueryDaoBase</p>
 * <p>Description: A utility class that implements methods that generated Query DAO classes
 *   use internally.</p>
 */
public abstract class QueryDaoBase {
  private static Logger logger = Logger.getLogger(QueryDaoBase.class);

  /**
   * 24*60*60*1000 = 86,400,000 milliseconds in one day; the multiplication is done in int
   * arithmetic, and the result fits within int range.
   */
  static final long DAY_MILLIS = 24*60*60*1000;
  /**
   * DecimalFormat.getInstance returns a NumberFormat, so it is cast here; using Locale.US keeps
   * '.' as the decimal separator whatever the default locale is.
   */
  public static DecimalFormat _decimalFormat = (DecimalFormat)DecimalFormat.getInstance(Locale.US);
  static SafeDateFormat _yyyyFormat = new SafeDateFormat("yyyy");
  /**
   * Quotes make "19" (or "20" on the next line) a literal prefix written before the two-digit
   * year.
   */
  static SafeDateFormat _1900Format = new SafeDateFormat("'19'yy-MM-dd");
  static SafeDateFormat _2000Format = new SafeDateFormat("'20'yy-MM-dd");
  public static SafeDateFormat _dateFormat = new SafeDateFormat("yyyy-MM-dd");
  public static SafeDateFormat _euroFormat = new SafeDateFormat("dd/MM/yyyy");
  public static SafeDateFormat _usFormat = new SafeDateFormat("yyyy-MM-dd");
  public static SafeDateFormat _timeFormat = new SafeDateFormat("HH:mm:ss");
  public static SafeDateFormat _datetimeFormat = new SafeDateFormat("yyyy-MM-dd HH:mm:ss");
  static String[] _dayOfWeek = {"Sunday", "Monday", "Tuesday","Wednesday", "Thursday", "Friday",
        "Saturday"};
  /**
   * Maps display-style format tokens to the shared formatter instances; both "[shortdate][time]"
   * and "[shortdate] [time]" resolve to the same date-time formatter.
   */
  public static HashMap _allFormats=null;

  static {
    _allFormats = new HashMap();
    _allFormats.put("[shortdate][time]",_datetimeFormat);
    _allFormats.put("DD/MM/YYYY",_euroFormat);
    _allFormats.put("[shortdate] [time]",_datetimeFormat);
    _allFormats.put("[shortdate]",_dateFormat);
    _allFormats.put("[time]",_timeFormat);
    // Sets the pattern to at most eight fraction digits, with no grouping and no forced trailing
    // zeros; maskNumericNulls depends on this.
    _decimalFormat.applyPattern("#.########");
  }

  /**
   * The base implementation reports no includes by returning null; subclasses can override it.
   */
  public List getIncludes() {
    return null;
  }

  /**
   * Wrapper function that looks up a parameter in the supplied
   * Hashtable. Also checks for <i>undefined</i> and <i>empty</i>.
   *
   * @param reqParms the parameter values
   * @param psName   the parameter name (key to look up in the parameter hashtable)
   * @return         the value of the parameter (or an empty string if undefined)
   */
  public String getParameter(Hashtable reqParms, String psName) {
    // Resolution order: a missing table or missing key gives null, which becomes ""; the two
    // sentinel strings then also become "". A stored value that is not a String would raise
    // ClassCastException at the cast.
    String value = null;

    if (reqParms != null)
      value = (String)reqParms.get(psName);

    if (value == null) value = "";

    // If the parameter is 'undefined' or 'empty', then set it to a blank string:
    if (value.equals("undefined") || value.equals("empty")) value = "";

    return value;
  }

  /**
   * Convert the stack trace of the supplied Exception into a string.
   */
  public String getStackTraceAsString(Exception e) {
    // Collects the full printed trace, including any cause chain, into memory rather than sending
    // it to stderr.
    StringWriter sw = new StringWriter();
    e.printStackTrace(new PrintWriter(sw));
    return sw.toString();
  }

  /**
   * Parses the supplied string as a date value. See class Text for details.
   * @see Text
   */
  public static Date parseDate(String psDate) throws IllegalArgumentException {
    // Delegates to Text.parseDate, so the accepted formats and the exceptions thrown are decided
    // there.
    return Text.parseDate(psDate);
  }

  /**
   * Takes a string and returns the same string with "<" (less than), '"' (double quote)
   * and "&" (ampersand) replaced by %3c, %22 and %26.
   * @param s the string to encode
   * @return encoded string, or an empty string if s is null
   */
  public static String encodeXML(String s) {
    if (s==null) return "";
    // Each character is rewritten to a percent code that contains no '<', '"' or '&'. A later pass
    // therefore never re-encodes an earlier result, e.g. a<b&"c" becomes a%3cb%26%22c%22.
    StringBuffer sb = new StringBuffer(s);
    sb = StringFunctions.replaceAll(sb,"<","%3c");
    sb = StringFunctions.replaceAll(sb,"\"","%22");
    sb = StringFunctions.replaceAll(sb,"&","%26");
    return sb.toString();
  }

  /**
   * Performs argument substitution on the supplied SQL
   */
  public static StringBuffer substituteArgs(StringBuffer psbSource, String[] argument) {
    // Replaces each "?" in order with the next array element, e.g. "a=? and b=?" with {"1","'x'"}
    // gives "a=1 and b='x'". The text is spliced in literally, with no quoting or escaping.
    int iStart = 0;
    int count = 0;

    if (psbSource != null) {
      try{
        while (iStart != -1) {
          String sSource = psbSource.toString();

          // Searching resumes from iStart rather than from 0, so a "?" that arrived inside an
          // inserted argument is never treated as a placeholder.
          iStart = sSource.indexOf("?", iStart);
          // Replace that individual "?" with the substitute argument:
          if (iStart >= 0) {
            psbSource = new StringBuffer(sSource.substring(0, iStart) + argument[count] + sSource.substring(iStart+1));
            // Moves the search position past the inserted text: iStart pointed at the "?", and
            // after the splice the next unread character sits at iStart + argument length.
            iStart = iStart + argument[count].length();
            count = count + 1;
          }
        }
      } catch(IndexOutOfBoundsException e) {
          logger.error("IndexOutOfBoundsException in substituteArgs");
      }
    }

    return psbSource;
  }
  //replace a char within a string buffer with another string return string buffer
  StringBuffer replaceCharWithString (StringBuffer b, char search, String replaceWith) {
    // Edits b in place and returns the same buffer.
    for (int i = 0; i < b.length(); i++) {
      if (b.charAt(i)==search) {
        b.replace(i,i+1,replaceWith);
        // Skips over the inserted text so its characters are not matched again. With an empty
        // replaceWith, i steps back by one, so the character that moved into position i is still
        // examined.
        i += replaceWith.length()-1;
      }
    }
    return b;
  }


  /**
   * Add an xml CDATA entity around the given string.
   * @param s takes a string
   * @return s with CDATA line around it
   */
  public static String encodeXMLWithEntity(String s) {
    // No escaping is done, and a null s produces the literal text "null" inside the section.
    return "<![CDATA["+s+"]]>";
  }

  /**
   * The typed parse wrappers delegate to Text; parseString returns its argument unchanged, so null
   * stays null.
   */
  public  static boolean   parseBoolean(String psBoolean) { return Text.parseBoolean(psBoolean); }
  public  static double    parseDouble(String psDouble)  { return Text.parseDouble(psDouble); }
  public  static long      parseLong(String psLongValue) { return Text.parseLong(psLongValue); }
  public  static String    parseString(String psValue)   { return psValue; }

  public static Timestamp parseTimestamp(String psTimestamp) throws IllegalArgumentException {
    return Text.parseTimestamp(psTimestamp);
  }

  public static Time parseTime(String psTime) throws IllegalArgumentException {
    return Text.parseTime(psTime);
  }

  public static java.util.Date parseUtilDate(String psDate) throws IllegalArgumentException {
    return Text.parseUtilDate(psDate);
  }

  // pass in a java.sql.Date and get it back as a string
  public static String formatdate(java.sql.Date dt) { return Text.formatDate(dt); }
  /**
   * Each lowercase name and its camel-case twin call the same Text method, so they always return
   * the same result.
   */
  public static String formatDate(java.sql.Date dt) { return Text.formatDate(dt); }
  // pass in a java.util.Date and get it back as a string
  public static String formatdate(java.util.Date dt) { return Text.formatdate(dt); }

  // pass in a java.sql.Date and get it back as a date and time string
  public static String formatdatetime(java.sql.Date dt) { return Text.formatdatetime(dt); }
  // pass in a java.sql.Timestamp and get it back as a date and time string
  public static String formatdatetime(java.sql.Timestamp ts) { return Text.formatdatetime(ts); }
  
  // pass in a number and a pattern and get it back as a string
  public static String formatnumber(double value, String pattern) { return Text.formatNumber(value, pattern); }
  public static String formatNumber(double value, String pattern) { return Text.formatNumber(value, pattern); }
  // pass in a java.sql.Time and get it back as a string
  public static String formattime(java.sql.Time dt) { return Text.formatTime(dt); }
  public static String formatTime(java.sql.Time dt) { return Text.formatTime(dt); }

  // pass in a java.sql.Date and get it back as a timestamp string
  public static String formattimestamp(java.sql.Date dt) { return Text.formattimestamp(dt); }
  // pass in a java.sql.Timestamp and get it back as a timestamp string
  public static String formatTimestamp(java.sql.Timestamp dt) { return Text.formatTimestamp(dt); }

  // pass in a java.sql.Timestamp and get it back formatted with a pattern.
  public static String formattimestamp(java.sql.Timestamp value, String pattern) { return Text.formattimestamp(value, pattern); }

  // pass in a java.sql.timestamp, a pattern and a string for if the value is null
  public static String formattimestamp(Timestamp value, String pattern, String nullString) { return Text.formattimestamp(value, pattern, nullString); }

  // pass in a java.util.Date, a pattern and a string for if the value is null
  public static String formattimestamp(java.util.Date value, String pattern, String nullString) { return Text.formattimestamp(value, pattern, nullString); }

  /**
   * Maps NaN and infinity to "", prints whole values without a fraction, and formats anything else
   * with up to eight decimals, e.g. 3.0 gives "3" and 2.5 gives "2.5".
   */
  public static String maskNumericNulls(double val) {
    if (Double.isNaN(val) || Double.isInfinite(val))
      return "";
    else {
      // _decimalFormat is one shared static instance and DecimalFormat keeps internal state, so
      // formatting holds its lock.
      synchronized (_decimalFormat) {
        // Math.round returns a long, so the equality test passes exactly for whole numbers within
        // long range, and their text has no ".0".
        return (val == Math.round(val)) ? "" + Math.round(val) : _decimalFormat.format(val);
      }
    }
  }
  
    // Stubs, all but pi
    public static boolean isrowmodified() {return false; }
    public static String  bitmap(String a) { return a; }
    public static String  describe(String a) { return a; }
    public static double logten(double a) {return 1; }
    public static String lookupdisplay(double d) {return ""; }
    public static String lookupdisplay(Object o) {return ""; }
    public static boolean isrownew() { return false; }
    public static boolean match(String src, String pattern) {return true; }
    public static double pi(double n) {return Math.PI*n;}
    public static double profileint(String s1, String s2, String s3, double d4) {return 0.0; }
    public static String profilestring(String s1, String s2, String s3, String s4) {return ""; }
    public static double random(double n) {return 1; }
    public static double rgb(double r, double g, double b) {return 0; }


  public static double abs(double val) {
    return Math.abs(val);
  }

  public static double asc(String s) {
    // Returns the first byte of s in the platform default charset, widened from a signed byte, so
    // bytes above 127 come out negative. An empty s throws ArrayIndexOutOfBoundsException.
    return (double) (s.getBytes()[0]);
  }

  public static double ceiling(double a) {
    return Math.ceil(a);
  }

  public static String f_char(double n) {
    // The cast keeps only the low eight bits, so 65 gives "A" and 321 also gives "A". The byte is
    // decoded with the platform default charset.
    byte[] bytes = {(byte)n};
    return new String(bytes);
  }

  public static double cos(double a) {
    return Math.cos(a);
  }

  public static double day(Date d) {
    return (double)(DateTime.dayOfMonth(d));
  }

  public static String dayname(Date d) {
    // The array begins with Sunday, so a DateTime.dayOfWeek result of 1 selects "Sunday" and 7
    // selects "Saturday".
    return _dayOfWeek[DateTime.dayOfWeek(d)-1];
  }

  public static double daynumber(Date d) {
    return (double)DateTime.dayOfWeek(d);
  }

  public static long daysafter(Timestamp start, Date end) {
    // Reduces the start timestamp to a date first, so only whole-date values reach
    // DateTime.daysAfter.
    return daysafter(date(start), end);
  }

  public static long daysafter(Date start, Date end) {
    return DateTime.daysAfter(start, end);
  }

  public static Date date(Timestamp ts) {
    // Copies the instant into a java.sql.Date, then lets DateTime.truncate remove the time of day.
    return DateTime.truncate(new Date(ts.getTime()));
  }

  public static Date date(Date dt) {
    return dt;
  }

  /**
   * Expects 'psTimestamp' to be either a just-date string, or a date
   * and time string; only the first token is used.
   */
  public static Date date(String psTimestamp) {
    StringTokenizer stok = null;
    String sDate;
    java.util.Date udt = null;
    Date dt = null;

    // Null and empty input both return null before any parsing is attempted.
    if (psTimestamp == null || psTimestamp.length() == 0)
      return null;

    stok = new StringTokenizer(psTimestamp);
    // StringTokenizer splits on whitespace, so a value like "date time" keeps only the date token.
    // Input made only of whitespace has no tokens and returns null.
    if (stok.countTokens() >= 1) {
      sDate = stok.nextToken();
      udt = parseUtilDate(sDate);
      // Reformatting to yyyy-MM-dd and parsing that with Date.valueOf gives a java.sql.Date with
      // no time-of-day part, whatever form parseUtilDate accepted.
      sDate = _dateFormat.format(udt);
      dt = java.sql.Date.valueOf(sDate);
    }

    return dt;
  }

  public static Timestamp datetime(Date d) {
    // Keeps every millisecond of d, including any time-of-day part a java.sql.Date may carry.
    return new Timestamp(d.getTime());
  } 

  public static Timestamp datetime(Date d, Time t) {
    return DateTime.timestamp(d, t);
  }

  public static double exp(double a) {
    return Math.exp(a);
  }

  public static String f_string(double d) {
    return Double.toString(d);
  }

  public static String f_string(int d) {
    return Integer.toString(d);
  }

  public static String f_string(Timestamp d) {
    if (d==null)
      return "null";
    else
      return d.toString();
  }

  public static String f_string(String d) {
    if (d==null)
      return "null";
    else
      return d;
  }

  public static String fill(String chars, int n) {
    StringBuffer sb = new StringBuffer();
    // Repeats chars whole, then appends a prefix for the remainder, e.g. ("ab", 5): count=2,
    // giving "abab" plus "a" = "ababa". An empty chars divides by zero and throws
    // ArithmeticException.
    int count = n/chars.length();
    for (int i=0; i<count; i++)
      sb.append(chars);
    sb.append(chars.substring(0, n%chars.length()));
    return sb.toString();
  }

  public static String fill(String chars, double n) {
    // intValue truncates toward zero, so 5.9 fills 5 characters.
    return fill(chars, new Double(n).intValue());
  }

  public static String getvisible(double v) {
    return (v==0 ? "none" : "");
  }

  public static String getcolor(double v) {
    // Pads the hex digits with six zeros, then keeps the last six characters, e.g. 255:
    // "000000ff".substring(2) = "0000ff", giving "#0000ff". A value of 0 returns "" rather than a
    // colour.
    return (v==0 ? "" : "#" + ("000000" + Integer.toHexString((int)v)).substring(Integer.toHexString((int)v).length()));
  }

  public static String getbold(double b) {
    // Weights above 400 are bold, so 400 itself is normal and 700 is bold.
    return (b>400 ? "bold" : "normal");
  }

  public static String getitalic(double i) {
    return (i==0 ? "" : "italic");
  }

  public static double hour(Time t) {
    return (double)DateTime.hours(t);
  }

  public static double ifexp(boolean a, double b, double c) {
    return (a ? b : c);
  }

  public static Object ifexp(boolean a, Object b, Object c) {
    return (a ? b : c);
  }

  public static boolean isdate(String sdate) {
    boolean b;
    try {
      // A parse that throws IllegalArgumentException and a parse that returns null both count as
      // not a date.
      b = parseDate(sdate) != null;
    } catch (IllegalArgumentException e) {
      b = false;
    }
    return b;
  }

  public static boolean isnull(Object val) {
     return val==null;
  }

  public static boolean isnull(double val) {
     // For doubles, NaN plays the role of a null value.
     return Double.isNaN(val);
  }

  public static boolean isnumber(String n) {
    boolean b;
    try {
      // Only a NumberFormatException is caught, so null input throws NullPointerException out of
      // this method.
      new Double(n);
      b = true;
    } catch (NumberFormatException e) {
      b = false;
    }
    return b;
  }

  public static boolean istime(String stime) {
    boolean b = true;
    try {
      // Time.valueOf accepts only hh:mm:ss. Any exception, including the one raised for null,
      // yields false.
      Time.valueOf(stime);
    } catch (Exception e) {
      b=false;
    }
    return b;
  }

  public static String left(String src, int n) {
    // n is capped at the string length, e.g. left("abc", 10) = "abc". A negative n throws
    // StringIndexOutOfBoundsException.
    return (src==null ? "" : src.substring(0,Math.min(n, src.length())));
  }

  public static String left(String src, double n) {
    return left(src, new Double(n).intValue());
  }

  public static String lefttrim(String val) {
    if (val == null)
      return "";

    int st = 0;
    int len = val.length();

    // Treats every char up to and including ' ', control characters among them, as whitespace, the
    // same rule String.trim uses.
    while ((st < len) && (val.charAt(st) <= ' ')) {
	    st++;
    }

    return (st > 0 ? val.substring(st) : val);
  }

  public static int len(String a) {
    return (a==null ? 0 : a.length());
  }

  public static double log(double a) {
    return Math.log(a);
  }

  public static double f_int(String a) {
    // Despite the name, it returns the full parsed double through f_long, with no truncation:
    // "12.7" gives 12.7.
    return f_long(a);
  }

  public static double f_int(double d) {
    // intValue truncates toward zero and saturates at the int limits, e.g. -2.9 becomes -2.0.
    return new Double(d).intValue();
  }

  public static double f_long(String a) {
    double d;
    // Null, empty and unparseable strings all become 0; any other text is parsed as a double,
    // fraction included.
    if (a==null || a.equals(""))
      return 0;
    try {
      d = new Double(a);
    } catch(NumberFormatException e) {
      d=0;
    }
    return d;
  }

  public static String lower(String val) {
    return val.toLowerCase();
  }

  public static String mid(String src, int start) {
    // start is 1-based, e.g. mid("hello", 2) = "ello". A start of 0 throws
    // StringIndexOutOfBoundsException.
    return (src==null ? "" : src.substring(start-1));
  }

  public static String mid(String src, double start) {
    return mid(src, new Double(start).intValue());
  }

  public static String mid(String src, int start, int len) {
    // Converts the 1-based start to 0-based and caps the end at the length, e.g. mid("hello", 2,
    // 3) = substring(1, 4) = "ell".
    return (src==null ? "" : src.substring(start-1, Math.min(start+len-1, src.length())));
  }

  public static String mid(String src, double start, double len) {
    return mid(src, new Double(start).intValue(), new Double(len).intValue());
  }

  public static double minute(java.sql.Time t) {
    return (double)t.getMinutes();
  }

  public static double mod(double x, double y) {
    return x%y;
  }

  public static double number(String a) {
    return f_long(a);
  }

  public static Time now() {
    // The Time holds the current instant in milliseconds, so its date part is not zeroed.
    return new Time(System.currentTimeMillis());
  }

  public static int pos(String src, String model) {
    // Converts indexOf to 1-based, so "not found" (-1) becomes 0 and a match at the start becomes
    // 1.
    return (src.indexOf(model)+1);
  }

  public static int pos(String src, String model, int start) {
    // start is 1-based, so start - 1 is the 0-based index that indexOf expects.
    return (src.indexOf(model, start-1)+1);
  }

  public static Date relativedate(Date d, int n) {
    return DateTime.relativeDate(d, n);
  }

  public static Date relativedate(Date d, double n) {
    return relativedate(d, (int)n);
  }

  public static Time relativetime(Time t, int n) {
    // n is in seconds. The product n*1000 is computed in int, and the offset is added to the
    // millisecond value.
    return new Time(t.getTime()+(n*1000));
  }

  public static Time relativetime(Time t, double n) {
    return relativetime(t, (int)n);
  }

  public static String replace(String string1, int start, int n, String string2) {
    // Replaces n characters starting at 1-based position start, e.g. replace("hello", 2, 3, "X") =
    // "hXo".
    StringBuffer sb = new StringBuffer(string1).replace(start -1, start + n - 1,  string2);
    return sb.toString();
  }

  public static String right(String src, int n) {
    // Negative lengths are clamped to 0, so an n larger than the string returns the whole string,
    // e.g. right("hello", 2) = "lo".
    return src.substring(Math.max(0, src.length()-n));
  }

  public static String righttrim(String val) {
    if (val == null)
      return "";

    int len = val.length();
    int st  = 0;

    // Shrinks len while the last remaining char is ' ' or lower, mirroring lefttrim from the other
    // end.
    while ((st < len) && (val.charAt(len-1) <= ' ')) {
	    len--;
    }

    return (len < val.length()) ? val.substring(0, len) : val;
  }

  public static double round(double d, int places) {
    // Scales, rounds half up, then scales back, e.g. round(2.345, 2): Math.round(234.5…) = 235,
    // then /100 = 2.35, subject to binary floating-point error. A negative places value rounds to
    // tens, hundreds and so on.
    return (places!=0 ? ( 1.0 * Math.round(d*Math.pow(10,places))) / Math.pow(10,places) : Math.round(d));
  }

  public static double second(java.sql.Time t) {
    return (double)t.getSeconds();
  }

  public static double secondsafter(Time start , Time end) {
    // Whole seconds only: the millisecond difference is divided with long division, which
    // truncates toward zero.
    return new Long((end.getTime() - start.getTime()) / 1000).doubleValue();
  }

  public static double sign(double a) {
    return a>0 ? 1 : a==0 ? 0 : -1;
  }

  public static double sin(double a) {
    return Math.sin(a);
  }

  public static String space(int n) {
    // A negative n throws NegativeArraySizeException.
    char[] chars = new char[n];
    Arrays.fill(chars,' ');
    return new String(chars);
  }

  public static double sqrt(double d) {
    return Math.sqrt(d);
  }

  //string overloads
  public static String s_string(double a) {
    return string(a);
  }

  public static String string(double a) {
    // Whole values within int range print as plain integers, e.g. 3.0 gives "3". Everything else,
    // including whole values beyond int range, uses the "#,###.00" pattern.
    if (a==(int)a) {
      return (new Integer((int)a)).toString();
    }

    return formatnumber(a, "#,###.00");
  }

  public static String s_string(double value, String formatPattern) {
    return string(value, formatPattern);
  }

  public static String string(double value, String formatPattern) {
    String regularFormat = "";
    String negativeFormat = null;
    String zeroFormat = null;
    String nullFormat = "";

    // Splits the pattern into up to four sections: positive, negative, zero and NaN.
    // StringTokenizer skips empty sections, so "#;;z" makes "z" the negative section, not the zero
    // one.
    StringTokenizer st = new StringTokenizer(formatPattern, ";");

    for(int i=0;st.hasMoreTokens();i++){
      if (i==0) {
        regularFormat = st.nextToken();
      }

      if (i==1){
        negativeFormat = st.nextToken();
        // The negative section is joined back to the positive one as a single "positive;negative"
        // pattern, so one formatnumber call can handle both signs.
        regularFormat = regularFormat+";"+negativeFormat;
      }

      if (i==2) {
        zeroFormat = st.nextToken();
      }

      if (i==3) {
        nullFormat = st.nextToken();
      }

      if (i>3) {
        st.nextToken();
      }

    }

    // NaN returns the fourth section as literal text, without formatting. A zero value uses the
    // third section only when one was given; otherwise it uses the combined pattern.
    if (new Double(value).isNaN()) {
      return nullFormat;
    }else if (value==0.0 && zeroFormat!=null) {
      formatPattern = zeroFormat;
    }else{
      formatPattern = regularFormat;
    }

    return formatnumber(value, formatPattern);
  }

  public static String s_string(Time a, String f) {
    return string(a,f);
  }

  public static String string(Time a, String f) {
    // The pattern f is ignored; the time is always formatted by formattime.
    return formattime(a);
  }

  public static String s_string(Date a, String f) {
    return string(a,f);
  }

  public static String string(Date a, String f) {
    // A null date gives "" through the three-argument formattimestamp.
    return formattimestamp(a, f, "");
  }

  public static String s_string(java.util.Date a, String f) {
    return string(a,f);
  }

  public static String string(java.util.Date a, String f) {
    return formattimestamp(a, f, "");
  }

  public static String s_string(Timestamp a, String f) {
    return string(a,f);
  }

  public static String string(Timestamp a, String f) {
    return formattimestamp(a,f);
  }

  public static String s_string(String a) {
    return string(a);
  }

  public static String string(String a) {
    // Only '<' is escaped, to "&lt;"; all other characters pass through unchanged.
    if (a==null) 
      return "";
    else if (a.indexOf("<") >= 0)
      return StringFunctions.replaceAll(new StringBuffer(a),"<","&lt;").toString();
    else
      return a;
  }

  public static String s_string(java.util.Date a) {
    return string(a);
  }

  public static String string(java.util.Date a) {
    // Uses a fixed month-first pattern with a literal 'T' between date and time.
    return (a==null ? "" : formattimestamp(a, "MM/dd/yyyy'T'HH:mm:ss", ""));	
  }

  public static String s_string(Time a) {
    return string(a);
  }

  public static String string(Time a) {
    return (a==null ? "" : formattime(a));
  }

  public static String s_string(Date a) {
    return string(a);
  }

  public static String string(Date a) {
    return (a==null ? "" : formatdate(a));
  }

  public static String s_string(Timestamp a) {
    return string(a);
  }

  public static String string(Timestamp a) {
    // Unlike the other single-argument string overloads, this one passes null on to
    // formattimestamp without checking it first.
    return formattimestamp(a, "MM/dd/yyyy HH:mm:ss");
  }

  public static double tan(double a) {
    return Math.tan(a);
  }

  /**
   * Exact powers from 10^0 to 10^16, looked up by index so the common cases avoid Math.pow.
   */
  private static double[] powsOf10 = new double[] {
    1, 10, 100, 1000, 10000, 100000, 1000000,
    10000000, 100000000, 1000000000, 10000000000.,
    100000000000., 1000000000000.,
    10000000000000., 100000000000000.,
    1000000000000000., 10000000000000000.
  };

  private static double[] negpowsOf10 = new double[] {
    1, 0.1, 0.01, 0.001, 0.0001, 0.00001, 0.000001,
    0.0000001, 0.00000001, 0.000000001, 0.0000000001,
    0.00000000001, 0.000000000001,
    0.0000000000001, 0.00000000000001,
    0.000000000000001, 0.0000000000000001
  };

  /**
   * Uses a table for exponents -16..16 and falls back to Math.pow outside that range, e.g.
   * powOf10(3) = 1000 and powOf10(-2) = 0.01.
   */
  public static double powOf10 (int deg) {
    if (deg>=0) {
      return  deg < powsOf10.length ? powsOf10[deg] : Math.pow(10, deg);
    } else {
      return -deg < negpowsOf10.length ? negpowsOf10[-deg] : Math.pow(10, deg);
    }
  }

  public static double truncate (double d, int prec) {
    // Works on the absolute value and restores the sign afterwards, so truncation goes toward
    // zero: truncate(-2.789, 2) has d=2.789, floor(278.9)=278, 278*0.01 = 2.78, result -2.78.
    boolean neg = (d < 0);
    if (neg)
      d = -d;

    double mul = powOf10(prec);
    double div = powOf10(-prec);

    // Multiplies by the reciprocal power instead of dividing by mul; the result can differ from a
    // true division in the last binary digit.
    double res = Math.floor(d*mul)*div;
    return neg ? -res : res;
  }

  public static java.sql.Time time(String stime) {
    java.sql.Time tm;
    try {
      tm = Time.valueOf(stime);
    } catch (Exception e) {
      // Any unparseable or null input falls back to midnight instead of throwing.
      tm = java.sql.Time.valueOf("00:00:00");
    }
    return tm;
  }

  public static String trim(String val) {
    if(val==null) 
      return "";
    return val.trim();
  }

  public static Date today() {
    // Keeps the current time of day in the millisecond value; it is not truncated to midnight.
    return new Date(System.currentTimeMillis());
  }

  public static String upper(String val) {
    return val.toUpperCase();
  }

  public static double year(Date d) {
    return DateTime.year(d);
  }

  public static String wordcap(String src) {
    boolean wordBreak = true;

    // Works on default-charset bytes and changes only ASCII letters. A letter at the start or
    // right after a space is upper-cased and every other letter is lower-cased, e.g. "hELLO wORLD"
    // gives "Hello World".
    byte[] bytes = src.getBytes();
    for (int ii=0; ii<bytes.length; ii++) {
      if (wordBreak) {
        if (bytes[ii]>='a' && bytes[ii]<='z')
          bytes[ii] -= 32;
      } else {
        if (bytes[ii]>='A' && bytes[ii]<='Z')
          bytes[ii] += 32;
      }
      // Only the space byte (32) starts a new word, so tabs and punctuation do not.
      wordBreak = (bytes[ii]==32);
    }
    return new String(bytes);
  }

  public static double defaultvalue(double d) { return 0; }
  public static double rowheight() { return 1.0; }


  public static int defaultvalue(int i) { return 0; }

  public static Object defaultvalue(Object o) { return null; }
  public static String defaultvalue(String o) { return ""; }

  public static double crosstabsum(int o) { return 0; }

  public static boolean isge(double a, double b) {return isGE(a,b);}
  public static boolean isGE(double a, double b) {
    return a >= b;
  }

  public static boolean isge(Date a, Date b) {return isGE(a,b);}
  public static boolean isGE(Date a, Date b) {
    // A null on either side makes every ordering test return false, including the case where both
    // are null.
    return a==null || b==null ? false : a.compareTo(b)>=0;
  }

  public static boolean isge(Time a, Time b) {return isGE(a,b);}
  public static boolean isGE(Time a, Time b) {
    return a==null || b==null ? false : a.compareTo(b)>=0;
  }

  public static boolean isge(Timestamp a, Timestamp b) {return isGE(a,b);}
  public static boolean isGE(Timestamp a, Timestamp b) {
    return a==null || b==null ? false : a.compareTo(b)>=0;
  }

  public static boolean isge(String a, String b) {return isGE(a,b);}
  public static boolean isGE(String a, String b) {
    return a==null || b==null ? false : a.compareTo(b)>=0;
  }

  public static boolean isgt(double a, double b) {return isGT(a,b);}
  public static boolean isGT(double a, double b) {
    return a > b;
  }

  public static boolean isgt(Date a, Date b) {return isGT(a,b);}
  public static boolean isGT(Date a, Date b) {
    return a==null || b==null ? false : a.compareTo(b)>0;
  }

  public static boolean isgt(Time a, Time b) {return isGT(a,b);}
  public static boolean isGT(Time a, Time b) {
    return a==null || b==null ? false : a.compareTo(b)>0;
  }

  public static boolean isgt(Timestamp a, Timestamp b) {return isGT(a,b);}
  public static boolean isGT(Timestamp a, Timestamp b) {
    return a==null || b==null ? false : a.compareTo(b)>0;
  }

  public static boolean isgt(String a, String b) {return isGT(a,b);}
  public static boolean isGT(String a, String b) {
    return a==null || b==null ? false : a.compareTo(b)>0;
  }

  public static boolean iseq(double a, double b) {return isEQ(a,b);}
  public static boolean isEQ(double a, double b) {
    // Uses primitive ==, so NaN is never equal to anything, itself included.
    return a == b;
  }

  public static boolean iseq(Object a, Object b) {return isEQ(a,b);}
  public static boolean isEQ(Object a, Object b) {
    // Null on either side gives false, and isNE below also gives false, so neither test holds when
    // a null is involved.
    return a==null || b==null ? false : a.equals(b);
  }

  public static boolean isle(double a, double b) {return isLE(a,b);}
  public static boolean isLE(double a, double b) {
    return a <= b;
  }

  public static boolean isle(Date a, Date b) {return isLE(a,b);}
  public static boolean isLE(Date a, Date b) {
    return a==null || b==null ? false : a.compareTo(b)<=0;
  }

  public static boolean isle(Time a, Time b) {return isLE(a,b);}
  public static boolean isLE(Time a, Time b) {
    return a==null || b==null ? false : a.compareTo(b)<=0;
  }

  public static boolean isle(Timestamp a, Timestamp b) {return isLE(a,b);}
  public static boolean isLE(Timestamp a, Timestamp b) {
    return a==null || b==null ? false : a.compareTo(b)<=0;
  }

  public static boolean isle(String a, String b) {return isLE(a,b);}
  public static boolean isLE(String a, String b) {
    return a==null || b==null ? false : a.compareTo(b)<=0;
  }

  public static boolean islt(double a, double b) {return isLT(a,b);}
  public static boolean isLT(double a, double b) {
    return a < b;
  }

  public static boolean islt(Date a, Date b) {return isLT(a,b);}
  public static boolean isLT(Date a, Date b) {
    return a==null || b==null ? false : a.compareTo(b)<0;
  }

  public static boolean islt(Time a, Time b) {return isLT(a,b);}
  public static boolean isLT(Time a, Time b) {
    return a==null || b==null ? false : a.compareTo(b)<0;
  }

  public static boolean islt(Timestamp a, Timestamp b) {return isLT(a,b);}
  public static boolean isLT(Timestamp a, Timestamp b) {
    return a==null || b==null ? false : a.compareTo(b)<0;
  }

  public static boolean islt(String a, String b) {return isLT(a,b);}
  public static boolean isLT(String a, String b) {
    return a==null || b==null ? false : a.compareTo(b)<0;
  }

  public static boolean isne(double a, double b) {return isNE(a,b);}
  public static boolean isNE(double a, double b) {
    return a != b;
  }

  public static boolean isne(Object a, Object b) {return isNE(a,b);}
  public static boolean isNE(Object a, Object b) {
    // Mirrors isEQ: false whenever either side is null, so iseq and isne are not complements when
    // a null is involved.
    return a==null || b==null ? false : !a.equals(b);
  }

  public static final String escape(String s) {
    // Null is returned as null. Each listed character becomes '%' followed by its upper-case hex
    // code, so '%' itself is escaped and an escaped sequence can be told apart from literal text.
    if (s==null) return s;
    StringBuffer sb = new StringBuffer();
    for (int i=0; i<s.length(); i++) {
      char ch = s.charAt(i);
      switch (ch) {
        case '%':
        case '\'':
        case '\"':
        case '<':
        case '&':
          sb.append('%');
          // Every escaped character is below 0x80 and above 0x0F, so exactly two hex digits are
          // written, e.g. '<' gives "%3C" and '\'' gives "%27".
          sb.append(Integer.toHexString(ch).toUpperCase());
          break;
        default:
          sb.append(ch);
      }
    }
    return sb.toString();
  }
}
