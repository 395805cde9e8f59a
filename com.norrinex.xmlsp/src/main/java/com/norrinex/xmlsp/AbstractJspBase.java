/*
 * Abstract subclass of Jasper's HttpJspBase that adds no behaviour.
 */
package com.norrinex.xmlsp;

import org.apache.jasper.runtime.HttpJspBase;

public abstract class AbstractJspBase extends HttpJspBase {
}
