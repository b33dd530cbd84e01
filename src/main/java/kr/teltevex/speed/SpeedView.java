/*
 * Full-screen measuring overlay that turns a horizontal drag across a frame into a speed estimate.
 * onDraw computes the layout once after construction or relayout, then shades everything outside
 * the frame, outlines it, draws the marker box at the last touch point and writes the instant and
 * average speeds, the distance and optional hint labels. onTouch either opens the distance dialog
 * or resets on touch down and, on moves more than 20 ms apart inside the frame, converts pixel
 * displacement into metres or feet using the subject distance and camera angle. updateDistance
 * supplies that distance and the unit strings both use.
 */
package kr.teltevex.speed;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The view for speed measurement
 * 
 */
public final class SpeedView extends View implements View.OnTouchListener {

	/**
	 * Longer and shorter sides of the view; the frame runs along the longer side.
	 */
	private int 	maxSize, 
					minSize;

    /**
     * centerX and centerY hold the last accepted touch point, where the box is drawn; usableWidth
     * is the frame width that maps to the camera's full angle; averageSpeed stays in metres or
     * feet per second while averageDisplaySpeed is converted to km/h or mi/h.
     */
    private float 	marginX = 0, // for speed measure field top & left
					usableWidth,
					centerX = 0,
					centerY = 0,
					dragDeltaX = 0,
					distance = 0, // measurement distance from camera
					instantSpeed = 0,
					averageSpeed = 0,
					averageDisplaySpeed = 0,
					speedDistance;
	
	private String  distanceUnit, 
					speedUnit, 
					averageUnit, 
					distanceText, 
					instantText = "0", 
					averageText = "0",
					averageValueText = "0";
	
	/**
	 * touchState indexes titleLabels and subLabels for the hint text; sampleCount counts move
	 * samples since the last touch down.
	 */
	private int sampleCount = 0,
				touchState = BUTTON_MSG1,
				dpMargin = 0,
				bottomOffset = 0;
	
	/**
	 * Set on construction and by relayout; onDraw recomputes sizes only while it is true.
	 */
	private boolean needsLayout = true;
	
    /**
     * lastEventTime is when the last accepted touch event was processed; it both throttles events
     * and gives the time base for each speed sample.
     */
    private long lastEventTime = 0, eventTime = 0;
    
    private SoundPlayer listener;

    private final Paint paint;
    private final Rect bandRect;
    private Rect frameRect;
    
    private final int MASK_COLOR,
    				  FRAME_COLOR,
    				  WHITE_COLOR,
    				  ORANGE_COLOR;
    
    private static final int BUTTON_MSG1 =0;
    private static final int BUTTON_MSG2 =1;
    private static final int BUTTON_MSG3 =2;
    
    private String[] titleLabels, subLabels;
    
  	private Bitmap boxBitmap;
  	
  	SpeedHistory history = new SpeedHistory();
  	
  	/**
  	 * Ring of the last eight speed samples; a zero slot counts as not yet filled.
  	 */
  	private class SpeedHistory {
  		float[] speeds = new float[8];
  	  	int index = 0;
  	}

    private Context context;
    
    public SpeedView(Context context, AttributeSet attrs) {
    	super(context, attrs);
    	
    	this.context = context;
    	
        // Initialise paint objects
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bandRect = new Rect();
        frameRect = new Rect();

        // Get colours from colour resources 
        Resources r = this.getResources();
        MASK_COLOR = r.getColor(R.color.mask_color);  
        FRAME_COLOR = r.getColor(R.color.frame_color);
        WHITE_COLOR = r.getColor(R.color.white_color); 
        ORANGE_COLOR = r.getColor(R.color.orange_color);
       
        boxBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.box);
        
        titleLabels = new String[3];
        subLabels = new String[3];
        
        titleLabels[0] = this.context.getString(R.string.view_msg01_speed);
        subLabels[0] = this.context.getString(R.string.view_msg02_speed);
        
        titleLabels[1] = this.context.getString(R.string.view_msg11_speed);
        subLabels[1] = this.context.getString(R.string.view_msg12_speed);

        titleLabels[2] = this.context.getString(R.string.view_msg21_speed);
        subLabels[2] = this.context.getString(R.string.view_msg22_speed);
        
