package config;

/**
 * All fields are mutable statics, so any class may overwrite them at runtime.
 */
public class Config {

	/** 微信支付的 app id，由 Pay 在发起微信支付前写入 */
	public static String APP_ID = "";

	/** 未安装支付宝时通知服务器的地址，参数 order_no */
	public static String NO_ALI_CALLBACK = "https://api.service.example/api/v1/commodity/noali";

}
