/**
 * A named integer value: its label and the number it holds.
 */
public class GameVar {
	public String label;
	public int value;
}
