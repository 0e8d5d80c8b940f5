/*
 * Posts the given order number as order_no to Config.NO_ALI_CALLBACK off the main thread; the
 * response returned is not used by onPostExecute.
 */
package task;

import android.os.AsyncTask;

import http.HttpUtil;

import config.Config;

public class MyTask extends AsyncTask<String, String, String> {

	@Override
	protected String doInBackground(String... params) {
		String url = Config.NO_ALI_CALLBACK;
		String httpArg = "order_no=" + params[0];
		String jsonResult = HttpUtil.request(url, httpArg);
		return jsonResult;
	}

	@Override
	protected void onPostExecute(String result) {
		if (result != null) {
			super.onPostExecute(result);
		}

	}

}
