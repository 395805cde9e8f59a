/*
 * Gives the gateway tests named methods to call. hire returns a ChangeSupport bean, point returns
 * a plain bean with an alias, and entry returns an unmapped Map.Entry. The describe overloads
 * differ only by parameter type, fail throws, and greet reads and writes HTTP headers through
 * FlexContext.
 */
package org.openamf;

import java.util.AbstractMap;
import java.util.List;
import java.util.Map;

import com.lorrarix.remoting.ChangeSupport;

import flex.messaging.FlexContext;

/** Services of the tests, configured in src/test/webapp/WEB-INF. */
public class TestService {

	public static class Person extends ChangeSupport {
		public String getName() {
			return (String) get("name");
		}
		public void setName(String name) {
			set("name", name);
		}
		public Integer getAge() {
			// setAge boxes the int to Integer, so the cast holds for values stored this way.
			return (Integer) get("age");
		}
		public void setAge(Integer age) {
			set("age", age);
		}
	}

	/** Mapped to geo.Point. */
	public static class Point {
		private int x, y;
		public int getX() {
			return x;
		}
		public void setX(int x) {
			this.x = x;
		}
		public int getY() {
			return y;
		}
		public void setY(int y) {
			this.y = y;
		}
	}

	public Person hire(String name, int age) {
		Person p = new Person();
		p.setName(name);
		p.setAge(age);
		return p;
	}

	public Point point(int x, int y) {
		Point p = new Point();
		p.setX(x);
		p.setY(y);
		return p;
	}

	/** A bean without mapping. */
	public Map.Entry<String, Integer> entry(String key, int value) {
		return new AbstractMap.SimpleEntry<String, Integer>(key, value);
	}

	/**
	 * The gateway must choose among these three overloads by the converted argument: a Point, a
	 * number (as long) or a List.
	 */
	public String describe(Point p) {
		return "point " + p.getX() + "," + p.getY();
	}

	public String describe(long n) {
		return "long " + n;
	}

	public String describe(List<?> items) {
		return "list " + items;
	}

	public String fail(String message) {
		// The message becomes the status description, and the exception class becomes its type.
		throw new IllegalStateException(message);
	}

	public String greet() {
		// FlexContext supplies the HTTP response and request of the call being served.
		FlexContext.getHttpResponse().setHeader("X-Greeted", "yes");
		return "Hello " + FlexContext.getHttpRequest().getHeader("X-Caller");
	}
}
