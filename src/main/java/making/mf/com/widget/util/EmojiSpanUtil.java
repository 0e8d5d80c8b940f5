package making.mf.com.widget.util;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;

public class EmojiSpanUtil {
    /**
     * Returns the text with every emoji of EmojiData drawn at 1.2 times textSizePx, so the small
     * emoji glyphs stand level with the text around them.
     */
    public static CharSequence addEmojiSpans(Context context, int textSizePx, String text) {
        SpannableString spannable = new SpannableString(text);
        for (String emoji : EmojiData.emojiMap.keySet()) {
            int index = text.indexOf(emoji);
            while (index >= 0) {
                spannable.setSpan(new AbsoluteSizeSpan(textSizePx * 6 / 5), index, index + emoji.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                index = text.indexOf(emoji, index + emoji.length());
            }
        }
        return spannable;
    }
}
