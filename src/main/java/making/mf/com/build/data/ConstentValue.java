/*
 * Shared string keys and fixed values, plus one int flag. Fields of an interface are implicitly
 * public, static and final, so any class that implements it can use them without a prefix. Most
 * string constants hold their own name as their value. CITY, PROVINCE, CacheData, PwdUold,
 * UidService and UidSystem hold a different value, so renaming one of those constants does not
 * change the string it stands for.
 */
package making.mf.com.build.data;

public interface ConstentValue
{
  public static final String ActionLogout = "ActionLogout";
  public static final String Action_Announce = "Action_Announce";
  public static final String Action_Chat = "Action_Chat";
  public static final String Action_Config = "Action_Config";
  public static final String Action_Pay = "Action_Pay";
  public static final String Action_Pay_Type = "Action_Pay_Type";
  public static final String Action_Used = "Action_Used";
  public static final String Action_VName = "Action_VName";
  public static final String Action_VUrl = "Action_VUrl";
  public static final String Action_Vedio = "Action_Vedio";
  public static final String AnnounceMsg = "AnnounceMsg";
  /**
   * CITY and PROVINCE hold lowercase values, so these two keys differ from their constant names.
   */
  public static final String CITY = "city";
  public static final String CacheData = "s20pew3";
  public static final String FIRSTLIST = "FIRSTLIST";
  public static final String FIRST_TEMPTIME = "FIRST_TEMPTIME";
  /**
   * 9000 is outside the 2000 to 2111 range used by FragEvents, so FragEvents.fromFlag(9000) falls
   * back to Flag_Task.
   */
  public static final int Flag_Logout = 9000;
  public static final String InfoPwd = "InfoPwd";
  public static final String LOCALLIST = "LOCALLIST";
  public static final String LoginAccount = "LoginAccount";
  public static final String LoginDay = "LoginDay";
  public static final String NewsUnread = "NewsUnread";
  public static final String NotiCall = "NotiCall";
  public static final String NotiList = "NotiList";
  public static final String NotiTime = "NotiTime";
  public static final String NotiWelcome = "NotiWelcome";
  public static final String NoticeConfig = "NoticeConfig";
  public static final String NoticePage = "NoticePage";
  public static final String PROVINCE = "province";
  public static final String PUSH_STATUS = "PUSH_STATUS";
  public static final String PwdUold = "123456";
  public static final String RecentList = "RecentList";
  public static final String SendDefault = "SendDefault";
  public static final String SendMark = "SendMark";
  public static final String SetNotice = "SetNotice";
  public static final String SetSound = "SetSound";
  /**
   * UidService and UidSystem are numeric strings and are compared as text, not as numbers.
   */
  public static final String UidService = "1000001";
  public static final String UidSystem = "1000000";
}
