/*
 * Draws album art over the top 80% of the view, a row of 25 vertical bars whose heights come from
 * barLevels, and an axis line along the bottom edge. Each bar is a bitmap filled from a shared
 * color table that CCommandFramework builds on the first spectrum draw after each onMeasure, so
 * measuring must come before that draw. setShowSpectrum launches a SpectrumUpdateTask whenever
 * taskRunning is false. The paused and showSpectrum flags only control whether the bars are drawn.
 */
package com.pellatia.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class SpectrumView extends View {
	
	private float 	viewWidth, viewHeight;
	private float 	xPos;
	private float	startX;
	private float	barWidth;
	private float	spectrumWidth;
	private float	spectrumHeight;
	private float	labelHeight;
	private float	barSpacing;
	private int 	barHeight;
	private int 	barIndex;
	private Paint	axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG); 
    private Paint	barPaint  = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint   glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    
    private Bitmap albumArt	  = null;
    
    boolean 		showSpectrum = false;
    boolean			paused		 = false;
    boolean 		taskRunning  = false;
    
    private byte []	colorTable;
    /**
     * One level per bar; onDraw multiplies each level by scale, so a level of 40 reaches the full
     * bar height.
     */
    int  []			barLevels		= new int[25];
    
    private int 	maxBarHeight;
    private int 	bytesPerPixel	= 4;
    private Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;
    private int 	rowBytes;
    private int 	colorTableSize;
    private float 	scale;
    private boolean needsColorTable = true;
    
    public SpectrumView(Context context) {
        super(context);
        initPaints();
    }
 
    public SpectrumView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }
 
    public SpectrumView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }
 
    private void initPaints() {
        axisPaint.setColor(Color.rgb(28, 129, 160));
        axisPaint.setStrokeWidth(2);
        axisPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getContext().getResources().getDisplayMetrics()));

        barPaint.setColor(Color.rgb(234, 234, 234));
        barPaint.setAlpha(200);
        glowPaint.setColor(Color.rgb(28, 129, 160));
        glowPaint.setAlpha(200);
        
        // These are defaults until onMeasure replaces them with the real size.
        viewWidth=240;
        viewHeight=240;
        spectrumHeight = viewHeight * (float) 0.8;        
    }

    public final int getSpectrumHeight(){
    	return  (int) spectrumHeight;
    }
    
    public final void setPaused(boolean paused)
    {
    	this.paused=paused;
    }
    
    public final int getViewWidth()
    {
    	return (int)viewWidth;
    }
    
    /**
     * Returns the view's own copy, which releaseAlbumArt and setAlbumArtImage recycle.
     */
    public final Bitmap getAlbumArt()
    {
    	return this.albumArt;
    }
    
    public final void releaseAlbumArt()
    {
		if (albumArt != null)
		{
			albumArt.recycle();
			albumArt = null;
		}
    }
 	
	@Override
	protected void onDraw(Canvas canvas)
	{
        if (albumArt != null)
        {
        	// We just draw albumArt in the main background.
        	canvas.drawBitmap( albumArt, null, new RectF(0f, 0f, spectrumWidth, spectrumHeight), null);        	
        }
        else
        {
        	canvas.drawColor(Color.argb(0, 0, 0, 0));
        }
        if (showSpectrum && !paused )
        {
        	// The color table is built on the first draw that shows the spectrum after onMeasure
        	// set its sizes.
        	if(needsColorTable)
        	{
	        	CCommandFramework cmdFramework=new CCommandFramework();
        		colorTable=new byte[colorTableSize];
        		cmdFramework.Pellatia_Command_GenerateColorTable(colorTable,maxBarHeight, (int)barWidth);
        		needsColorTable=false;
        	}
        	try
        	{
            	xPos=startX;
            	for (barIndex=0; barIndex < 25; barIndex++) {
    	            // Scale the height
    				barHeight = (int)(barLevels[barIndex] * scale);
    				
    				if (barHeight>=maxBarHeight)
    					barHeight=maxBarHeight;
    				Bitmap bm=null;
    				if (barHeight>0)
    				{
    		            bm=Bitmap.createBitmap((int)barWidth, barHeight, this.bitmapConfig);
    		            ByteBuffer buf;
    		    		if (bm != null)
    		    		{
    		    			// Skipping the top maxBarHeight - barHeight rows leaves the table's
    		    			// bottom rows. For example, with maxBarHeight 80, barHeight 60 and
    		    			// barWidth 17, rowBytes is 68, the offset is 1360 and the size is
    		    			// 4080, ending at row 80.
    		    			int offset=rowBytes * (maxBarHeight - barHeight);
    		    			int Size=rowBytes*barHeight;
    		    			buf = ByteBuffer.allocate(Size);   
    		    			// Seeking for the color we want to use for the current bar height.
    		    			buf.put(colorTable,offset,Size);                       
    		                ((Buffer) buf).flip();  
    		                bm.copyPixelsFromBuffer(buf);  
    		    		}
    					
	        			// Bars hang from y = viewHeight - barHeight, so the bottom of each bar
	        			// sits on the axis line.
	        			if (bm!=null)
	                        canvas.drawBitmap(bm,xPos,viewHeight - barHeight,barPaint);
    				}
    				// Shift the x position before drawing the next bar
    				xPos = xPos + barSpacing + barWidth;
            	}
        	}
        	catch(Exception e)
        	{
        		// A failure skips the rest of the bars for this frame, but the axis is still
        		// drawn.
        		e.printStackTrace();
        	}
        }
        // Finally draw the horizontal axis line
        canvas.drawLine(0, viewHeight, viewWidth, viewHeight, axisPaint);
    }
    
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
		viewWidth = MeasureSpec.getSize(widthMeasureSpec);
		viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        
		barSpacing = (float)2.0;   
		// Leaves 2 px before, between and after the 25 bars; for example, a width of 480 gives
		// (480 - 52) / 25 = 17 px with integer division.
		barWidth = (int)(viewWidth - (26 * barSpacing)) / 25;
		barPaint.setStrokeWidth(barWidth);
		glowPaint.setStrokeWidth(barWidth);
    	spectrumHeight = viewHeight * (float) 0.8;    	
        labelHeight = viewHeight - spectrumHeight;
        
    	spectrumWidth=viewWidth;
    	startX=barSpacing;
    	
		// Scale the height
		scale = (labelHeight / 40); 
		// The bars use the bottom 20% strip: with a height of 400, labelHeight is 80, scale is 2
		// and bars are capped at 80 px.
		maxBarHeight=(int)labelHeight;
		// Four bytes per pixel matches ARGB_8888; the table holds maxBarHeight rows of rowBytes
		// each, plus one byte.
		colorTableSize=maxBarHeight * (int)barWidth*bytesPerPixel +1;
		rowBytes=(int) barWidth * bytesPerPixel;
		needsColorTable=true;
	}
	
	public void setAlbumArtImage(Bitmap image)
	{
	    if (image != null){
	        if (albumArt != null)
	        {
	        	albumArt.recycle();
	        	albumArt = null;
	        }
	        // The art is copied, so the caller keeps its own bitmap; a null image leaves the
	        // current art in place.
	        albumArt = image.copy(image.getConfig(), false);
	    }
	    invalidate();

	}
	
	public void setNullAlbumArt()
	{
	    if (albumArt != null)
	    {
	    	albumArt.recycle();
	    	albumArt = null;
	    }
	    invalidate();

	}

	public void setShowSpectrum(boolean Show)
	{
		showSpectrum=Show;
		if (!this.taskRunning)
		{
        	// The poller loops while the spectrum shows: on the serial executor it would hold back every later task.
        	new SpectrumUpdateTask(this).executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
		}
	};
}
