/*
 * Declares a class in package dao with one package-private check, positive, over a grid of cells
 * and a row.
 */
package dao;

public class Matrix {
	boolean positive(int[][] cells, int[] row) {
		return cells[row[0]]> 0;
	}
}
