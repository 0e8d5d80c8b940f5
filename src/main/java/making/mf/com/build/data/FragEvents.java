package making.mf.com.build.data;

/**
 * Flag_ events use 2000 to 2018 and Action_ events use 2100 to 2111. Every value is unique, so
 * fromFlag maps a flag back to exactly one event.
 */
public enum FragEvents
{
   Flag_Task(2000),
  Flag_Data(2001),
  Flag_Info(2002),
  Flag_Photo(2003),
  Flag_Safe(2004),
  Flag_Set(2005),
  Flag_Msg(2006),
  Flag_Bind(2007),
  Flag_Pwd(2008),
  Flag_Feedback(2009),
  Flag_Duty(2010),
  Flag_About(2011),
  
  Flag_Online(2012),
  Flag_Active(2013),
  Flag_Rule(2014),
  Flag_Order(2015),
  FLag_Server(2016),
  Flag_Album(2017),
  Flag_Scan(2018),
  
  Action_Info(2100),
  Action_Bind(2101),
  Action_News(2102),
  Action_Data(2103),
  Action_Logout(2104),
  Action_Pay(2105),
  Action_VIP(2106),
  Action_CONNECT(2107),
  
  Action_CHECK_OK(2108),
  Action_CHECK_FAIL(2109),
  Action_WX_ORDER(2110),
  Action_ALY_ORDER(2111);

  private int value = 0;
  
  private FragEvents(int value)
  {
    this.value = value;
  }

  // Looks up the event for a flag value, falling back to Flag_Task
  public static FragEvents fromFlag(int flag)
  {
    for (FragEvents event : values())
    {
      if (flag == event.getFlag())
      {
        return event;
      }
    }
    // A miss cannot be told apart from a real 2000 flag, because both return Flag_Task.
    return Flag_Task;
  }

  public int getFlag()
  {
    return this.value;
  }
}
