/*
 * Caches three lists: user items with descriptions, a pool of name and URL pairs in call, and a
 * pool of spare words. No setters are shown for these lists. Every lookup scans list in order and
 * returns the first match for a user id. getCall and setNewItem both consume their pools: each
 * call removes one entry, so repeated calls drain call and words. setNewItem also relies on
 * getUser to decide whether an id is already present.
 */
package making.mf.com.build.data.entity;

import android.net.Uri;
import android.text.TextUtils;

import io.rong.imlib.model.UserInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import making.mf.com.build.core.QiniuUploader;

public class CacheData
{
  private List<Vedio> call;
  private List<Item> list;
  private List<String> words;
  private int status = 0;
  
  /**
   * Returns false when list is null or the id is empty, without scanning.
   */
  public boolean containUser(String userId)
  {
    if ((this.list != null) && (!TextUtils.isEmpty(userId)))
    {
      Iterator<Item> iterator = this.list.iterator();
      while (iterator.hasNext())
      {
        if (TextUtils.equals(iterator.next().item, userId)) {
          return true;
        }
      }
    }
    return false;
  }
  
  /**
   * Removes the entry it returns, so each call shrinks the pool. With 8 or 7 entries it takes the
   * head, and otherwise a random index. Starting from 8 entries, the first two calls return the
   * first two entries in order, and from size 6 down the picks are random. Returns null when call
   * is null or empty.
   */
  public String[] getCall()
  {
    String[] nameAndUrl = null;
    if ((this.call != null) && (this.call.size() > 0))
    {
      Vedio vedio;
      if (this.call.size() == 8) {
        vedio = this.call.remove(0);
      } else if (this.call.size() == 7) {
        vedio = this.call.remove(0);
      } else {
        vedio = this.call.remove(new Random().nextInt(this.call.size()));
      }
      nameAndUrl = new String[] { vedio.name, vedio.url };
    }
    return nameAndUrl;
  }
  
  /**
   * Returns the des of the first item whose id matches, or null when there is no match.
   */
  public String getDes(String userId)
  {
    if ((this.list != null) && (!TextUtils.isEmpty(userId)))
    {
      Iterator<Item> iterator = this.list.iterator();
      while (iterator.hasNext())
      {
        Item item = iterator.next();
        if (TextUtils.equals(item.item, userId)) {
          return item.des;
        }
      }
    }
    return null;
  }
  
  /**
   * Builds a new list of ids in list order. It returns null, not an empty list, when list is null,
   * and an empty list when list has no items.
   */
  public List<String> getItems()
  {
    List<String> items = null;
    if (this.list != null)
    {
      items = new ArrayList<String>();
      Iterator<Item> iterator = this.list.iterator();
      while (iterator.hasNext())
      {
        Item item = iterator.next();
        items.add(item.item);
      }
    }
    return items;
  }
  
  public int getStatus()
  {
    return this.status;
  }
  
  /**
   * Matches only items with a non-empty avatar, so an id whose avatar is empty yields null as if
   * absent. Because setNewItem tests presence through this method, such an id can be appended
   * again.
   */
  public UserInfo getUser(String userId)
  {
    if ((this.list != null) && (!TextUtils.isEmpty(userId)))
    {
      Iterator<Item> iterator = this.list.iterator();
      while (iterator.hasNext())
      {
        Item item = iterator.next();
        if ((TextUtils.equals(item.item, userId)) && (!TextUtils.isEmpty(item.avatar)))
        {
          UserInfo userInfo = new UserInfo(item.item, item.name, Uri.parse(item.avatar));
          // Relative avatar paths are turned into full URLs
          if (!item.avatar.startsWith("http")) {
            userInfo.setPortraitUri(Uri.parse(QiniuUploader.buildUrl(item.avatar)));
          }
          return userInfo;
        }
      }
    }
    return null;
  }
  
  /**
   * Applies the same match rule and avatar URL handling as getUser, then copies age, height and
   * interest into a new UserEntity.
   */
  public UserEntity getUserEntity(String userId)
  {
    if ((this.list != null) && (!TextUtils.isEmpty(userId)))
    {
      Iterator<Item> iterator = this.list.iterator();
      while (iterator.hasNext())
      {
        Item item = iterator.next();
        if ((TextUtils.equals(item.item, userId)) && (!TextUtils.isEmpty(item.avatar)))
        {
          UserEntity userEntity = new UserEntity();
          userEntity.setId(userId);
          userEntity.setName(item.name);
          userEntity.setPortrait(item.avatar);
          if (!item.avatar.startsWith("http")) {
            userEntity.setPortrait(QiniuUploader.buildUrl(item.avatar));
          }
          userEntity.setAge(item.age);
          userEntity.setHeight(item.height);
          userEntity.setInsterest(item.interest);
          return userEntity;
        }
      }
    }
    return null;
  }
  
  /**
   * Adds an item only when words is non-empty, and each added item consumes one word. As a result,
   * at most as many items can be added as there were words. infoEntity, words and list must be
   * non-null, or a NullPointerException is thrown.
   */
  public void setNewItem(InfoEntity infoEntity)
  {
    if ((getUser(infoEntity.getId()) == null) && (this.words.size() > 0))
    {
      Item item = new Item();
      item.item = infoEntity.getId();
      // The minute runs from 0 to 59. For example, minute 37 with 5 words removes index 37 % 5 = 2.
      item.des = this.words.remove(Calendar.getInstance().get(Calendar.MINUTE) % this.words.size());
      item.name = infoEntity.getName();
      item.avatar = infoEntity.getPortrait();
      item.age = infoEntity.getAge();
      item.height = infoEntity.getHeight();
      item.interest = infoEntity.getInsterest();
      this.list.add(item);
    }
  }
  
  public void setStatus(int status)
  {
    this.status = status;
  }
  
  /**
   * The item field holds the user id that every lookup compares against.
   */
  private class Item
  {
    String age;
    String avatar;
    String des;
    int height;
    String interest;
    String item;
    String name;
    
    private Item() {}
  }
  
  /**
   * One name and URL pair, which getCall returns as a two-element array.
   */
  private class Vedio
  {
    String name;
    String url;
    
    private Vedio() {}
  }
}
