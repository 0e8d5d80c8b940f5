/*
 * Launches a payment from a server's JSON reply through one of several channels: third-party
 * plugin calls, a WeChat app pay request, Alipay's PayTask, or a VIEW intent on a payment URL.
 * startPay parses the JSON and routes by its type to the startJsPay overloads. Some routes first
 * fetch the payment page with Jsoup on the calling thread and cut the final URL out of its script
 * text before opening it. The WeChat route writes its app id into Config.APP_ID and keeps the
 * created API in the static msgApi.
 */
package pay;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.cardinfolink.a.a_2;
import com.switfpass.pay.MainApplication;
import com.switfpass.pay.a.c_2;
import com.switfpass.pay.activity.PayPlugin;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import config.Config;

import java.io.IOException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import task.MyTask;

public class Pay {
	public static JSONObject mJson;
	public static IWXAPI msgApi;
	public static int type;

	/**
	 * Reports whether any installed activity resolves a VIEW intent for the alipays scheme; a null
	 * component means none does, and callers treat Alipay as absent.
	 */
	public static boolean checkAliPayInstalled(Context context) {

		Uri uri = Uri.parse("alipays://platformapi/startApp");
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		ComponentName componentName = intent.resolveActivity(context.getPackageManager());
		return componentName != null;
	}

