/*
 * Server result whose payload is a list of InfoEntity items, returned as is, which may be null.
 */
package making.mf.com.build.data.struct;

import java.util.List;

import making.mf.com.build.data.entity.InfoEntity;

public class FirstResult extends BaseResult {

    private List<InfoEntity> list;

    public List<InfoEntity> getList() {
        return list;
    }
}
