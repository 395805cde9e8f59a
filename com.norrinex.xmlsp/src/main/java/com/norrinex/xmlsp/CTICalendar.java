/*
 * GregorianCalendar built from SQL dates and times, whose combined date-plus-time constructor
 * takes its instant from DateTime.getTimeMillis.
 */
package com.norrinex.xmlsp;

import java.sql.Date;
import java.sql.Time;
import java.util.GregorianCalendar;

import org.apache.log4j.Logger;

public class CTICalendar extends GregorianCalendar {
	Logger logger = Logger.getLogger(CTICalendar.class);
public CTICalendar(){
	super();
}
public CTICalendar(Time t){
	super();
	setTime(t);
}
public CTICalendar(Date d){
	super();
	setTime(d);
}
public CTICalendar(int year, int month, int date){
	super(year, month, date);
}
private long getDeprecatedSQLOffset(){
	    
		return DateTime.date(70,1,1).getTime();
		
}

/**
 * Adds the value DateTime.date(70,1,1).getTime() returns, computed on every call; getSqlMillis
 * gives the unadjusted epoch milliseconds.
 */
public long getMillis(){
	    return getTimeInMillis()+getDeprecatedSQLOffset();
}
public long getSqlMillis(){
    return getTimeInMillis();
}
	
	    /**
	     * Both overloads ignore this calendar's own time and only forward to
	     * DateTime.getTimeMillis.
	     */
	    public long getLocalSqlMillis(java.sql.Date d, java.sql.Time t){
	        return DateTime.getTimeMillis(d,t);
	    }
	    public long getLocalSqlMillis(java.sql.Date d){
	    	return DateTime.getTimeMillis(d);
	    }
public CTICalendar(java.sql.Date d, java.sql.Time t){
	super();
	setTimeInMillis(DateTime.getTimeMillis(d,t));
}

}
