/*
 * A user profile whose identity is its id. compareTo, equals and hashCode all depend only on id,
 * so two instances with the same non-empty id count as the same user. The remaining fields are
 * plain values, except distance, which is chosen at random once and then kept.
 */
package making.mf.com.build.data.entity;

import android.net.Uri;
import android.text.TextUtils;

import io.rong.imlib.model.UserInfo;

import java.util.Random;

public class InfoEntity  implements Comparable<InfoEntity>
  {
    protected String age;
    protected String city;
    protected int gender;
    protected int height;
    protected String id;
    private String interest;
    private boolean liked = false;
    protected String name;
    protected String portrait;
    /**
     * A value of 0 means no distance has been chosen yet, and getDistanceKm fills it on first use.
     */
    private float distance = 0.0f;
    protected String salary;
    protected String work;
    
    /**
     * Returns only 0 or 1, never -1. It returns 0 only when both ids are equal and this id is
     * non-empty, so it signals a match rather than an ordering.
     */
    public int compareTo(InfoEntity other)
    {
      if ((other != null) && (!TextUtils.isEmpty(this.id)) && (TextUtils.equals(this.id, other.id)))
      {
        return 0;
      }
      return 1;
    }
    
    /**
     * Two entities are equal only when their ids match and are non-empty. An entity with a null or
     * empty id equals nothing.
     */
    public boolean equals(Object other)
    {
      return (other instanceof InfoEntity) && compareTo((InfoEntity) other) == 0;
    }
    
    /**
     * Equal entities share the same id, so they hash alike.
     */
    public int hashCode()
    {
      return this.id == null ? 0 : this.id.hashCode();
    }
    
    public String getAge()
    {
      return this.age;
    }
    
    public String getCity()
    {
      return this.city;
    }
    
    /**
     * The first call picks 1.5 + n/10 for n from 0 to 49, giving 1.5 to 6.4. For example, n = 20
     * gives 3.5, and the method returns "3.5km以外". Later calls reuse the stored value.
     */
    public String getDistanceKm()
    {
      if (this.distance == 0.0F) {
        this.distance = (1.5F + new Random().nextInt(50) / 10.0F);
      }
      return this.distance + "km以外";
    }
    
    public int getGender()
    {
      return this.gender;
    }
    
    /**
     * Any odd gender, negative included, maps to 男. Every even value, including 0, maps to 女.
     */
    public String getGenderString()
    {
      String str = "女";
      if (this.gender % 2 != 0) {
        str = "男";
      }
      return str;
    }
    
    public int getHeight()
    {
      return this.height;
    }
    
    public String getId()
    {
      return this.id;
    }
    
    public String getInsterest()
    {
      return this.interest;
    }
    
    /**
     * Uses portrait as stored, without the buildUrl step that CacheData applies to relative paths.
     * The portrait URI stays null when portrait is empty.
     */
    public UserInfo getMsgUser()
    {
      UserInfo userInfo = new UserInfo(this.id, this.name, null);
      if (!TextUtils.isEmpty(this.portrait)) {
        userInfo.setPortraitUri(Uri.parse(this.portrait));
      }
      return userInfo;
    }
    
    public String getName()
    {
      return this.name;
    }
    
    public String getPortrait()
    {
      return this.portrait;
    }
    
    public String getSalary()
    {
      return this.salary;
    }
    
    public String getWork()
    {
      return this.work;
    }
    
    public boolean isLiked()
    {
      return this.liked;
    }
    
    public void setAge(String age)
    {
      this.age = age;
    }
    
    public void setCity(String city)
    {
      this.city = city;
    }
    
    public void setGender(int gender)
    {
      this.gender = gender;
    }
    
    public void setHeight(int height)
    {
      this.height = height;
    }
    
    public void setId(String id)
    {
      this.id = id;
    }
    
    public void setInsterest(String interest)
    {
      this.interest = interest;
    }
    
    public void setLiked(boolean liked)
    {
      this.liked = liked;
    }
    
    public void setName(String name)
    {
      this.name = name;
    }
    
    public void setPortrait(String portrait)
    {
      this.portrait = portrait;
    }
    
    public void setSalary(String salary)
    {
      this.salary = salary;
    }
    
    public void setWork(String work)
    {
      this.work = work;
    }
  }
