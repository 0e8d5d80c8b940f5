/*
 * Server result holding photo entries, which it flattens into their URL strings.
 */
package making.mf.com.build.data.struct;

import java.util.ArrayList;
import java.util.List;

public class PhotoResult extends BaseResult {

    List<Photo> list;

    public List<String> getPhotos() {
        // Returns null, not an empty list, when list is null or empty. Otherwise it returns one
        // URL per entry in order; for example, 3 entries give 3 strings.
        List<String> photos = null;

        if (list != null && list.size() > 0) {
            photos = new ArrayList<>();
            for (Photo p : list) {
                photos.add(p.url);
            }
        }

        return photos;
    }

    class Photo {
        String url;
    }
}
