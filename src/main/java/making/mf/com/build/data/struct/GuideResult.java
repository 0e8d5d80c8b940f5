/*
 * Server result whose payload is a list of UserEntity items, returned as is, which may be null.
 */
package making.mf.com.build.data.struct;

import java.util.List;

import making.mf.com.build.data.entity.UserEntity;

public class GuideResult extends BaseResult {

    private List<UserEntity> list;

    public List<UserEntity> getList() {
        return list;
    }
}
