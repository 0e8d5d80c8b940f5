/*
 * Holds the logged-in user and per-session state in memory as a singleton, and mirrors identity
 * fields to preferences so restoreUser can rebuild a minimal user after a restart. The remaining
 * lollipop balance is the user's count minus a local used counter; tryUseLollipop raises that
 * counter and consumeLollipop settles it into the user. Membership, channel code and an hour
 * window set by setTimeWindow are all derived from the user, the gender field and these counters.
 */
package making.mf.com.build.core;

import android.content.Context;
import android.text.TextUtils;

import java.util.Calendar;

import making.mf.com.build.data.entity.CacheData;
import making.mf.com.build.data.entity.UserEntity;
import making.mf.com.build.net.NetworkClient;
import making.mf.com.build.prefs.PrefsHelper;

public class UserSession
{
    private static UserSession instance;

    private final String userIdKey = "Self_UserID";
    private final String tokenKey = "Self_Token";
    private final String phoneKey = "Self_UserPhone";
    private final String rcTokenKey = "Self_RcToken";
    private final String rcGenderKey = "Self_RcGender";

    private UserEntity user;
    private boolean reloadRequired;
    private String phoneCache;
    private int lollipopUsed;
    private CacheData noticeConfig;
    private int gender;
    private int timeMode;
    private int startHour;
    private int endHour;

    private UserSession()
    {
        reloadRequired = false;
        phoneCache = "";
        lollipopUsed = 0;
        noticeConfig = null;
        gender = 0;
        timeMode = 0;
        startHour = 0;
        endHour = 0;
    }

    public static UserSession getInstance()
    {
        synchronized (UserSession.class){
            if (null == instance){
                instance = new UserSession();
            }
        }
        return instance;
    }

    public void consumeLollipop(int amount)
    {
        // Charges at most lollipopUsed. Example: used 3 and amount 5 charge 3 and reset to 0; used
        // 5 and amount 2 charge 2 and leave 3. A user must be in memory.
        if (lollipopUsed > amount) {
            user.useLollipop(amount);
            lollipopUsed -= amount;
        }else {
            user.useLollipop(lollipopUsed);
            lollipopUsed = 0;
        }
    }

    public void setTimeWindow(int mode,int sHour,int eHour)
    {
        timeMode = mode;
        startHour = sHour;
        endHour = eHour;
    }

    public void saveUser(Context context,UserEntity userEntity)
    {
        // A null entity is ignored, and empty fields are not written, so values stored earlier
        // survive.
        if (userEntity != null)
        {
            user = userEntity;
            if (!TextUtils.isEmpty(userEntity.getId())) {
                PrefsHelper.putString(context, userIdKey, userEntity.getId());
            }
            if (!TextUtils.isEmpty(userEntity.getToken())) {
                NetworkClient.getInstance().setAuthToken(userEntity.getToken());
                PrefsHelper.putString(context, tokenKey, userEntity.getToken());
            }
            if (!TextUtils.isEmpty(userEntity.getPhone())) {
                PrefsHelper.putString(context, phoneKey, userEntity.getPhone());
            }
            if (!TextUtils.isEmpty(userEntity.getRc()))
            {
                PrefsHelper.putString(context, rcTokenKey, userEntity.getRc());
            }else
            {
                // A missing RC token is filled from preferences, so the in-memory user keeps the
                // last one known.
                userEntity.setRc(PrefsHelper.getString(context, rcTokenKey));
            }
            gender = user.getGender();
            // Gender is written unconditionally, unlike the fields above.
            PrefsHelper.putInt(context, rcGenderKey, gender);
        }
    }

    public void setReloadRequired(boolean reloadRequired) {
        this.reloadRequired = reloadRequired;
    }

    /**
     * @return 用户必要信息是否存在，不存在返回false
     */
    public boolean restoreUser(Context context)
    {
        boolean result = true;
        // Rebuilds from preferences when no reload is pending or no user is in memory; with a
        // pending reload and a user present, it returns true and changes nothing.
        if (!reloadRequired || user == null) {
            String userIdStr = PrefsHelper.getString(context, userIdKey);
            String token = PrefsHelper.getString(context, tokenKey);
            String rcToken = PrefsHelper.getString(context, rcTokenKey);
            int rcGender = PrefsHelper.getInt(context, rcGenderKey);
            // A stored gender of -1 counts as missing, like an empty id or token.
            if (TextUtils.isEmpty(userIdStr) || TextUtils.isEmpty(token) || TextUtils.isEmpty(rcToken) || rcGender == -1) {
                result = false;
            } else {
                NetworkClient.getInstance().setAuthToken(token);
                // The rebuilt user holds only id, tokens and gender; phone and the other fields
                // stay unset.
                user = new UserEntity();
                user.setId(userIdStr);
                user.setToken(token);
                user.setRc(rcToken);
                user.setGender(rcGender);
                reloadRequired = false;
            }
        }
        return result;
    }

