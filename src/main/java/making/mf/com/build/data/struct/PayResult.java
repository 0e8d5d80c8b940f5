/*
 * Payment result with a nested PayInfo, which it exposes as JSON text, as its order number and as
 * its status. The status reads as 1 when info is null.
 */
package making.mf.com.build.data.struct;

import com.google.gson.Gson;

public class PayResult extends BaseResult {

    private PayInfo info;

    public String getInfo() {
        Gson g = new Gson();
        return g.toJson(info);
    }

    public String getOrder() {
        return info.order_no;
    }

    public int getStatus() {
        return info != null ? info.status : 1;
    }

    /**
     * The fields mirror the payload's keys by name, including the snake_case order_no,
     * out_order_no and pay_url.
     */
    private class PayInfo {
        int code;
        int type;
        int status;
        String order_no;
        String out_order_no;
        String pay_url;
    }
}
