package making.mf.com.build.data;

/**
 * A city under an AddressJsonRoot province.
 */
public class AddressJsonSub
{
  /**
   * Filled by Gson from the "name" key and has no setter.
   */
  private String name;
  
  public String getName()
  {
    return this.name;
  }
}
