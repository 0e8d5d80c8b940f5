/*
 * Login result wrapping a UserEntity. Each getter reads through info and falls back when info is
 * null: gender becomes 1, the uid becomes an empty string, and the name and both tokens become
 * null.
 */
package making.mf.com.build.data.struct;

import making.mf.com.build.data.entity.UserEntity;

public class LoginResult extends BaseResult {

    private UserEntity info;

    public int getGender() {
        return info != null ? info.getGender() : 1;
    }

    public UserEntity getInfo() {
        return info;
    }

    public String getName() {
        return info != null ? info.getName() : null;
    }

    public String getRcToken() {
        return info != null ? info.getRc() : null;
    }

    public String getToken() {
        return info != null ? info.getToken() : null;
    }

    public String getUid() {
        return info != null ? info.getId() : "";
    }
}
