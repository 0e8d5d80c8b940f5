/*
 * Extends InfoEntity with account data: contact details, session tokens, VIP fields, a topic count
 * and a lollipop balance that useLollipop spends. Most members are plain accessors. getAuth_status
 * adjusts the stored status before returning it.
 */
package making.mf.com.build.data.entity;

  public class UserEntity extends InfoEntity
  {
    private String background;
    private String phone;
    private String rc_token;
    private String token;
    private String wechat;
    /**
     * Defaults to -1, which getAuth_status returns unchanged.
     */
    private int auth_status = -1;
    private int created = 0;
    private int lollipop;
    private int vip_expire_time;
    private int vip_level;
    private String pid;
    private int topic_num;
    
    /**
     * A gender of 0 with a status of 0 reports 1. Every other combination returns the stored
     * status.
     */
    public int getAuth_status()
    {
      if ((this.gender == 0) && (this.auth_status == 0)) {
        return 1;
      }
      return this.auth_status;
    }
    
    public String getBackground()
    {
      return this.background;
    }
    
    public int getExpire()
    {
      return this.vip_expire_time;
    }
    
    public int getLollipop()
    {
      return this.lollipop;
    }
    
    public String getPhone()
    {
      return this.phone;
    }
    
    public String getPid()
    {
      return this.pid;
    }
    
    public String getRc()
    {
      return this.rc_token;
    }
    
    public int getRegist()
    {
      return this.created;
    }
    
    public String getToken()
    {
      return this.token;
    }
    
    public int getTopic_num()
    {
      return this.topic_num;
    }
    
    public int getVip_level()
    {
      return this.vip_level;
    }
    
    public String getWechat()
    {
      return this.wechat;
    }
    
    public void setBackground(String background)
    {
      this.background = background;
    }
    
    public void setPhone(String phone)
    {
      this.phone = phone;
    }
    
    public void setRc(String rcToken)
    {
      this.rc_token = rcToken;
    }
    
    public void setToken(String token)
    {
      this.token = token;
    }
    
    public void setTopic_num(int topicNum)
    {
      this.topic_num = topicNum;
    }
    
    /**
     * Subtracts only when the balance is strictly greater than the amount. Otherwise the balance
     * becomes 0. For example, a balance of 5 and an amount of 5 gives 0, and a balance of 3 and an
     * amount of 7 also gives 0.
     */
    public void useLollipop(int amount)
    {
      if (this.lollipop > amount)
      {
        this.lollipop -= amount;
        return;
      }
      this.lollipop = 0;
    }
  }
