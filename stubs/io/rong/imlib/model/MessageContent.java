// Stand-in for RongCloud's io.rong.imlib.model.MessageContent (the IM SDK is not served): the base of the message
// types; carries the sender's UserInfo and the app's extra string (ExtraInfo JSON).
package io.rong.imlib.model;

public abstract class MessageContent {
    private UserInfo userInfo;
    private String extra;

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }
}
