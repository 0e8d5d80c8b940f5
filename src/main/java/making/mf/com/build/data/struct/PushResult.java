/*
 * Result carrying status, start and stop ints from a nested Info; each reads as 0 when info is
 * null.
 */
package making.mf.com.build.data.struct;

public class PushResult extends BaseResult {

    private Info info;

    public int getStartTime() {
        return info == null ? 0 : info.start;
    }

    public int getStatus() {
        return info == null ? 0 : info.status;
    }

    public int getStopTime() {
        return info == null ? 0 : info.stop;
    }

    private class Info {
        int status;
        int start;
        int stop;
    }
}
