/*
 * Holds one contact list entry and stores it as a "name|id" text.
 */
package Plugins.jMailAgent.agent;

public class Contact
{
  int id;
  int flags = 0;
  String name;
  int contactCount = 0;
  int onlineCount = 0;
  boolean expanded = true;
  
  public Contact(int id, int flags, String name) {
    this.id = id;
    this.flags = flags;
    this.name = name;
  }
  
  /**
   * Parses the form serialize writes: "Friends|3" gives name "Friends" and id 3; a text without
   * '|' makes substring throw.
   */
  public Contact(String text) {
    int b = 0;int e = 0;
    e = text.indexOf('|', b);
    name = text.substring(b, e++);
    id = Integer.parseInt(text.substring(e));
  }
  
  public String serialize()
  {
    return new StringBuffer(name).append('|').append(id).toString();
  }
}
