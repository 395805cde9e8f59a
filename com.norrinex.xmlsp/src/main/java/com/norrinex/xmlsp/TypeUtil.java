/*
 * Static helpers that convert values between primitives, wrappers, strings and the JDBC date and
 * time types. Each target type has overloads for primitives, Number, String and Object, and the
 * Object overload picks a typed overload by the value's runtime type. A null input becomes 0 for
 * long and int, NaN for double, and null for strings and date types. Date-like values are turned
 * into text through three shared formatters built once in the static block. Doubles become whole
 * numbers by rounding, not truncation.
 */
package com.norrinex.xmlsp;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

public class TypeUtil
{
    /**
     * The formatters are assigned once during class initialisation and shared by every getString
     * call.
     */
    public static final SafeDateFormat FORMAT_TIME;
    public static final SafeDateFormat FORMAT_DATETIME;
    public static final SafeDateFormat FORMAT_DATE;
    
    static
    {
        // The time pattern uses a 24-hour clock, the datetime pattern puts a literal T between
        // date and time, and neither pattern shows fractions of a second.
        FORMAT_TIME = new SafeDateFormat("HH:mm:ss"); 
        FORMAT_DATETIME = new SafeDateFormat("yyyy-MM-dd'T'HH:mm:ss"); 
        FORMAT_DATE = new SafeDateFormat("yyyy-MM-dd"); 
    }        
    
    /**
     * These overloads box primitives, and the Object overload returns its argument unchanged, so a
     * caller can pass any value and get an Object back.
     */
    public static Object getObject(int   value) { return new Integer(value); }
    public static Object getObject(long  value) { return new Long(value); }
    public static Object getObject(boolean value) { return new Boolean(value); }
    public static Object getObject(double value) { return new Double(value); }
    public static Object getObject(Object value) { return value; }
    
    public static String getString(int value) { return Integer.toString(value); }
    public static String getString(long value) { return Long.toString(value); }
    public static String getString(double value) { return Double.toString(value); }
    
    /**
     * The three java.sql types all extend java.util.Date, so they must be tested before the
     * generic Date branch; otherwise every one of them would be formatted with the datetime
     * pattern. Any other non-null value uses toString, and null returns null.
     */
    public static String getString(Object value) 
    { 
        if (value instanceof java.sql.Date)
            return getString((java.sql.Date) value);
        else if (value instanceof java.sql.Time)
            return getString((java.sql.Time) value);
        else if (value instanceof java.sql.Timestamp)
            return getString((java.sql.Timestamp) value);
        else if (value instanceof java.util.Date)
            return getString((java.util.Date) value);
        else
            return value != null ? value.toString() : null; 
    }
    
    public static String getString(java.sql.Date value)
    {
        return value != null ? FORMAT_DATE.format(value) : null;
    }
    
    public static String getString(java.sql.Time value)
    {
        return value != null ? FORMAT_TIME.format(value) : null;
    }    
    
    /**
     * A Timestamp keeps only whole seconds here because FORMAT_DATETIME has no fraction field.
     */
    public static String getString(java.sql.Timestamp value)
    {
        return value != null ? FORMAT_DATETIME.format(value) : null;
    }  
    
    public static String getString(java.util.Date value)
    {
        return value != null ? FORMAT_DATETIME.format(value) : null;
    }
    
    //////////////
    
    public static long getLong(int     value) { return value; }
    public static long getLong(long    value) { return value; }
    /**
     * true maps to 1 and false maps to 0.
     */
    public static long getLong(boolean value) { return value ? 1 : 0; }
    /**
     * Math.round rounds half up, so 2.5 becomes 3 and -2.5 becomes -2.
     */
    public static long getLong(double  value) { return Math.round(value); } // rounding!
    
    /**
     * A null Number gives 0. longValue on a Double truncates, so Double 2.7 gives 2 here, while
     * getLong(2.7) on the primitive rounds it to 3.
     */
    public static long getLong(Number value)  
    { 
        if (value == null) return 0;
        else return value.longValue(); 
    }
    
    /**
     * parseLong accepts only an integer string, so text such as "1.5" or text with surrounding
     * spaces throws NumberFormatException.
     */
    public static long getLong(String value)
    {
        if (value == null) return 0;
        else               return Long.parseLong(value);
    }
    
    /**
     * Only Number and String are accepted. A Boolean object throws ClassCastException even though
     * a primitive boolean overload exists.
     */
    public static long getLong(Object value) 
    {
        if (value == null)
            return 0;
        else
        if (value instanceof Number)
            return getLong((Number) value);
        else
        if (value instanceof String)
            return getLong((String) value);
        else
            throw new ClassCastException("Cannot cast to long value of " + value.getClass());
    }
    
    ///////////////
    
    public static int getInt(int     value) { return value; }
    /**
     * The cast keeps the low 32 bits, so a value out of int range wraps: 2147483648L becomes
     * -2147483648.
     */
    public static int getInt(long    value) { return (int) value; }
    public static int getInt(boolean value) { return value ? 1 : 0; }
    /**
     * The value is rounded to a long before the cast, so results beyond the int range wrap in the
     * same way.
     */
    public static int getInt(double  value) { return (int) Math.round(value); }  // rounding!
    
