/*
 * Queries the manager for one certificate's CSR status on a separate thread and prints it, tagged
 * with the thread number.
 */
package com.dordavia.telluride.security.comodo;

public class CSRStatusThread extends Thread {
	
	ComodoManager manager = null;
	String certID = null;
	int id = 0;
	
	public CSRStatusThread( ComodoManager manager, String certID,int id ) {
		this.manager = manager;
		this.certID = certID;
		this.id = id;
		// The thread starts only after the fields are set, so run() sees them; its output may
		// appear before this print.
		start();
		System.out.println( "Object Created" );
	}
	
	public void run() {
		try {
			System.out.println( "Thread [" + id + "]'s Status = " + manager.getCSRStatus( certID ) );
			System.out.println( "Looping Completed" );
		}
		catch ( Exception e ) {
			e.printStackTrace();
		}
	}

}
