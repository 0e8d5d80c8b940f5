/*
 * Server result with a count and two money amounts; getMoney returns the total field.
 */
package making.mf.com.build.data.struct;

public class GiftResult extends BaseResult {

    private int count;
    private float total, today;

    public GiftResult() {
        // The count starts at 3 rather than 0 when an instance is built with this constructor.
        count = 3;
    }

    public int getCount() {
        return count;
    }

    public float getMoney() {
        return total;
    }

    public float getToday() {
        return today;
    }
}
