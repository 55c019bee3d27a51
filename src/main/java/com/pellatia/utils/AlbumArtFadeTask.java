/*
 * Runs a fade between two tracks' album art on a background thread while a progress dialog is
 * shown. doInBackground loads both pictures, or a copy of a shared placeholder, through
 * loadAlbumArtOrPlaceholder. It then calls the framework's visual-effect command 30 times, passing
 * this task, and publishes m_bmpResult after each step so that onProgressUpdate draws it on the
 * SpectrumView. On the fade and no-fade paths it then waits in awaitReady until markReady is
 * called, and onPostExecute shows the final picture, sends MSG_IMAGE_FADE_COMPLETE and dismisses
 * the dialog. setContext, setMessage and setMessenger must be called before execute, because those
 * callbacks use them without null checks.
 */
package com.pellatia.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.pellatia.wp.R;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class AlbumArtFadeTask extends AsyncTask<Object, Bitmap, Object>
{	
	/**
	 * context is used for the dialog and for loading pictures in the background; appContext is
	 * used only for placeholders in the UI-thread callbacks.
	 */
	private Context context, appContext;
	private String message;
	private ProgressDialog progressDialog = null;
	private CCommandFramework framework = null;
	/**
	 * The two indexes are track indexes passed to the framework's track-info requests; width and
	 * height size every loaded or placeholder bitmap and are passed to the effect command.
	 */
	private int prevIndex, newIndex, width, height;

	/**
	 * All three bitmaps belong to this task: recycleBitmaps recycles and nulls each one.
	 */
	public Bitmap m_bmpResult = null;
	public Bitmap m_bmpPrev = null, m_bmpNew = null;
	private SpectrumView albumArtView = null;
	private Messenger replyMessenger = null;
	/**
	 * ready is set by markReady and polled by awaitReady; cancelled is set by cancel and checked
	 * before each fade step. onPreExecute clears both.
	 */
	private boolean ready, cancelled;
	
	public static final int MSG_IMAGE_FADE_COMPLETE = 100;
	
	/**
	 * Passed unchanged to the effect command on every step.
	 */
	private int effectId = 10;
	
	public AlbumArtFadeTask(int prevIndex, int newIndex, View albumArtView, CCommandFramework framework, Context appContext, int iWidth, int iHeight)
	{
		super();
		this.prevIndex = prevIndex;
		this.newIndex = newIndex;
		this.albumArtView = (SpectrumView)albumArtView;
		this.framework = framework;
		this.appContext = appContext;
		width = iWidth;
		height = iHeight;
	}

	public void setContext( Context context )
	{
		this.context = context;
	}
	
	/**
	 * A null argument is ignored. When prevIndex equals newIndex, this must be given a non-null
	 * bitmap first, because doInBackground then copies m_bmpPrev.
	 */
	public void setPrevBitmap( Bitmap bmp ) 
	{
		if( bmp != null )
			m_bmpPrev = Bitmap.createBitmap( bmp );
	}
	
	public void setMessenger( Messenger replyMessenger  ) 
	{
		this.replyMessenger = replyMessenger;
	}

	public void setAlbumArtView( SpectrumView albumArtView ) 
	{
		this.albumArtView = albumArtView;
	}

	public void setMessage( String msg  ) 
	{
		message = msg;
	}
	
	/**
	 * Only sets the flag; it does not cancel the AsyncTask. The loop returns 2 at its next step,
	 * and onPostExecute still runs, leaving the image as it is, sending the message and dismissing
	 * the dialog.
	 */
	public void cancel() 
	{
		cancelled = true;
	}
	
	public Bitmap getResult() 
	{
		return m_bmpResult;
	}
	
	@Override
	protected void onPreExecute()
	{
		// Because ready is reset here, a markReady call made before execute is lost and the task
		// waits for a later call.
		ready = false;
		cancelled = false;

    	progressDialog = new ProgressDialog( context );
        progressDialog.setTitle("");
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.getWindow().setGravity(Gravity.BOTTOM); 
        // Clearing the dim and blur flags keeps the album art behind the dialog visible while it
        // fades.
        progressDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND | WindowManager.LayoutParams.FLAG_BLUR_BEHIND); 
        progressDialog.show();		
	}
	
	@Override
	protected void onCancelled() 
	{
		super.onCancelled();
	}
	
	// Returns 0 when no fade is needed, 1 when the fade finished, 2 when cancelled and -1 on a bitmap error
	@Override
	protected Object doInBackground(Object... params) 
	{
		// For the same track nothing is loaded: the result is a copy of the bitmap given to
		// setPrevBitmap. Returning 0 makes onPostExecute leave the view unchanged.
		if( prevIndex == newIndex ) 
		{
			m_bmpResult = Bitmap.createBitmap( m_bmpPrev );
			
			awaitReady();
			
			return 0;
		}
		
		// One-element arrays act as out parameters that report whether a placeholder was used.
		boolean bIsPrevPlaceHolder[] = new boolean[1];
		m_bmpPrev = loadAlbumArtOrPlaceholder( context, framework, prevIndex, width, height, bIsPrevPlaceHolder );
		boolean bIsNewPlaceHolder[] = new boolean[1];
		m_bmpNew = loadAlbumArtOrPlaceholder( context, framework, newIndex, width, height, bIsNewPlaceHolder );
			
		// If both tracks lack art there is nothing to fade between, so the result is a copy of the
		// previous placeholder.
		if( bIsPrevPlaceHolder[0] && bIsNewPlaceHolder[0] )
		{
			m_bmpResult = Bitmap.createBitmap( m_bmpPrev );
			
			awaitReady();
			
			return 0;
		}
		
		m_bmpResult = Bitmap.createBitmap( m_bmpNew );
		
		if(m_bmpPrev==null || m_bmpNew==null || m_bmpResult==null) 
		{
			recycleBitmaps();
			
			return -1;
		}
			
		int iIterationNo;
		// 30 steps with 75 ms of sleep each take at least 30 × 75 = 2250 ms, plus the time the
		// effect command needs.
		for(iIterationNo = 0;iIterationNo < 30; iIterationNo++) 
		{
			if(cancelled) 
				return 2;
				
			// A non-zero status recycles all three bitmaps and leaves the loop, but the method
			// still returns 1. onPostExecute then finds m_bmpNew null and shows a placeholder.
			if( framework.Pellatia_Command_SetVisualEffect( iIterationNo, 30, effectId, width, height, this ) != 0 )
			{
				recycleBitmaps();
				
				break;
			}
			
			// The same m_bmpResult object is published on every step. The UI thread draws whatever
			// it holds when onProgressUpdate runs.
			publishProgress( m_bmpResult );
			try 
			{
				Thread.sleep(75);
			} catch (InterruptedException e) 
			{
				// An interrupt is only logged, and the fade goes on.
				e.printStackTrace();
			}
		}

		awaitReady();

		return 1;
	}
	
	// Blocks until markReady() has been called
	private void awaitReady()
	{
		// Polling once a second can delay completion by up to a second after markReady. Without a
		// markReady call the method never returns.
		while( !ready )
		{
			try 
			{
				Thread.sleep(1000);
			} catch (InterruptedException e) 
			{
				e.printStackTrace();
			} 
		}
	}

	@Override
	protected void onPostExecute(Object result) 
	{
		// Only a finished fade (1) sets the final image; results 0, 2 and -1 leave the view as it
		// is.
		if( ((Integer)result) == 1 )
		{
			if( m_bmpNew != null )
				albumArtView.setAlbumArtImage( m_bmpNew );
			else 
			{
				Bitmap bmp = Bitmap.createBitmap( getPlaceholderBitmap( appContext, width, height ) );
				albumArtView.setAlbumArtImage( bmp );
				
				bmp.recycle();
			}
		}

		// The completion code travels in the data bundle under the key "msg", not in Message.what.
		Bundle data = new Bundle();
		Message msg = new Message();
		data.putInt("msg", MSG_IMAGE_FADE_COMPLETE );
		msg.setData(data);
		try {
			replyMessenger.send(msg);
		} catch (RemoteException e) 
		{
			e.printStackTrace();
		}
		
		if( progressDialog != null && progressDialog.isShowing() ) 
            progressDialog.dismiss();

	} 
	
	@Override
	protected void onProgressUpdate( Bitmap[] bmps ) 
	{
		// A null frame is replaced by a copy of the placeholder.
		if( bmps[0] != null )		
			albumArtView.setAlbumArtImage( bmps[0] );
		else 
		{
			Bitmap bmp = Bitmap.createBitmap( getPlaceholderBitmap( appContext, width, height ) );
			albumArtView.setAlbumArtImage( bmp );
			
			bmp.recycle();
		}
	}
	
	/**
	 * The placeholder is decoded once, converted to RGB_565, scaled to the size given on the first
	 * call, and cached. For example, a first call with 200×200 means a later call asking for
	 * 300×300 still gets 200×200, unless the cached bitmap has been released or recycled in
	 * between.
	 */
	private static Bitmap getPlaceholderBitmap( Context context, int iWidth, int iHeight )
	{
		if( sharedBitmap == null )
		{
			sharedBitmap = BitmapFactory.decodeResource( context.getResources(), R.drawable.albumart );
	
			sharedBitmap = sharedBitmap.copy(Bitmap.Config.RGB_565, false);
			sharedBitmap = Bitmap.createScaledBitmap( sharedBitmap, iWidth, iHeight, false );
		}
		
		// A recycled cached instance is decoded and scaled again, so callers always get a bitmap
		// they can draw.
		if( sharedBitmap.isRecycled() )
		{
			sharedBitmap = BitmapFactory.decodeResource( context.getResources(), R.drawable.albumart );
			
			sharedBitmap = sharedBitmap.copy(Bitmap.Config.RGB_565, false);
			
			sharedBitmap = Bitmap.createScaledBitmap( sharedBitmap, iWidth, iHeight, false );
		}
			
		return sharedBitmap;
	}
	
	/**
	 * The next getPlaceholderBitmap call rebuilds the placeholder at the size it is given.
	 */
	public static void releaseSharedBitmap()
	{
		if( sharedBitmap != null )
			sharedBitmap.recycle();
		
		sharedBitmap = null;
	}
	
	/**
	 * Issues track-info request 7 for the index before loading. The placeholder flag is thrown
	 * away.
	 */
	public static Bitmap loadAlbumArt( Context context, CCommandFramework framework, int iIndex, int iPicWidth, int iPicHeight )
	{
		framework.Pellatia_Command_GetTrackInfo(iIndex, 7, "");
		
		return loadAlbumArtOrPlaceholder( context, framework, iIndex, iPicWidth, iPicHeight, new boolean[1] );
	}

	/**
	 * Track-info requests 10, 11 and 12 give the file path, the byte offset and the byte length of
	 * the picture inside that file. The method reads that byte range, decodes it and scales it. In
	 * every failing case it returns a placeholder copy and sets bIsPlaceHolder[0] to true.
	 */
	private static Bitmap loadAlbumArtOrPlaceholder( Context context, CCommandFramework framework, int iIndex, int iPicWidth, int iPicHeight,  boolean bIsPlaceHolder[] )
	{
	    Bitmap picture=null;
	    byte []pictureByte = null;
	    String url = null;
	    int pictureSpecLength = 0;
	    int pictureSpecOffset = 0;
		
		url = framework.Pellatia_Command_GetTrackInfo(iIndex, 10,"");
		int pictureSpec[] = new int[1];
		framework.Pellatia_Command_GetTrackInfo(iIndex, 11, pictureSpec);
		pictureSpecOffset =  pictureSpec[0];
		
		int pictureSpecLen[] = new int[1];
		framework.Pellatia_Command_GetTrackInfo(iIndex, 12, pictureSpecLen);
		pictureSpecLength = pictureSpecLen[0];
			
		// An offset or length of zero or less means there is no embedded picture, so a placeholder
		// is used.
		if(pictureSpecOffset > 0 && pictureSpecLength > 0)
		{
			pictureByte = new byte[pictureSpecLength+1];
			InputStream is=null;
			
			try
			{
				is = new FileInputStream(url);
				is.skip(pictureSpecOffset);
				is.read(pictureByte, 0, pictureSpecLength);
				picture = BitmapFactory.decodeByteArray(pictureByte, 0, pictureSpecLength);
				
				if( picture != null )
				{
					Bitmap pictureCopy = picture.copy(Bitmap.Config.RGB_565, false);
					// createScaledBitmap returns its source when the size already matches, so the
					// intermediate copy is recycled only when it is a different object.
					picture = Bitmap.createScaledBitmap( pictureCopy, iPicWidth, iPicHeight, false );
					bIsPlaceHolder[0] = false;
					
					if (picture != pictureCopy)
						pictureCopy.recycle();
				}
				else 
				{
					// Bytes that do not decode to an image fall back to the placeholder.
					bIsPlaceHolder[0] = true;
					
					picture = Bitmap.createBitmap( getPlaceholderBitmap( context, iPicWidth, iPicHeight ) );
				}
					
			} catch (Exception e) 
			{
				e.printStackTrace();
				// Any exception, such as a missing file or a read error, also falls back to the
				// placeholder.
				bIsPlaceHolder[0] = true;
				
				picture = Bitmap.createBitmap( getPlaceholderBitmap( context, iPicWidth, iPicHeight ) );
			}
			finally
			{
				if(is!=null)
				{
					try {
						is.close();
					} catch (IOException e) 
					{
					}
				}
			}
		}
		else 
		{
			bIsPlaceHolder[0] = true;

			picture = Bitmap.createBitmap( getPlaceholderBitmap( context, iPicWidth, iPicHeight ) );
		}
			
		return picture;
	}
	
	/**
	 * One placeholder is shared by every task in the process.
	 */
	private static Bitmap sharedBitmap = null;
	
    /**
     * Each reference is nulled after it is recycled, so calling this again does nothing.
     */
    public void recycleBitmaps() 
	{
		if( m_bmpNew != null )
		{
			m_bmpNew.recycle();
			m_bmpNew = null;
		}

		if( m_bmpPrev != null )
		{
			m_bmpPrev.recycle();
			m_bmpPrev = null;
		}
		
		if( m_bmpResult != null )
		{
			m_bmpResult.recycle();
			m_bmpResult = null;
		}
	}

	/**
	 * Must be called after onPreExecute has run; it lets doInBackground return.
	 */
	public void markReady()
	{
		ready = true;
	}
}
