package making.mf.com.build.prefs;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 屏蔽对方文字中的联系方式：手机号、QQ 号（连续 5 位以上数字，含中文数字）和
 * 微信号一类的字母数字账号（6 位以上且含数字），每个字符替换为 *。
 */
public class SensitiveTextMasker
{
    /**
     * Tokens are runs of ASCII letters, digits, _ and -, full-width digits and Chinese numerals.
     */
    private static final Pattern TOKEN = Pattern.compile("[A-Za-z0-9_\\-０-９零〇一二三四五六七八九壹贰叁肆伍陆柒捌玖]+");
    private static final String DIGITS = "0123456789０１２３４５６７８９零〇一二三四五六七八九壹贰叁肆伍陆柒捌玖";

    public String maskSensitive(String text)
    {
        if (text == null || text.isEmpty())
        {
            return text;
        }
        // Matcher.appendReplacement takes a StringBuffer.
        StringBuffer buffer = new StringBuffer();
        Matcher matcher = TOKEN.matcher(text);
        while (matcher.find())
        {
            String token = matcher.group();
            int digits = 0;
            for (int i = 0; i < token.length(); i++)
            {
                if (DIGITS.indexOf(token.charAt(i)) >= 0)
                {
                    digits++;
                }
            }
            // "13800" is masked (5 digits) and "abc123" is masked (6 long with a digit). "abcdef"
            // and "1234" are kept.
            boolean contact = digits >= 5 || (digits > 0 && token.length() >= 6);
            // quoteReplacement keeps $ and \ in a kept token literal.
            matcher.appendReplacement(buffer, contact ? stars(token.length()) : Matcher.quoteReplacement(token));
        }
        matcher.appendTail(buffer);
        return buffer.toString();
    }

    private static String stars(int count)
    {
        StringBuilder builder = new StringBuilder(count);
        for (int i = 0; i < count; i++)
        {
            builder.append('*');
        }
        return builder.toString();
    }
}
