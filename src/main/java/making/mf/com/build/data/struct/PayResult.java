package making.mf.com.build.data.struct;

import com.a.a.e_2;

public class PayResult extends BaseResult {

    private PayInfo info;

    public String getInfo() {
        e_2 g = new e_2();
        return g.a(info);
    }

    /**
     * Expects info to be set; there is no fallback here.
     */
    public String getOrder() {
        return info.order_no;
    }

    /**
     * Without info, status reads as 1.
     */
    public int getStatus() {
        return info != null ? info.status : 1;
    }

    private class PayInfo {
        int code;
        int type;
        int status;
        String order_no;
        String out_order_no;
        String pay_url;
    }
}
