package Plugins.jMailAgent.agent;

public class Contact
{
  int index;
  int level = 0;
  String name;
  int pendingCount = 0;
  int sentCount = 0;
  boolean enabled = true;
  
  public Contact(int accountIndex, int type, String email) {
    index = accountIndex;
    level = type;
    name = email;
  }
  
  public Contact(String text) {
    int b = 0;int e = 0;
    e = text.indexOf('|', b);
    name = text.substring(b, e++);
    index = Integer.parseInt(text.substring(e));
  }
  
  public String serialize()
  {
    return new StringBuffer(name).append('|').append(index).toString();
  }
}
