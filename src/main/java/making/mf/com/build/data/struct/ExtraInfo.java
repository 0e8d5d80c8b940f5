/*
 * Holds a chat user's id, name and avatar as plain strings, so that Gson can turn the object into
 * JSON and getUserInfo can rebuild a UserInfo from it.
 */
package making.mf.com.build.data.struct;

import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.Gson;

import io.rong.imlib.model.UserInfo;

public class ExtraInfo {
    public String id;
    public String name;
    public String avatar;
    public String type = "";

    public ExtraInfo(UserInfo user) {
        id = user.getUserId();
        name = user.getName();
        // A null portrait leaves avatar null, so getUserInfo later skips setting a portrait.
        if (user.getPortraitUri() != null) {
            avatar = user.getPortraitUri().toString();
        }
    }

    public String getJsonString() {
        Gson g = new Gson();
        return g.toJson(this);
    }

    public String getPayType() {
        return type;
    }

    public UserInfo getUserInfo() {
        // The portrait starts as null and is set only when avatar is non-empty.
        UserInfo userInfo =  new UserInfo(id, name, null);
        if (!TextUtils.isEmpty(avatar)) {
            userInfo.setPortraitUri(Uri.parse(avatar));
        }
        return userInfo;
    }
}