    /**
     * A null Number gives 0, and intValue truncates a Double's fraction instead of rounding it.
     */
    public static int getInt(Number value)  
    { 
        if (value == null) return 0;
        else return value.intValue(); 
    }
    
    /**
     * parseInt throws NumberFormatException on non-integer text or on values out of int range.
     */
    public static int getInt(String value)
    {
        if (value == null) return 0;
        else               return Integer.parseInt(value);
    }
    
    /**
     * The dispatch and the ClassCastException for other types mirror getLong(Object).
     */
    public static int getInt(Object value)
    {
        if (value == null)
            return 0;
        else
        if (value instanceof Number)
            return getInt((Number) value);
        else
        if (value instanceof String)
            return getInt((String) value);
        else
            throw new ClassCastException("Cannot cast to int value of " + value.getClass());
    }

    //////////////
    
    public static double getDouble(int     value) { return value; }
    public static double getDouble(long    value) { return value; }
    public static double getDouble(double  value) { return value; }
    /**
     * true maps to 1.0 and false maps to 0.
     */
    public static double getDouble(boolean value) { return value ? 1.0 : 0; }
    
    public static double getDouble(Number value)  
    { 
        // Null maps to NaN instead of 0, so isNull(double) later reports the value as null.
        if (value == null) return Double.NaN;
        else return value.doubleValue(); 
    }
    
    public static double getDouble(String value)
    {
        if (value == null) return Double.NaN;
        else               return Double.parseDouble(value);
    }
    
    /**
     * Null gives NaN, Number and String are converted, and any other type throws
     * ClassCastException.
     */
    public static double getDouble(Object value)
    {
        if (value == null)
            return Double.NaN;
        else
        if (value instanceof Number)
            return getDouble((Number) value);
        else
        if (value instanceof String)
            return getDouble((String) value);
        else
            throw new ClassCastException("Cannot cast to double value of " + value.getClass());
    }

    //////////////
    
    public static java.sql.Date getDate(Object value)
    {
        // A java.sql.Date is returned as is. Any other java.util.Date, including Time and
        // Timestamp, is rebuilt from its epoch milliseconds. A Number is read as epoch
        // milliseconds through longValue, which drops any fraction.
        if (value == null) 
            return null; // NULL date
        else
        if (value instanceof java.sql.Date)
            return (java.sql.Date) value;
        else
        if (value instanceof java.util.Date)
            return getDate(((java.util.Date) value).getTime());
        else
        if (value instanceof Number)
            return getDate(((Number) value).longValue());
        else
            throw new ClassCastException("Cannot cast to Date value of " + value.getClass());
    }
    
    public static java.sql.Date getDate(long   value) { return new java.sql.Date(value); }
    /**
     * The double milliseconds are rounded with getLong before the Date is built.
     */
    public static java.sql.Date getDate(double value) { return new java.sql.Date(getLong(value)); }
        
    //////////////
    
    public static java.sql.Time getTime(Object value)
    {
        // Mirrors getDate: an existing Time passes through, and other dates or numbers are rebuilt
        // from epoch milliseconds.
        if (value == null) 
            return null; // NULL time
        else
        if (value instanceof java.sql.Time)
            return (java.sql.Time) value;
        else
        if (value instanceof java.util.Date)
            return getTime(((java.util.Date) value).getTime());
        else
        if (value instanceof Number)
            return getTime(((Number) value).longValue());
        else
            throw new ClassCastException("Cannot cast to Time value of " + value.getClass());
    }
    
    public static java.sql.Time getTime(long   value) { return new java.sql.Time(value); }
    public static java.sql.Time getTime(double value) { return new java.sql.Time(getLong(value)); }
        
    //////////////
    
    public static java.sql.Timestamp getTimestamp(Object value)
    {
        // An existing Timestamp passes through with its nanoseconds. Other dates are rebuilt from
        // getTime, so they carry only millisecond precision.
        if (value == null) 
            return null; // NULL timestamp
        else
        if (value instanceof java.sql.Timestamp)
            return (java.sql.Timestamp) value;
        else
        if (value instanceof java.util.Date)
            return getTimestamp(((java.util.Date) value).getTime());
        else
        if (value instanceof Number)
            return getTimestamp(((Number) value).longValue());
        else
            throw new ClassCastException("Cannot cast to Timestamp value of " + value.getClass());
    }
    
    public static java.sql.Timestamp getTimestamp(long   value) { return new java.sql.Timestamp(value); }
    public static java.sql.Timestamp getTimestamp(double value) { return new java.sql.Timestamp(getLong(value)); }
        
    //////////////
    
    public static boolean isNull(int    value)  { return false; } // dummy
    /**
     * int and long have no null representation, so both report false. A double counts as null when
     * it is NaN or infinite, which matches the NaN that getDouble returns for null input.
     */
    public static boolean isNull(long   value)  { return false; } // dummy
    public static boolean isNull(double value)  { return Double.isNaN(value) || Double.isInfinite(value); }
    public static boolean isNull(Object value)  { return value == null; }
    
    //////////////
    
    public static int    trim(int    value) { return value; }
    /**
     * Only the String overload changes its input, and a null string stays null. The other
     * overloads return the value unchanged so trim can be applied to any value type.
     */
    public static double trim(double value) { return value; }
    public static Object trim(Object value) { return value; }
    public static String trim(String value) { return value != null ? value.trim() : null; }
}
