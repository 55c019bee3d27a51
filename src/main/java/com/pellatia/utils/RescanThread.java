package com.pellatia.utils;

import android.app.Activity;

/** Thread to do the actual rescan */
final class RescanThread extends Thread {
	/** Rescan mode; 0 for a normal rescan, any other value for a full rescan */
	private final int mode;
	/** Time of start of rescan*/
	private long startTime;
	/** Command framework module*/
	private CCommandFramework commandFramework = new CCommandFramework();
	/** Owning rescan mode listener*/
	private RescanModeListener owner;
	
	RescanThread(RescanModeListener owner, String threadName, int mode) 
	{
		super(threadName);
		
		this.owner = owner;
		this.mode = mode;
	}  
	
	/** The new thread will perform this method. This method will check the
	 * scan mode and start the appropriate rescan operation.*/ 
	@Override
	public final void run() 
	{

		// Mode 0 checks deleted tracks before sorting and rescanning, and the rescan result
		// becomes scannedTrackCount; any other mode rescans first and takes scannedTrackCount from the
		// record count.
		if (mode == 0) 
		{
			startTime = System.currentTimeMillis();
			
			owner.owner.deletedTrackCount = commandFramework.Pellatia_Command_Checkdeletedtrack();
			commandFramework.Pellatia_Command_Sort(4);
			owner.owner.scannedTrackCount = commandFramework.Pellatia_Command_RescanMedia(mode);
			((Activity) FavoriteMenu.appContext).setResult(-99);
			
			owner.owner.rescanMillis = System.currentTimeMillis() - startTime;
		} 
		else 
		{
			owner.owner.deletedTrackCount = 0;
			
			startTime = System.currentTimeMillis();
			commandFramework.Pellatia_Command_RescanMedia(mode);
			
			// The start time is reset here, so the reported time for a full rescan covers only the
			// sort and record count, not the rescan itself.
			startTime = System.currentTimeMillis();
			commandFramework.Pellatia_Command_Sort(4);
			((Activity) FavoriteMenu.appContext).setResult(-99);
			
			owner.owner.scannedTrackCount = commandFramework.Pellatia_Command_CheckNoRecords();
			
			owner.owner.rescanMillis = System.currentTimeMillis() - startTime;
		}
		
		// A title sort runs only when scannedTrackCount is positive, and its time is added onto the
		// rescanMillis already measured.
		if (owner.owner.scannedTrackCount> 0)
		{
			startTime = System.currentTimeMillis();			
			commandFramework.Pellatia_Command_Sort(0);
			
			owner.owner.rescanMillis = owner.owner.rescanMillis + ( System.currentTimeMillis() - startTime);
		}
		
		// Setting rescanFinished to a non-zero value ends the wait loop in RescanProgressTask, which
		// then resets it to 0.
		owner.owner.rescanFinished = 1; // forcing completion of all progress tasks
		interrupt();
		// The handler is messaged only after rescanFinished is set, so the handler runs after completion
		// has been signalled.
		owner.owner.handler.sendEmptyMessage(0);
	}

}
