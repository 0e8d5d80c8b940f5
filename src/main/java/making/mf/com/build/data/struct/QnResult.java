/*
 * Server result carrying a token string and an int deadline, both returned exactly as stored.
 */
package making.mf.com.build.data.struct;

public class QnResult extends BaseResult {

    private int deadline;
    private String token;

    public int getDeadline() {
        return deadline;
    }

    public String getToken() {
        return token;
    }
}
