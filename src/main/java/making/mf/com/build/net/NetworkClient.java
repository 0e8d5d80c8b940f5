package making.mf.com.build.net;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * 网络请求：后台线程执行，结果在主线程回调。
 * JSON 结果按回调的泛型类型解析（String 为原文）；失败或无法解析的结果走 onFailure。
 * 系统属性 momo.server 设置后，*.example 主机的地址改指向它（如 http://127.0.0.1:80）。
 */
public class NetworkClient
{
    /**
     * Created lazily under the class lock in getInstance.
     */
    private static NetworkClient instance;

    private static final String SERVER_PROPERTY = "momo.server";
    private static final int CONNECT_TIMEOUT = 10 * 1000;
    private static final int READ_TIMEOUT = 30 * 1000;

    private final ExecutorService executor;
    private final Gson gson;
    /**
     * Set on the caller's thread and read on worker threads in open.
     */
    private volatile String authToken;

    private NetworkClient()
    {
        gson = new Gson();
        // At most three requests or downloads run at once, and the rest queue. Daemon threads do
        // not keep the process alive.
        executor = Executors.newFixedThreadPool(3, new ThreadFactory()
        {
            @Override
            public Thread newThread(Runnable runnable)
            {
                Thread thread = new Thread(runnable, "NetworkClient");
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    public static NetworkClient getInstance()
    {
        // The whole check is locked, so concurrent first calls still create one instance.
        synchronized (NetworkClient.class)
        {
            if (null == instance)
            {
                instance = new NetworkClient();
            }
        }
        return instance;
    }

    public void setAuthToken(String token)
    {
        authToken = token;
    }

    /**
     * 带登录凭证的 GET 请求
     */
    public static <T> void getAuthorized(String url, ResultCallback<T> callback)
    {
        // open adds the token to every request when one is set. This differs from getText only in
        // the result type.
        getInstance().request(url, callback);
    }

    /**
     * 参数编码到查询串的 GET 请求，params 为 null 时不带参数
     */
    public static <T> void getWithParams(String url, ResultCallback<T> callback, Map<String, String> params)
    {
        getInstance().request(appendParams(url, params), callback);
    }

    /**
     * 取原文
     */
    public static void getText(String url, ResultCallback<String> callback)
    {
        getInstance().request(url, callback);
    }

    /**
     * 下载文件到 dirPath/<地址最后一段>，回调本地绝对路径
     *
     * @param overwrite false 时已存在的文件直接使用
     */
    public static void download(final String url, final String dirPath, final ResultCallback<String> callback, final boolean overwrite)
    {
        final NetworkClient client = getInstance();
        client.executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    String name = lastSegment(url);
                    if (TextUtils.isEmpty(name))
                    {
                        throw new IOException("no file name in " + url);
                    }
                    File dir = new File(dirPath);
                    // exists is checked first because mkdirs returns false for a directory that
                    // already exists.
                    if (!dir.exists() && !dir.mkdirs())
                    {
                        throw new IOException("cannot create " + dirPath);
                    }
                    File target = new File(dir, name);
                    // If the file exists and overwrite is false, no request is made and the
                    // existing path is delivered.
                    if (overwrite || !target.exists())
                    {
                        HttpURLConnection conn = client.open(url);
                        try
                        {
                            int status = conn.getResponseCode();
                            if (status / 100 != 2)
                            {
                                throw new IOException("HTTP " + status + " " + url);
                            }
                            // The data goes to name.part first, so a failed copy never leaves a
                            // truncated file under the target name.
                            File temp = new File(dir, name + ".part");
                            InputStream in = conn.getInputStream();
                            OutputStream out = new FileOutputStream(temp);
                            try
                            {
                                copy(in, out);
                            }
                            finally
                            {
                                out.close();
                                in.close();
                            }
                            // Reads as (exists && !delete) || !rename. It fails if the old file
                            // stays or the rename fails.
                            if (target.exists() && !target.delete() || !temp.renameTo(target))
                            {
                                throw new IOException("cannot save " + target);
                            }
                        }
                        finally
                        {
                            conn.disconnect();
                        }
                    }
                    client.deliver(callback, target.getAbsolutePath());
                }
                catch (Exception e)
                {
                    client.fail(callback, e);
                }
            }
        });
    }

    /**
     * 把 *.example 主机换成 momo.server 指定的地址；未设置时原样返回
     */
    public static String rewriteUrl(String url)
    {
        String server = System.getProperty(SERVER_PROPERTY);
        if (TextUtils.isEmpty(server) || url == null)
        {
            return url;
        }
        // Without a scheme there is no host to match, so the URL is returned unchanged.
        int hostStart = url.indexOf("://");
        if (hostStart < 0)
        {
            return url;
        }
        hostStart += 3;
        int hostEnd = url.length();
        for (int i = hostStart; i < url.length(); i++)
        {
            char c = url.charAt(i);
            if (c == '/' || c == '?' || c == '#')
            {
                hostEnd = i;
                break;
            }
        }
        String host = url.substring(hostStart, hostEnd);
        int portStart = host.indexOf(':');
        if (portStart >= 0)
        {
            host = host.substring(0, portStart);
        }
        // Only hosts ending in ".example" are redirected. Path, query and fragment are kept, and
        // the original port is dropped.
        if (!host.toLowerCase().endsWith(".example"))
        {
            return url;
        }
        while (server.endsWith("/"))
        {
            server = server.substring(0, server.length() - 1);
        }
        return server + url.substring(hostEnd);
    }

