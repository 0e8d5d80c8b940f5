/*
 * Common status part of server results: only a code of exactly 200 counts as a successful request.
 */
package making.mf.com.build.data.struct;

public class BaseResult {

    private int code;
    private String err;

    public String getErr() {
        return err;
    }

    public boolean isRequestOk() {
        return 200 == code;
    }
}
