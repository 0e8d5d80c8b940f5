/*
 * Uploads files through a single UploadManager from the Qiniu SDK, using an upload token that
 * refreshToken either reads from preferences or fetches from the server. upload passes the current
 * token field as it stands, so refreshToken must have stored one first. Object keys are built by
 * appending a suffix and a coarse timestamp to a caller's string, and results reach the caller on
 * the main thread.
 */
package making.mf.com.build.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.qiniu.android.common.FixedZone;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;

import org.json.JSONObject;

import making.mf.com.build.data.struct.QnResult;
import making.mf.com.build.net.NetworkClient;
import making.mf.com.build.net.ResultCallback;
import making.mf.com.build.prefs.PrefsHelper;

public class QiniuUploader
{
    private static QiniuUploader instance;
    private UploadManager uploadManager;

    private final String tokenKey = "MarkToken";
    private final String deadlineKey = "DeadLine";

    private String uploadToken;
    private final String uSuffix = "u";
    private final String pSuffix = "p";

    private QiniuUploader() {
        // Files above the put threshold of 1.5 MiB are sent in chunks of 512 KiB.
        Configuration config = new Configuration.Builder()
                .chunkSize(512 * 1024)  //分片上传时，每片的大小
                .putThreshhold(1024 * 1536)   //启用分片上传时的阈值
                .connectTimeout(10)           //链接超时时间
                .responseTimeout(60)          //服务器响应超时时间
                .zone(FixedZone.zone2).build();

        uploadManager = new UploadManager(config);
    }

    public static QiniuUploader getInstance(){
        synchronized (QiniuUploader.class) {
            if (null == instance){
                instance = new QiniuUploader();
            }
        }
        return instance;
    }

    public static String buildUrl(String keyString)
    {
        return "http://files.example/" + keyString;
    }

    public String generateKeyU(String keyString)
    {
        // The time part changes every 100 seconds, so the same string gives the same key within
        // that window; generateKeyP uses a 10-second window.
        return keyString + uSuffix + (System.currentTimeMillis() / 100000);
    }

    public String generateKeyP(String keyString)
    {
        return keyString + pSuffix + (System.currentTimeMillis() / 10000);
    }

    public void refreshToken(final Context context)
    {
        int deadline = PrefsHelper.getInt(context, deadlineKey);
        // The deadline is in epoch seconds; a stored value of 0 or less, or one already past,
        // forces a new fetch.
        if (deadline > 0 && deadline > (System.currentTimeMillis() / 1000))
        {
            uploadToken = PrefsHelper.getString(context, tokenKey);//值是string
        }
        else
        {
            // The fetch is asynchronous, so uploadToken keeps its old value until the response
            // arrives.
            NetworkClient.getAuthorized("https://api.example/api/v1/qiniu/token", new ResultCallback<QnResult>(){
                @Override
                public void onSuccess(QnResult qiniu)
                {
                    if (qiniu.isRequestOk()) {
                        uploadToken = qiniu.getToken();
                        // The token and its deadline are persisted only when the token is
                        // non-empty, though the field is set either way.
                        if (!TextUtils.isEmpty(uploadToken)) {
                            PrefsHelper.putInt(context, deadlineKey, qiniu.getDeadline());
                            PrefsHelper.putString(context, tokenKey, uploadToken);
                        }
                    }
                }
            });
        }
    }

    /**
     * @param filePath 上传的图片路径
     * @param keyString 上传的key
     * @param handler 上传结果的处理
     */
    public void upload(String filePath, String keyString, final UpCompletionHandler handler)
    {
        // The handler runs on the main thread: a refused connection answers on the network thread.
        uploadManager.put(filePath, keyString, uploadToken, new UpCompletionHandler()
        {
            @Override
            public void complete(final String key, final ResponseInfo info, final JSONObject response)
            {
                new Handler(Looper.getMainLooper()).post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Key, info and response are passed on unchanged.
                        handler.complete(key, info, response);
                    }
                });
            }
        }, null);
    }
}