	/**
	 * Everything after the first "url=" is URL-decoded and fetched with the given referer and host
	 * headers, and the script variable url is cut out. A failed fetch leaves document null, and
	 * the outer catch then returns the input URL unchanged.
	 */
	public static String ms(String s_url) {

		String url = s_url;

		try {
			Document document = null;

			try {
				String substring = s_url.substring(s_url.indexOf("url=") + 4, s_url.length());
				substring = URLDecoder.decode(substring);
				System.out.println(substring);
				Connection connect = Jsoup.connect(substring);
				connect.header("referer", s_url);
				connect.header("host", "wx.tenpay.com");

				document = connect.get();
			} catch (IOException e) {
				e.printStackTrace();
			}

			String document_str = document.toString();
			System.out.println(document_str);
			document_str = document_str.substring(document_str.indexOf("var url=") + 9, document_str.indexOf("var redirect_url="))
					.trim();
			document_str = document_str.substring(0, document_str.length() - 2);

			if (!"".equals(document_str) && document_str != null) {
				url = document_str;
			}

		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return url;
	}

	// Follows two script redirects, then reads the pay url from the last page
	public static String pf(String s_url) {
		Connection connect = Jsoup.connect(s_url);

		Document document = null;
		// If this fetch fails, document stays null and the next dereference throws out of this
		// method, unlike ms and pfbj, which catch it.
		try {
			document = connect.get();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Slices all script text from one character past "location.href=" (the +15) to the first
		// closing script tag, then drops two trailing characters, as in ms.
		String document_str = document.getElementsByTag("script").toString();
		document_str = document_str.substring(document_str.indexOf("location.href=") + 15,
				document_str.indexOf("</script>")).trim();

		String firstUrl = document_str.substring(0, document_str.length() - 2);

		System.out.println(firstUrl);

		// Each hop sends the previous URL as referer, so this request carries s_url and the third
		// carries firstUrl.
		Connection connect2 = Jsoup.connect(firstUrl);
		connect2.header("referer", s_url);
		connect2.header("host", "payh5.bbnpay.com");
		document = null;
		try {
			document = connect2.get();
		} catch (IOException e) {
			e.printStackTrace();
		}

		document_str = document.getElementsByTag("script").toString();
		document_str = document_str.substring(document_str.indexOf("location.href=") + 15,
				document_str.indexOf("</script>")).trim();

		String secondUrl = document_str.substring(0, document_str.length() - 2);

		System.out.println(secondUrl);

		Connection connect3 = Jsoup.connect(secondUrl);
		connect3.header("referer", firstUrl);
		connect3.header("host", "payh5.bbnpay.com");
		document = null;
		try {
			document = connect3.get();
		} catch (IOException e) {
			e.printStackTrace();
		}

		String document_str2 = document.toString();

		document_str2 = document_str2.substring(document_str2.indexOf("var url=") + 9, document_str2.indexOf("var redirect_url="))
				.trim();
		document_str2 = document_str2.substring(0, document_str2.length() - 2);
		return document_str2;
	}

	/**
	 * Same extraction as ms without logging, but the slice replaces the result even when it is
	 * empty.
	 */
	public static String pfbj(String s_url) {

		String url = s_url;

		try {
			Document document = null;

			try {
				String substring = s_url.substring(s_url.indexOf("url=") + 4, s_url.length());
				substring = URLDecoder.decode(substring);
				Connection connect = Jsoup.connect(substring);
				connect.header("referer", url);
				connect.header("host", "wx.tenpay.com");

				document = connect.get();
			} catch (IOException e) {
				e.printStackTrace();
			}

			String document_str = document.toString();
			document_str = document_str.substring(document_str.indexOf("var url=") + 9, document_str.indexOf("var redirect_url="))
					.trim();
			document_str = document_str.substring(0, document_str.length() - 2);
			url = document_str;
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return url;
	}

	private static void startJsPay(String out_order_no, String wx_url, int alipayOn, String alix, String app_id, int alipayType,
			Activity mActivity) {

		if ("0".equals(alipayOn)) {

			Intent intent = new Intent();
			intent.setAction("android.intent.action.VIEW");
			Uri content_url = Uri.parse(wx_url);
			intent.setData(content_url);

			mActivity.startActivity(intent);
		} else {
			// Picks the scraper by alipayType (0 wft, 1 pf, 2 pfbj, 3 ms), fetches synchronously,
			// and opens the result with a VIEW intent; other values open nothing.
			switch (alipayType) {
			case 0:
				final String cliHref = wft(wx_url);
				Intent intent = new Intent();
				intent.setAction("android.intent.action.VIEW");
				Uri content_url = Uri.parse(cliHref);
				intent.setData(content_url);

				mActivity.startActivity(intent);
				break;

			case 1:
				String bbnpayUrl = pf(wx_url);

				Intent intent1 = new Intent();
				intent1.setAction("android.intent.action.VIEW");
				Uri content_url1 = Uri.parse(bbnpayUrl);
				intent1.setData(content_url1);
				mActivity.startActivity(intent1);
				break;

			case 2:
				String pfbjUrl = pfbj(wx_url);

				Intent intent2 = new Intent();
				intent2.setAction("android.intent.action.VIEW");
				Uri content_url2 = Uri.parse(pfbjUrl);
				intent2.setData(content_url2);
				mActivity.startActivity(intent2);
				break;
			case 3:
				String tenpayUrl = ms(wx_url);
				Intent intent21 = new Intent();
				intent21.setAction("android.intent.action.VIEW");
				Uri content_url21 = Uri.parse(tenpayUrl);
				intent21.setData(content_url21);
				mActivity.startActivity(intent21);
				break;

			default:
				break;
			}

		}

	}

	/**
	 * Types 0 and 1 hand a c_2 object to PayPlugin's app or H5 entry, 2 and 3 open wx_url
	 * directly, and 4 to 6 depend on whether the alipays scheme resolves; a type with no case does
	 * nothing.
	 */
	public static void startJsPay(String out_order_no, String tn, int type, String wx_url, String app_id, Activity mActivity) {
		switch (type) {

		case 0:
			c_2 payParam_cli = new c_2();
			payParam_cli.e(tn);
			payParam_cli.g(out_order_no);
			payParam_cli.f(app_id);

			payParam_cli.b(MainApplication.k);
			PayPlugin.unifiedAppPay(mActivity, payParam_cli);
			break;

		case 1:
			c_2 payParam = new c_2();
			payParam.e(tn);
			payParam.g(out_order_no);
			payParam.b(MainApplication.t);
			PayPlugin.unifiedH5Pay(mActivity, payParam);
			break;
		case 2:

			Intent intent2 = new Intent();
			intent2.setAction("android.intent.action.VIEW");
			Uri content_url2 = Uri.parse(wx_url);
			intent2.setData(content_url2);
			mActivity.startActivity(intent2);

			break;
		case 3:

			Intent intent = new Intent();
			intent.setAction("android.intent.action.VIEW");
			Uri content_url = Uri.parse(wx_url);
			intent.setData(content_url);
			mActivity.startActivity(intent);
			break;
		case 4:
			if (checkAliPayInstalled(mActivity)) {
				Intent intent3 = new Intent();
				intent3.setAction("android.intent.action.VIEW");
				Uri content_url3 = Uri.parse(wx_url);
				intent3.setData(content_url3);
				mActivity.startActivity(intent3);
			} else {

				// Reports the order number to Config.NO_ALI_CALLBACK in the background before the
				// toast appears.
				new MyTask().execute(out_order_no);

				Toast.makeText(mActivity, "您尚未安装支付宝客户端，请安装后重试!", Toast.LENGTH_SHORT).show();

			}
			break;

		case 5:
			// A wx_url containing "params" is parsed as JSON and its params string goes to
			// PayTask; otherwise it is opened as a URL. A JSONException is only logged, so nothing
			// launches.
			if (-1 != wx_url.indexOf("params")) {
				try {
					JSONObject jo222 = new JSONObject(wx_url);

					final String payInfo = jo222.optString("params");
					Runnable payRunnable = new Runnable() {

						@Override
						public void run() {
							PayTask aliPay = new PayTask(mActivity);
							aliPay.pay(payInfo, true);
						}
					};

					// PayTask.pay blocks until payment finishes, so it runs on a new thread.
					Thread payThread = new Thread(payRunnable);
					payThread.start();
				} catch (JSONException e2) {
					e2.printStackTrace();
				}
			} else {

				Intent intent_alipay = new Intent();
				intent_alipay.setAction("android.intent.action.VIEW");
				Uri content_url_alipay = Uri.parse(wx_url);
				intent_alipay.setData(content_url_alipay);

				// Request code 0 lets the activity's onActivityResult see the return from the
				// opened page or app.
				mActivity.startActivityForResult(intent_alipay, 0);
			}
			break;

		case 6:
			if (checkAliPayInstalled(mActivity)) {
				Intent intent33 = new Intent();
				intent33.setAction("android.intent.action.VIEW");
				Uri content_url33 = Uri.parse(wx_url);
				intent33.setData(content_url33);
				mActivity.startActivity(intent33);

			} else {
				// Without the app, only URLs on mclient.alipay.com are opened; any other URL just
				// gets the toast.
				if (wx_url.indexOf("mclient.alipay.com") > -1) {
					Intent c = new Intent();
					c.setAction("android.intent.action.VIEW");
					Uri u = Uri.parse(wx_url);
					c.setData(u);
					mActivity.startActivity(c);
				} else {
					Toast.makeText(mActivity, "您尚未安装支付宝客户端，请安装后重试!", Toast.LENGTH_SHORT).show();
				}
			}
			break;
		}
	}

	/**
	 * Copies each PayReq field from wx_jsonob except the fixed packageValue; optString yields an
	 * empty string for missing keys. Config.APP_ID is overwritten first, so later readers see this
	 * order's app id.
	 */
	public static void startJsPay(String out_order_no, String tn, int type, JSONObject wx_jsonob, String app_id, Activity mActivity) {

		String weixin_appid = wx_jsonob.optString("app_id");

		Config.APP_ID = weixin_appid;
		msgApi = WXAPIFactory.createWXAPI(mActivity, Config.APP_ID);
		PayReq req = new PayReq();
		req.appId = wx_jsonob.optString("app_id");
		req.partnerId = wx_jsonob.optString("mch_id");
		req.prepayId = wx_jsonob.optString("prepay_id");
		req.packageValue = "Sign=WXPay";
		req.nonceStr = wx_jsonob.optString("nonce_str");
		req.timeStamp = wx_jsonob.optString("timestamp");
		req.sign = wx_jsonob.optString("sign");

		msgApi.sendReq(req);

	}

	public static void startJsPay(String out_order_no, String tn, Activity mActivity) {
		a_2.a(mActivity, tn);
	}

	public static void startPay(Activity mActivity, String jsonstr) {
		JSONObject jo;
		try {

			jo = new JSONObject(jsonstr);
			// Only status "0" dispatches a payment; the checks below are separate ifs that toast
			// the listed codes, and any other status does nothing.
			if ("0".equals(jo.optString("status"))) {
				int type = jo.optInt("type");
				switch (type) {
				case 0:
					startJsPay(jo.optString("out_order_no"), jo.optString("token_id"), 0, "", jo.optString("app_id"), mActivity);
					break;

				case 1:
					// Passes alipayOn 1 and code as alipayType, so code selects the scraper;
					// getInt throws if code is missing, and the outer catch logs it.
					startJsPay(jo.optString("out_order_no"), jo.optString("pay_url"), 1, "", jo.optString("app_id"),
							jo.getInt("code"), mActivity);
					break;

				case 2:

					startJsPay(jo.optString("out_order_no"), "", 2, jo.optString("pay_url"), "", mActivity);
					break;

				case 3:
					startJsPay(jo.optString("out_order_no"), "", 3, jo.optString("pay_url"), "", mActivity);
					break;

				case 4:

					startJsPay(jo.optString("out_order_no"), "", 4, jo.optString("pay_url"), "", mActivity);
					break;

				case 5:
					startJsPay(jo.optString("out_order_no"), "", 5, jo.optString("token_id"), jo.optString("app_id"), mActivity);
					break;
				case 6:
					startJsPay(jo.optString("out_order_no"), "", 6, jo.optString("pay_url"), "", mActivity);
					break;

				case 7:
					startJsPay(jo.optString("out_order_no"), "", 7, jo.optString("pay_url"), "", mActivity);
					break;
				case 8:
					// Sends the WeChat request from the pay_url object, then also calls the tn
					// overload; getJSONObject throws if pay_url is not an object, skipping both.
					startJsPay("", "", 8, jo.getJSONObject("pay_url"), "", mActivity);
					startJsPay("", jo.optString("tn"), mActivity);
					break;
				case 10:
					startJsPay("", jo.optString("tn"), mActivity);
					break;
				}
			}

			if ("1001".equals(jo.optString("status"))) {
				Toast.makeText(mActivity, "参数为空!", Toast.LENGTH_SHORT).show();
			}

			if ("1002".equals(jo.optString("status"))) {
				Toast.makeText(mActivity, "商户号与产品号不匹配", Toast.LENGTH_SHORT).show();
			}

			if ("1000".equals(jo.optString("status"))) {
				Toast.makeText(mActivity, "未知错误，请重新请求!", Toast.LENGTH_SHORT).show();
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns the href of the element with id cli. A failed fetch leaves document null, and a page
	 * without that id makes getElementById return null; either way the method throws.
	 */
	public static String wft(String s_url) {
		Connection connect = Jsoup.connect(s_url);

		Document document = null;
		try {
			document = connect.get();
		} catch (IOException e) {
			e.printStackTrace();
		}

		Element element = document.getElementById("cli");
		String attr = element.attr("href");
		System.out.println(attr);
		return attr;
	}

}
