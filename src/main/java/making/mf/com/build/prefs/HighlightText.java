package making.mf.com.build.prefs;

import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;

/**
 * 给文字中的关键词着色，可同时附加点击事件。
 */
public class HighlightText
{
    private static final int HIGHLIGHT_COLOR = Color.parseColor("#fff63a6a");

    private final String text;
    private final SpannableStringBuilder spannable;

    public HighlightText(String text)
    {
        // Null text is treated as empty, so the search below never runs on null.
        this.text = text == null ? "" : text;
        spannable = new SpannableStringBuilder(this.text);
    }

    /**
     * 关键词每次出现都着色；clickSpan 不为空时同时可点击
     */
    public void highlight(String phrase, final ClickableSpan clickSpan)
    {
        if (phrase == null || phrase.isEmpty())
        {
            return;
        }
        // The search resumes after each match, so matches never overlap. With text "aaa" and
        // phrase "aa", only 0–2 is coloured.
        for (int start = text.indexOf(phrase); start >= 0; start = text.indexOf(phrase, start + phrase.length()))
        {
            int end = start + phrase.length();
            // With EXCLUSIVE_EXCLUSIVE, text inserted at either edge is not coloured.
            spannable.setSpan(new ForegroundColorSpan(HIGHLIGHT_COLOR), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (clickSpan != null)
            {
                // 同一个 span 对象只能挂一处，每处出现各用一个转发的 span
                spannable.setSpan(new ClickableSpan()
                {
                    @Override
                    public void onClick(View widget)
                    {
                        clickSpan.onClick(widget);
                    }

                    @Override
                    public void updateDrawState(TextPaint paint)
                    {
                        clickSpan.updateDrawState(paint);
                        // Set after delegating, so the highlight colour wins over the wrapped
                        // span's colour.
                        paint.setColor(HIGHLIGHT_COLOR);
                    }
                }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    public SpannableStringBuilder getSpannable()
    {
        return spannable;
    }
}
