/*
 * Server result of three display flags. Each method is true only when info exists and its string
 * field equals "1".
 */
package making.mf.com.build.data.struct;

import android.text.TextUtils;

public class ShowResult extends BaseResult {

    private ShowInfo info;

    public boolean isBind() {
        // TextUtils.equals accepts null, so a missing field reads as false just like any value
        // other than "1".
        return info == null ? false : TextUtils.equals(info.bind_phone_status, "1");
    }

    public boolean showPhone() {
        return info == null ? false : TextUtils.equals(info.phone_status, "1");
    }

    public boolean showWechat() {
        return info == null ? false : TextUtils.equals(info.wechat_status, "1");
    }

    private class ShowInfo {
        String phone_status;
        String wechat_status;
        String bind_phone_status;
    }
}
