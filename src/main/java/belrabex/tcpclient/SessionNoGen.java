/*
 * Counts up session numbers from 1 in a counter shared by all instances.
 */
package belrabex.tcpclient;

public class SessionNoGen {
	
	private static long sessionNo = 0;
	
	public synchronized long generateSessionNo() {
		sessionNo++;
		return sessionNo;
	}
	

}
