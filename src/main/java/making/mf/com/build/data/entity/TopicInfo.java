/*
 * A posted topic whose identity is its id, with the same 0-or-1 compareTo and id-based equals and
 * hashCode as InfoEntity. The read and praise getters do not simply return their stored fields:
 * the read count adds a share of the id, and the praise count is derived from it when none is
 * stored.
 */
package making.mf.com.build.data.entity;

import android.text.TextUtils;

import java.util.Random;

  public class TopicInfo implements Comparable<TopicInfo>
  {
    private int age;
    private String content;
    private long created;
    private int height;
    private String id;
    private int isPraise;
    private String name;
    private String portrait;
    private int praiseNum;
    private int readNum;
    private int status;
    private int type;
    private String uid;
    private String url;
    
    /**
     * Unlike InfoEntity, this checks that the other id is non-empty.
     */
    public int compareTo(TopicInfo other)
    {
      if ((other != null) && (!TextUtils.isEmpty(other.getId())) && (TextUtils.equals(other.getId(), getId())))
      {
        return 0;
      }
      return 1;
    }
    
    public boolean equals(Object other)
    {
      return (other instanceof TopicInfo) && compareTo((TopicInfo) other) == 0;
    }
    
    public int hashCode()
    {
      return this.id == null ? 0 : this.id.hashCode();
    }
    
    public int getAge()
    {
      return this.age;
    }
    
    public String getAvatar()
    {
      return this.portrait;
    }
    
    public int getHeight()
    {
      return this.height;
    }
    
    public String getId()
    {
      return this.id;
    }
    
    public String getName()
    {
      return this.name;
    }
    
    public int getPraiseNum()
    {
      // Without a stored count, a value derived from the read count is shown
      if (this.praiseNum == 0) {
        // Example: a read count of 40 and nextInt giving 5 returns 45 / 3 = 15. The result can
        // change from one call to the next.
        return (getReadNum() + new Random().nextInt(8)) / 3;
      }
      return this.praiseNum;
    }
    
    /**
     * Adds id % 100 when the id parses as an int. For example, readNum 10 and id "1234" give 10 +
     * 34 = 44. A null or non-numeric id throws, and then the stored count is returned unchanged.
     */
    public int getReadNum()
    {
      try
      {
        return this.readNum + Integer.valueOf(getId()) % 100;
      }
      catch (Exception e) {}
      return this.readNum;
    }
    
    public long getTime()
    {
      return this.created;
    }
    
    public String getUid()
    {
      return this.uid;
    }
    
    public String getUrl()
    {
      return this.url;
    }
    
    /**
     * Only the value 1 counts as praised.
     */
    public boolean isPraise()
    {
      return this.isPraise == 1;
    }
    
    public void setPraise(int isPraise)
    {
      this.isPraise = isPraise;
    }
    
    /**
     * Negative counts are stored as 0, which getPraiseNum then treats as having no stored count.
     */
    public void setPraiseNum(int praiseNum)
    {
      if (praiseNum >= 0)
      {
        this.praiseNum = praiseNum;
        return;
      }
      this.praiseNum = 0;
    }
    
    private class Pic
    {
      String id;
      String url;
      
      private Pic() {}
    }
  }
