public class LabeledCount {
	public String label;
	public int count;
}
