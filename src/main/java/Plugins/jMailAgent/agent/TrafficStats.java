/*
 * Counts bytes sent and received in static counters, both for the session and in running totals
 * that persist in the "Traffic" record store under keys "ti", "to" and "sd". load must run before
 * save, or startDate is null when stored.
 */
package Plugins.jMailAgent.agent;

import java.util.Hashtable;

import Plugins.jMailAgent.forms.RecordStorage;

public class TrafficStats {
  public static int sessionIn = 0 ; // session inbound bytes
  public static int sessionOut = 0 ; // session outbound bytes
  public static int totalIn = 0 ; // total inbound bytes
  public static int totalOut = 0 ; // total outbound bytes
  public static String startDate ;

  public static void load() {
	  Hashtable data = (new RecordStorage("Traffic")).loadMap();
	  totalIn = Integer.parseInt(Stats.getStringOrDefault(data, "ti", "0"));
	  totalOut = Integer.parseInt(Stats.getStringOrDefault(data, "to", "0"));
	  // On first load, with nothing stored, the start date becomes the current date and time.
	  startDate = Stats.getStringOrDefault(data, "sd", Stats.formatDate() + " " + Stats.formatTime());
	  data = null;
  }

  public static void save() {
	  RecordStorage store = new RecordStorage("Traffic");
	  Hashtable data = new Hashtable(1);
	  data.put("ti", Integer.toString(totalIn));
	  data.put("to", Integer.toString(totalOut));
	  data.put("sd", startDate);
	  store.saveMap(data);
	  store = null;
	  data = null;

  }

  /**
   * Each call adds to both the session and the total counter.
   */
  public static void addInbound(int bytes) {
    sessionIn += bytes ;
    totalIn += bytes ;
  }
  public static void addOutbound(int bytes) {
    sessionOut += bytes ;
    totalOut += bytes ;
  }

  public static int getSessionKb() {
    // Integer division rounds down: 1500 bytes in plus 600 out gives 2100 / 1024 = 2.
    return (sessionIn + sessionOut) / 1024 ;
  }
}
