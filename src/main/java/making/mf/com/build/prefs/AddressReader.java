package making.mf.com.build.prefs;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import making.mf.com.momo.R;

/**
 * 读取省市数据（res/raw/address.json）的原文
 */
public class AddressReader
{
    public static String readAddress(Context context)
    {
        try
        {
            // The bundled JSON array of provinces, each with its cities.
            InputStream in = context.getResources().openRawResource(R.raw.address);
            try
            {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1)
                {
                    out.write(buffer, 0, read);
                }
                // The text is decoded as UTF-8.
                return out.toString("UTF-8");
            }
            finally
            {
                in.close();
            }
        }
        catch (IOException e)
        {
            // On a read failure an empty JSON array is returned, so a caller parsing a list gets
            // no entries instead of an error.
            return "[]";
        }
    }
}
