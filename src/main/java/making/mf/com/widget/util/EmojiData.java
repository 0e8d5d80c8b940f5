package making.mf.com.widget.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The chat keyboard's emoji: each plain Unicode emoji (the text inserted) mapped to its code point,
 * in page order. 60 of them fill the keyboard's three pages of 20.
 */
public class EmojiData {
    /**
     * LinkedHashMap keeps insertion order, which is page order.
     */
    public static final Map<String, Integer> emojiMap = new LinkedHashMap<>();

    static {
        // the 56 faces U+1F600..U+1F637, then thumbs up, clapping, rose and heart
        for (int codePoint = 0x1F600; codePoint <= 0x1F637; codePoint++) {
            // These code points are above U+FFFF, so each key is a surrogate pair of two chars.
            emojiMap.put(new String(Character.toChars(codePoint)), codePoint);
        }
        for (int codePoint : new int[]{0x1F44D, 0x1F44F, 0x1F339, 0x1F496}) {
            emojiMap.put(new String(Character.toChars(codePoint)), codePoint);
        }
    }
}
