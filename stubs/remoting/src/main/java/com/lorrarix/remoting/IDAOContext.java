/* Stand-in for the Clear toolkit's remoting base (renamed com.lorrarix.remoting): the context a batch hands to each of its calls. Written for MyFlex from its callers; not the original code. */
package com.lorrarix.remoting;

public interface IDAOContext {
}
