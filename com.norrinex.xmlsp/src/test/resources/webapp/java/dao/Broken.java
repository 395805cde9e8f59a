/*
 * Declares a class in package dao with one package-private int field named value.
 */
package dao;

public class Broken {
	int value = "not a number";
}