    public UserEntity getUser() {
        return user;
    }

    public void clearUser(Context context){
        phoneCache = "";
        // A user must be in memory; the phone survives the preference wipe under LoginAccount.
        String phone = user.getPhone();
        user = null;
        reloadRequired = false;
        PrefsHelper.clear(context);
        if (!TextUtils.isEmpty(phone)){
            PrefsHelper.putString(context, "LoginAccount", phone);
        }
    }

    /**
     * 是否还有钻石等级，或者钻石级别高于已消费的
     */
    public boolean tryUseLollipop(boolean consume)
    {
        boolean result = true;
        int level = user.getVip_level();
        // Level 999 always succeeds and is not counted. Otherwise a use is allowed while the count
        // exceeds lollipopUsed. Example: count 3 and used 2 allow a use, and with consume set,
        // used becomes 3, so the next call fails.
        if (level != 999)
        {
            int coins = user.getLollipop();
            if (coins > lollipopUsed){
                if (consume){
                    ++lollipopUsed;
                }
              }
            else
            {
                result = false;
            }
        }
        return result;
    }

    public String getUserId()
    {
        // Returns the string "null" rather than null when no user is in memory.
        return user != null ? user.getId() : "null";
    }

    public CacheData getNoticeConfig(Context context)
    {
        synchronized (UserSession.class) {
            // Loaded lazily; an empty or unparsable cache leaves it null, so later calls read
            // preferences again.
            if (noticeConfig == null) {
                String cache = PrefsHelper.getString(context, "NoticeConfig");
                if (!TextUtils.isEmpty(cache)) {
                    try {
                        noticeConfig = new com.google.gson.Gson().fromJson(cache, CacheData.class);
                    } catch (Exception e) {
                    }
                }
            }
        }
        return noticeConfig;
    }

    /**
     * 获取用户性别
     */
    public int getGender()
    {
        if (user != null && user.getGender() != gender)
        {
            // Keeps the cached field in step with the user, since isValidMember reads the field.
            gender = user.getGender();
        }
        return gender;
    }

    public void saveNoticeConfig(Context context)
    {
        PrefsHelper.putString(context, "NoticeConfig", new com.google.gson.Gson().toJson(noticeConfig));
    }

    public String getChannelCode()
    {
        // Example: a valid member, or any positive remaining or total lollipop count, gives
        // 1000010, otherwise 50. When the first two checks fail, a user must be in memory.
        return isValidMember() || getRemainingLollipop() > 0 || user.getLollipop() > 0 ? "1000010" : "50";
    }

    public String getRcToken()
    {
        return user != null ? user.getRc() : "";
    }

    public boolean isReloadRequired()
    {
        return reloadRequired;
    }

    /**
     * @return 当前时间是否符合延迟规则
     */
    public boolean isInTimeWindow() {
        boolean result = false;
        // Mode 0 always allows; mode 1 allows only outside startHour to endHour inclusive; any
        // other mode never allows. Example: window 9 to 17 gives false at 12 and true at 20.
        switch (timeMode) {
            case 0:
                result = true;
                break;
            case 1:
                result = true;
                int currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                if (currentHour <= endHour && currentHour >= startHour)
                {
                    result = false;
                    break;
                }
                break;
        }
        return result;
    }

    /**
     * 判断会员状态
     */
    public boolean isValidMember()
    {
        boolean result = true;
        if (user == null)
        {
            result = false;
        }
        else
        {
            // Uses the cached gender field. Gender 1 needs level 999 or an expiry still in the
            // future in epoch seconds; any other gender needs auth status 2.
            if (gender == 1){
                int level = user.getVip_level();
                if (level != 999)
                {
                    long expiredTime = user.getExpire();
                    if (expiredTime <= 0 || expiredTime <= (System.currentTimeMillis() / 1000)){
                        result = false;
                    }
                }
            }else
            {
                if (user.getAuth_status() != 2){
                    result = false;
                }
            }
        }

        return result;
    }

    public int getRemainingLollipop()
    {
        // Example: count 10 and used 4 give 6; a count of 0 gives 0 whatever was used.
        if (user != null && user.getLollipop() != 0)
        {
            return user.getLollipop() - lollipopUsed;
        }

        return 0;
    }

    public int getUsedLollipop()
    {
        return lollipopUsed;
    }
}
