/*
 * Holds one named entry with an int type and a list of AddressJsonSub children, through plain
 * getters and setters only; no field is checked, and sub stays null until setSub is called.
 */
package making.mf.com.build.data;

import java.util.List;

public class AddressJsonRoot
{
  private String name;
  private List<AddressJsonSub> sub;
  private int type;
  
  public String getName()
  {
    return this.name;
  }
  
  public List<AddressJsonSub> getSub()
  {
    return this.sub;
  }
  
  public int getType()
  {
    return this.type;
  }
  
  public void setName(String name)
  {
    this.name = name;
  }
  
  public void setSub(List<AddressJsonSub> sub)
  {
    this.sub = sub;
  }
  
  public void setType(int type)
  {
    this.type = type;
  }
}