        setOnTouchListener(this);
        setFocusable(true);   
     }

	/**
	 * Uses a third of the banner height as the bottom offset; onDraw falls back to the full banner
	 * height only while the offset is still zero.
	 */
	protected void relayout() {
		bottomOffset = AppUtils.getBannerHeight(context)/3;
		needsLayout = true;         
        // Force redraw
        this.postInvalidate();
	}
	
	protected void setListener(SoundPlayer listener) {
		this.listener = listener;
	}

	@Override
	public void onDraw(Canvas canvas) {
		
		if(needsLayout) {
			maxSize = Math.max(getWidth(), getHeight());
			minSize = Math.min(getWidth(), getHeight());
			
			// larger margin on large or extra-large screens
			Resources resources = context.getResources();
			float density = resources.getDisplayMetrics().density;
			boolean isLarge = (resources.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_LARGE) == Configuration.SCREENLAYOUT_SIZE_LARGE;
			boolean isXLarge = (resources.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_XLARGE) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
			// The large and xlarge size values share bits, so the two flags differ exactly for
			// large (3 & 3 matches, 3 & 4 does not) and xlarge (4 & 3 is 0, 4 & 4 matches)
			// screens, which get 64 dp; normal and small get 48 dp.
			dpMargin = (int)(density * (isLarge != isXLarge ? 64.0f : 48.0f));
			bottomOffset = bottomOffset == 0 ? AppUtils.getBannerHeight(context) : bottomOffset; 
							
			// Half the box width plus one pixel, so the box centred on any point inside the frame
			// stays on screen.
			marginX = (boxBitmap.getWidth()/2)+1;

			// Example: with minSize 1080 and bottomOffset 160, the frame bottom is 864 - 40 = 824.
			frameRect.set((int)marginX,
    					(int)(dpMargin * (SmartSpeed.isSensor30 ? 1.9f : 1.6f)),
    					(int)(maxSize-marginX), 
    					minSize*4/5 - bottomOffset/4); 

			centerX = maxSize/2;	
			// Starts the box centred horizontally and half its height below the vertical middle.
			centerY = minSize/2 + boxBitmap.getHeight()/2;
			usableWidth = maxSize-(2*marginX);		
			       
            needsLayout = false;
		}
		
		// Draw translucent background behind the ruler
        paint.setColor(MASK_COLOR);
        
        // Top band
        bandRect.set(0, 0, maxSize, frameRect.top);
        // Four bands cover the whole view except the frame: above, left, right and below it.
        canvas.drawRect(bandRect, paint);

        bandRect.set(0, frameRect.top, frameRect.left, frameRect.bottom+1);
        canvas.drawRect(bandRect, paint);
              
        bandRect.set(frameRect.right+1, frameRect.top, maxSize, frameRect.bottom+1);
        canvas.drawRect(bandRect, paint);
        
        // Bottom band
        bandRect.set(0, frameRect.bottom+1, maxSize, minSize);
        canvas.drawRect(bandRect, paint);
        
        // frame
        paint.setColor(FRAME_COLOR);
        paint.setStrokeWidth(3);
        paint.setStyle(Paint.Style.STROKE);
        
        // Draw ruler top frame
        bandRect.set(frameRect.left, frameRect.top, frameRect.right, frameRect.bottom);
        canvas.drawRect(bandRect, paint);
        
        // draw circle box
        paint.setStrokeWidth(1);
        paint.setStyle(Paint.Style.FILL);
        
        // The box's top sits at centerY minus about 91% of its height, so the touch point falls
        // near the bottom of the box.
        canvas.drawBitmap(boxBitmap, centerX - (boxBitmap.getWidth()/2), centerY - (boxBitmap.getHeight()/1.1f), paint);
        
        paint.setTextSize(minSize/16.0f);        
        // instantText is already converted to km/h or mi/h, so it takes averageUnit; it is centred
        // above the box.
        canvas.drawText(instantText + averageUnit, 
        		(this.centerX - paint.measureText(instantText + averageUnit) / 2), 
        		(this.centerY - this.boxBitmap.getHeight() - (paint.measureText("M") * 1/5.0f)), paint); 
        		
        canvas.drawText(this.context.getString(R.string.average_msg), (frameRect.left * 1.5f), 
        		frameRect.top - (dpMargin * 0.57f), paint);		
        
        paint.setColor(WHITE_COLOR);
        paint.setTextSize(minSize/8.0f);
        
        // Converted average in large white text, placed after the average label.
        canvas.drawText(averageValueText + averageUnit, 
        		(frameRect.left * 2) + 
        		(paint.measureText(this.context.getString(R.string.average_msg) + " ") / 2),
        		frameRect.top - (dpMargin * 0.41f), paint);		
	
        paint.setTextSize(minSize/13.0f);
        
        // Unconverted running average in m/s or ft/s, right-aligned to the frame edge.
        canvas.drawText(averageText + speedUnit, 
        		frameRect.right - paint.measureText(averageText + speedUnit),
        		frameRect.top - dpMargin/10, paint);		
        		
        paint.setTextSize(minSize/18.0f);

        canvas.drawText(distanceText, marginX, 
        		(minSize * 11/12) - (bottomOffset * 2/3), paint);

		// touchState picks which pair of hint strings appears, right-aligned near the bottom.
		if(SmartSpeed.isExplain) {
	        paint.setColor(ORANGE_COLOR);
	        paint.setTextSize(minSize/21.0f);
	        
	        canvas.drawText(titleLabels[touchState],
	        		maxSize - marginX - paint.measureText(titleLabels[touchState]),
	        		(minSize * 8/9) - (bottomOffset * 2/3), paint);
	             
	        canvas.drawText(subLabels[touchState], 
	        		maxSize - marginX - paint.measureText(subLabels[touchState]),
	        		(minSize * 17/18) - (bottomOffset * 2/3), paint);	   
		}
        
	}
	
	/**
     * 
     * touch event
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {	
    	
    	final int action = event.getAction();
        final float touchX = event.getX();
        final float touchY = event.getY();
        
         eventTime = System.currentTimeMillis(); 
        
         // Touch down in the distance text area (left quarter, near the bottom) plays sound 0 if
         // enabled and opens DialogDistance, returning before the measurement reset below; the
         // bounds use integer division.
         if(action == MotionEvent.ACTION_DOWN && 
        		 (touchX > marginX && touchX < (marginX + (maxSize/4))) && 
        		 (touchY > (minSize * 8/9) - bottomOffset && touchY < (minSize * 17/18) - (bottomOffset * 2/3))) {
        
        	if(listener != null && SmartSpeed.isEffectDistance)
    			listener.playSound(0);    		    
    		
        	context.startActivity(new Intent(context, DialogDistance.class));
        	
        	return true;
         }

        // Any other touch down clears the history ring and all speeds and texts, starting a new
        // measurement.
        if(action == MotionEvent.ACTION_DOWN) {       	        	     
            for (int i = 0; i < history.speeds.length; i++)
            	history.speeds[i] = 0;
            
            history.index = 0;
            sampleCount = 0;
        	touchState = BUTTON_MSG2;
        	averageDisplaySpeed = 0;
        	averageSpeed = 0;
        	instantSpeed = 0;
        	averageValueText = AppUtils.ONE_DECIMAL_FORMAT.format(0.0);
        	averageText = averageValueText;
        	instantText = averageValueText;
        
        } else if(action == MotionEvent.ACTION_UP) {
        	// On lift, exact equality with a coordinate of the last accepted point shows the first
        	// hint again; lifting left or right of the frame shows the third.
        	if(touchX == centerX || touchY == centerY) {
        		touchState = BUTTON_MSG1; 
        	} else if (touchX < frameRect.left || touchX > frameRect.right) {
        		touchState = BUTTON_MSG3; 
        	}
        }
 	
    	// Only events more than 20 ms after the last accepted one are handled, which also keeps
    	// deltaTime above 20 ms in the speed formula.
    	if(eventTime - lastEventTime > 20) {
    		if(touchX >= frameRect.left && touchX <= frameRect.right && 
					touchY > frameRect.top && touchY < frameRect.bottom) {
				
				if(action == MotionEvent.ACTION_MOVE){
					dragDeltaX = touchX - centerX;
	    	            
					long deltaTime = (eventTime - lastEventTime);         
					// Real width covered by the camera at the subject distance, 2·d·tan(angle/2);
					// at 10 m and a 60° angle this is about 11.55 m.
					double currentReal = distance * 2.0f * Math.tan(Math.toRadians(SmartSpeed.cameraAngle/2.0)); // theta/2,  devide 2
					                   
					// Angle in degrees of the drag midpoint from screen centre, scaled linearly so
					// the usable width spans cameraAngle; dividing by its cosine lengthens
					// off-centre displacements.
					float alpha = ((SmartSpeed.cameraAngle * (float)(maxSize/2 - (centerX + (dragDeltaX / 2))))) / usableWidth;
					double alphaToRadian = Math.toRadians(alpha);
					float alphaLength = Math.abs((float)(dragDeltaX / Math.cos(alphaToRadian)));
					
					// Pixel displacement scaled to real distance, then divided by time in seconds:
					// with 11.55 m over 1800 px, 90 px is about 0.58 m, and over 50 ms that is
					// about 11.55 m/s before calibrateFactor.
					speedDistance = (float)(currentReal * alphaLength / usableWidth);
		            instantSpeed = (speedDistance * 1000 / (float)deltaTime) * SmartSpeed.calibrateFactor; // SI meter
		            
		            // The first move after touch down is only counted, not stored or averaged.
		            if(sampleCount > 0) {
		            	
		            	// Index is advanced before writing, so the first stored sample goes to
		            	// slot 1 and writing wraps to slot 0 after slot 7.
		            	if(++history.index > history.speeds.length - 1)
		            		history.index = 0;
		            	history.speeds[history.index] = instantSpeed;
		
		            	float currentSum = 0;
		            	float currentMax = 0;
		            	float currentMin = 1000;
		            	boolean filled = true;

		            	// The scan stops at the first zero slot, so a move with no horizontal
		            	// displacement also leaves the ring counted as not full.
		            	for (float speed: history.speeds) {
		            		if(speed == 0) {
		            			filled = false;
		            			break;
		            		}
		            		
		            		currentSum += speed; 
		            		currentMax = Math.max(currentMax, speed);
		            		currentMin = Math.min(currentMin, speed);
		            	}
		            	
		            	// once the history is full, drop the highest and lowest sample
		            	if(filled)
		            		instantSpeed = (currentSum - currentMax - currentMin) / (history.speeds.length - 2);
						// Running mean over stored samples: sampleCount is 1 for the first, so the
						// average starts at that sample; with a previous average of 10 and
						// sampleCount 2, a new 13 gives (10 + 13) / 2 = 11.5.
						averageSpeed = ((averageSpeed * (sampleCount - 1)) + instantSpeed) / sampleCount;
				        averageText = AppUtils.ONE_DECIMAL_FORMAT.format(averageSpeed);
				        
						// Only the instant value and the displayed average are converted;
						// averageSpeed stays unconverted for the next update, and 0.6818 is
						// 3600/5280.
						if(SmartSpeed.distanceUnit == 0) {
							// m/s to km/h
							averageDisplaySpeed = averageSpeed * 3.6f;
					        instantSpeed = instantSpeed * 3.6f;
						} else {
							// ft/s to mi/h
							averageDisplaySpeed = averageSpeed * 0.6818f;
					        instantSpeed = instantSpeed * 0.6818f;
						}
					
				        averageValueText = AppUtils.ONE_DECIMAL_FORMAT.format(averageDisplaySpeed);
				        instantText = AppUtils.ONE_DECIMAL_FORMAT.format(instantSpeed);
				        
			        }
		            
		            sampleCount++;
				}
				
				// Every accepted event inside the frame, including touch down and lift, moves the
				// box to the touch point and becomes the origin of the next displacement.
				centerX = touchX;
				centerY = touchY;
    		}
    		 
    		// Redraws for every accepted event, even outside the frame.
    		postInvalidate();
    		
    		lastEventTime = System.currentTimeMillis();
    	}
    	
            	            	
        return true;
    }

    /**
     * Unit 0 selects metric strings, any other value imperial; the distance is kept as given and
     * used directly in the speed formula.
     */
    void updateDistance(float distance) {

    	this.distance = distance;
    	    	
        if(SmartSpeed.distanceUnit == 0) {
        	distanceUnit = " (m)"; 
        	speedUnit = " m/s";  
        	averageUnit = " ㎞/h";  
        } else {
        	distanceUnit = " (ft)"; 	
        	speedUnit = " ft/s";
        	averageUnit = " mi/h"; 	
        }
		
    	distanceText = this.context.getString(R.string.speed_distance) + " : " + 
    			AppUtils.ONE_DECIMAL_FORMAT.format(this.distance)+ distanceUnit;
    } 
}
