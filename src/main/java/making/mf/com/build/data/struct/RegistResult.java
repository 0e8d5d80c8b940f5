/*
 * Result whose getUid returns the entity id as a string, or "0" when info is null.
 */
package making.mf.com.build.data.struct;

import making.mf.com.build.data.entity.UserEntity;

public class RegistResult extends BaseResult {
    private UserEntity info;

    public String getUid() {
        return info != null ? ("" + info.getId()) : "0";
    }
}
