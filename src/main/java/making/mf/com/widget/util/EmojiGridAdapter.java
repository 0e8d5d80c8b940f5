/*
 * Shows one emoji page as square text cells of itemWidth px, followed by one extra cell, the
 * delete key. Positions below the list size map to emoji, while the last position has a null item
 * and shows the erase glyph. Callers must therefore check the position before asking for an emoji
 * name.
 */
package making.mf.com.widget.util;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * One emoji page: a square cell per emoji, and after them one more cell, the delete key.
 */
public class EmojiGridAdapter extends BaseAdapter {
    private final Context context;
    private final List<String> emojiNames;
    private final int itemWidth;

    public EmojiGridAdapter(Context context, List<String> emojiNames, int itemWidth) {
        this.context = context;
        this.emojiNames = emojiNames;
        this.itemWidth = itemWidth;
    }

    @Override
    public int getCount() {
        // One more than the list for the delete key; an empty list still yields that single cell.
        return emojiNames.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        return position < emojiNames.size() ? emojiNames.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Valid only below emojiNames.size(); the delete position is past the end of the list.
     */
    public String getEmojiName(int position) {
        return emojiNames.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView cell = (TextView) convertView;
        if (cell == null) {
            cell = new TextView(context);
            // Set only on fresh cells, so recycled ones keep their size and only change text; for
            // example, itemWidth 100 gives a 60 px glyph.
            cell.setLayoutParams(new AbsListView.LayoutParams(itemWidth, itemWidth));
            cell.setGravity(Gravity.CENTER);
            cell.setTextSize(TypedValue.COMPLEX_UNIT_PX, itemWidth * 0.6f);
        }
        // the last cell is the delete key
        cell.setText(position < emojiNames.size() ? emojiNames.get(position) : "\u232B");
        return cell;
    }
}
