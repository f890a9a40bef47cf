/*
 * Pairs a name with an integer weight so GameExtend's quickSort can order names.
 */
package game;

public class SortItem {
	public String name;
	public int weight;

	public SortItem(String name, int weight) {
		this.name = name;
		this.weight = weight;
	}
}
