/*
 * Turns timestamps into short chat-style labels and loads images with Glide, falling back to a
 * placeholder when the URL is empty. formatTime compares the time with now and with local midnight
 * to choose a recent label, a today label with a part-of-day prefix, a yesterday label, or a
 * month-day date.
 */
package making.mf.com.momo.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ImageFragment extends Fragment {

    private int defaultImage = 0;

    /**
     * give the time string to display on screen
     */
    public String formatTime(long time) {
        // Zero or negative times give null.
        if (time <= 0) {
            return null;
        }
        long now = System.currentTimeMillis();
        // Anything within the last 30 seconds, or in the future, gets the fixed recent label.
        if (time + 30 * 1000 > now) {
            return "刚刚";
        }
        SimpleDateFormat monthDayFormat = new SimpleDateFormat("MM月dd日");
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
        // Zeroing hour, minute, second and millisecond gives today's midnight in the default time
        // zone.
        Calendar todayCalendar = Calendar.getInstance();
        todayCalendar.set(Calendar.HOUR_OF_DAY, 0);
        todayCalendar.set(Calendar.SECOND, 0);
        todayCalendar.set(Calendar.MINUTE, 0);
        todayCalendar.set(Calendar.MILLISECOND, 0);
        long todayMillis = todayCalendar.getTimeInMillis();
        long dif = now - time;
        // dif < now - todayMillis means time is after midnight today. Example: at 15:00, 09:30 has
        // hour 9 and gets the before-noon prefix, 14:05 gets the 12-to-18 prefix and 20:10 the
        // 19-and-later prefix.
        if (dif < (now - todayMillis)) {
            String timeString = timeFormat.format(time);
            int hour = Integer.valueOf(timeString.split("[:]")[0]);
            if (hour < 12) {
                return "上午 " + timeString;
            } else if (hour >= 12 && hour < 19) {
                return "下午 " + timeString;
            } else {
                return "晚上 " + timeString;
            }
        } else if (dif < (now - (todayMillis - (1000 * 60 * 60 * 24)))) {
            return "昨天 " + timeFormat.format(time);
        } else {
            return monthDayFormat.format(time) + timeFormat.format(time);
        }
    }

    protected void loadImage(String imageUrl, int placeholder, int targetSize, ImageView imageView) {
        // defaultImage is private and never reassigned here, so a zero placeholder stays zero.
        placeholder = placeholder == 0 ? defaultImage : placeholder;
        if (TextUtils.isEmpty(imageUrl)) {
            imageView.setImageResource(placeholder);
        } else if (targetSize > 0) {
            Glide.with(getActivity()).load(imageUrl).placeholder(placeholder).dontAnimate().override(targetSize, targetSize).into(imageView);
        } else {
            Glide.with(getActivity()).load(imageUrl).placeholder(placeholder).dontAnimate().into(imageView);
        }
    }

    protected void loadRoundedImage(String imageUrl, int placeholder, int targetSize, ImageView imageView) {
        placeholder = placeholder == 0 ? defaultImage : placeholder;
        if (TextUtils.isEmpty(imageUrl)) {
            imageView.setImageResource(placeholder);
        } else {
            // Unlike loadImage, this always overrides to targetSize.
            Glide.with(getActivity()).load(imageUrl).bitmapTransform(new c.a.a.a.a_2(getActivity(), 15, 6)).placeholder(placeholder).dontAnimate().override(targetSize, targetSize).into(imageView);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

}
