/*
 * Paged topic result; only the TopicInfo list has a getter, not count, page or total.
 */
package making.mf.com.build.data.struct;

import java.util.List;

import making.mf.com.build.data.entity.TopicInfo;

public class TopicsResult extends BaseResult {

    private int count;
    private int page;
    private int total;

    private List<TopicInfo> list;

    public List<TopicInfo> getList() {
        return list;
    }
}
