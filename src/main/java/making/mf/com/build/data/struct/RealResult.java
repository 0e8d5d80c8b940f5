/*
 * Server result holding one RealInfo record, with a real name, three numbered photos, a picture,
 * status, gender, reason and age. The record's fields are reached through getters.
 */
package making.mf.com.build.data.struct;

public class RealResult extends BaseResult {

    private RealInfo info;

    public RealInfo getRealInfo() {
        return info;
    }

    public static class RealInfo {
        int status;
        int gender;
        String real_name;
        String photo0;
        String photo1;
        String photo2;
        String pic;
        String id;
        String uid;
        String reason;
        String age;

        /**
         * Builds a record that holds only an age. The status is set to 0 explicitly, and every
         * other field stays null, or 0 for gender.
         */
        public RealInfo(String age) {
            this.age = age;
            this.status = 0;
        }

        public String getAge() {
            return age;
        }

        public String getPhoto0() {
            return photo0;
        }

        public String getPhoto1() {
            return photo1;
        }

        public String getPhoto2() {
            return photo2;
        }

        public String getPic() {
            return pic;
        }

        public String getRealName() {
            return real_name;
        }
    }
}
