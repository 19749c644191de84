/**
 * Holds up to a fixed number of objects in an array. Each entry is tagged with the order in which
 * it was added, so callers can fetch items by that ordinal instead of by array position. Both
 * arrays are sized once in the constructor, and clearSlots empties them. add fills the first empty
 * position, and getBySlot looks an item up by its tag.
 */
public class FixedVector {
    private int capacity;
    public int size;
    public Object[] items;
    public int[] slotIndex;

    public FixedVector(int capacity) {
        this.capacity = capacity;
        this.items = new Object[this.capacity];
        this.slotIndex = new int[this.capacity];
        this.clearSlots();
    }

    public int getSize() {
        return this.size;
    }

    public void reset() {
        this.clearSlots();
    }

    /**
     * Resets every position: items become null and tags become -1, which marks a position as free
     * and untagged.
     */
    public void clearSlots() {
        int i;
        this.size = 0;
        for (i = 0; i < this.capacity; ++i) {
            this.items[i] = null;
            this.slotIndex[i] = -1;
        }
    }

    public void add(Object object) {
        int i;
        // When the vector is full, nothing is stored and only the size and capacity are printed.
        if (this.size < this.capacity) {
            for (i = 0; i < this.capacity; ++i) {
                if (this.items[i] != null) continue;
                // The tag is the count of items before this one, so the first add gets tag 0, the
                // second gets tag 1, and so on.
                this.slotIndex[i] = this.size++;
                this.items[i] = object;
                System.out.println(new StringBuffer().append("vector size=").append(this.size).toString());
                return;
            }
            return;
        }
        System.out.println(new StringBuffer().append("size=").append(this.size).toString());
        System.out.println(new StringBuffer().append("vector is full!the value is ").append(this.capacity).toString());
    }

    /**
     * Linear scan of the tags, returning null when none matches; a query for -1 hits the first
     * free position, whose item is also null.
     */
    public Object getBySlot(int slot) {
        int i = 0;
        while (i < this.capacity) {
            if (slot == this.slotIndex[i]) {
                return this.items[i];
            }
            ++i;
        }
        return null;
    }
}
