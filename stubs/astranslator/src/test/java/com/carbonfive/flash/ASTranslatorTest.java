/* Tests for the Carbon Five ASTranslator stand-in: bean round trip with conversions, and cycles. */
package com.carbonfive.flash;

import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.pridadex.ASObject;

public class ASTranslatorTest {

	public static class Line {
		private String name;
		private short count;
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public short getCount() { return count; }
		public void setCount(short count) { this.count = count; }
	}

	public static class Order {
		private long id;
		private int quantity;
		private BigDecimal total;
		private List<Line> lines;
		private Order partner;
		public long getId() { return id; }
		public void setId(long id) { this.id = id; }
		public int getQuantity() { return quantity; }
		public void setQuantity(int quantity) { this.quantity = quantity; }
		public BigDecimal getTotal() { return total; }
		public void setTotal(BigDecimal total) { this.total = total; }
		public List<Line> getLines() { return lines; }
		public void setLines(List<Line> lines) { this.lines = lines; }
		public Order getPartner() { return partner; }
		public void setPartner(Order partner) { this.partner = partner; }
	}

	private final ASTranslator translator = ASTranslatorFactory.getInstance().getASTranslator();

	@Test
	public void beanGoesToTypedASObjectAndBack() {
		Line line = new Line();
		line.setName("pen");
		line.setCount((short) 2);
		Order order = new Order();
		order.setId(5);
		order.setLines(Arrays.asList(line));

		ASObject as = (ASObject) translator.toActionScript(order);
		assertEquals(Order.class.getName(), as.getType());
		assertEquals(5, as.size());
		assertFalse(as.containsKey("class"));
		ASObject asLine = (ASObject) ((List<?>) as.get("lines")).get(0);
		assertEquals(Line.class.getName(), asLine.getType());
		assertEquals("pen", asLine.get("name"));

		// numbers come back from AMF as doubles or, from forms, as strings
		as.put("id", 5.0);
		as.put("quantity", "3");
		as.put("total", 12.5);
		asLine.put("count", 4.0);
		Order back = (Order) translator.fromActionScript(as, Object.class);
		assertEquals(5L, back.getId());
		assertEquals(3, back.getQuantity());
		assertEquals(new BigDecimal("12.5"), back.getTotal());
		assertNull(back.getPartner());
		assertEquals("pen", back.getLines().get(0).getName());
		assertEquals(4, back.getLines().get(0).getCount());

		assertArrayEquals(new int[] { 1, 2 }, (int[]) translator.fromActionScript(Arrays.asList(1.0, 2.0), int[].class));
		assertEquals(Set.of("a"), translator.fromActionScript(new Object[] { "a" }, Set.class));
		assertEquals(0, translator.fromActionScript(null, int.class));
		assertEquals('x', translator.fromActionScript("x", char.class));
		ASObject unknown = new ASObject("no.such.Type");
		assertSame(unknown, translator.fromActionScript(unknown, null));
		try {
			translator.fromActionScript("abc", Integer.class);
			fail("no IllegalArgumentException");
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("java.lang.String") && e.getMessage().contains("java.lang.Integer"));
		}
	}

	@Test(timeout = 5000)
	public void cycleIsTranslatedOnce() {
		Order order = new Order();
		order.setPartner(order);
		ASObject as = (ASObject) translator.toActionScript(order);
		assertSame(as, as.get("partner"));
		Order back = (Order) translator.fromActionScript(as, Order.class);
		assertSame(back, back.getPartner());
	}
}