    private <T> void request(final String url, final ResultCallback<T> callback)
    {
        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    HttpURLConnection conn = open(url);
                    String body;
                    int status;
                    try
                    {
                        status = conn.getResponseCode();
                        // Non-2xx bodies are read from the error stream so JSON callers still get
                        // the server's answer. That stream can be null, which gives "".
                        InputStream in = status / 100 == 2 ? conn.getInputStream() : conn.getErrorStream();
                        body = in == null ? "" : readText(in);
                    }
                    finally
                    {
                        conn.disconnect();
                    }
                    Type type = resultType(callback);
                    if (type == String.class)
                    {
                        // String callbacks never see an error body, because non-2xx goes to
                        // onFailure.
                        if (status / 100 != 2)
                        {
                            throw new IOException("HTTP " + status + " " + url);
                        }
                        deliver(callback, body);
                    }
                    else
                    {
                        // 非 2xx 的 JSON 结果同样交给调用方，由其 code/err 判断
                        T result = gson.fromJson(body, type);
                        // Gson returns null for an empty body, and that is turned into a failure
                        // here.
                        if (result == null)
                        {
                            throw new IOException("HTTP " + status + " empty answer " + url);
                        }
                        deliver(callback, result);
                    }
                }
                catch (Exception e)
                {
                    fail(callback, e);
                }
            }
        });
    }

    private HttpURLConnection open(String url) throws IOException
    {
        HttpURLConnection conn = (HttpURLConnection) new URL(rewriteUrl(url)).openConnection();
        conn.setRequestMethod("GET");
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);
        // Read once into a local, so a concurrent setAuthToken cannot change it between the check
        // and the use.
        String token = authToken;
        if (!TextUtils.isEmpty(token))
        {
            conn.setRequestProperty("Authorization", token);
        }
        return conn;
    }

    /**
     * 回调的泛型参数，即匿名子类父类上的类型实参
     */
    private static Type resultType(ResultCallback<?> callback)
    {
        Class<?> cls = callback.getClass();
        // Walks up to the direct subclass of ResultCallback, so a subclass of an anonymous
        // callback still finds its type. For example new ResultCallback<PhotoResult>(){} gives
        // PhotoResult.
        while (cls != null && cls.getSuperclass() != ResultCallback.class)
        {
            cls = cls.getSuperclass();
        }
        if (cls != null && cls.getGenericSuperclass() instanceof ParameterizedType)
        {
            return ((ParameterizedType) cls.getGenericSuperclass()).getActualTypeArguments()[0];
        }
        // A raw subclass without a type argument gets raw text.
        return String.class;
    }

    private static String appendParams(String url, Map<String, String> params)
    {
        if (params == null || params.isEmpty())
        {
            return url;
        }
        StringBuilder builder = new StringBuilder(url);
        // For example "u?a=1" with {b: "x y"} gives "u?a=1&b=x+y".
        char separator = url.indexOf('?') >= 0 ? '&' : '?';
        try
        {
            for (Map.Entry<String, String> entry : params.entrySet())
            {
                // A null value is sent as "key=".
                builder.append(separator)
                        .append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                        .append('=')
                        .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
                separator = '&';
            }
        }
        catch (UnsupportedEncodingException e)
        {
            // Only reached if UTF-8 were unsupported.
            throw new IllegalStateException(e);
        }
        return builder.toString();
    }

    private static String lastSegment(String url)
    {
        String path = url;
        int cut = path.indexOf('?');
        if (cut >= 0)
        {
            path = path.substring(0, cut);
        }
        cut = path.indexOf('#');
        if (cut >= 0)
        {
            path = path.substring(0, cut);
        }
        int hostStart = path.indexOf("://");
        if (hostStart >= 0 && path.indexOf('/', hostStart + 3) < 0)
        {
            return "";
        }
        // A path ending in / gives "", which download rejects.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException
    {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1)
        {
            out.write(buffer, 0, read);
        }
    }

    private static String readText(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try
        {
            copy(in, out);
        }
        finally
        {
            in.close();
        }
        return out.toString("UTF-8");
    }

    @SuppressWarnings("unchecked")
    private void deliver(final ResultCallback<?> callback, final Object result)
    {
        // Results always arrive on the main thread, whatever thread made the request.
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                ((ResultCallback<Object>) callback).onSuccess(result);
            }
        });
    }

    private void fail(final ResultCallback<?> callback, final Exception e)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                callback.onFailure(e);
            }
        });
    }
}
