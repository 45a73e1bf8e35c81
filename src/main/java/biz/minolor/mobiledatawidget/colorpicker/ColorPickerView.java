/*
 * Draws a square colour wheel: a sweep of hues under a radial white-to-black shade, with a centre
 * circle showing the current pick. A touch outside the centre turns its angle into a hue and its
 * distance into a lighter or darker shade through interpolateColor, then repaints the centre. A
 * press that starts in the centre only draws a halo, and releasing it there reports the colour to
 * the listener. The rgb array and alphaColor are shared between picking, setAlphaColor and the
 * disabled drawing path.
 */
package biz.minolor.mobiledatawidget.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.view.MotionEvent;
import android.view.View;

public class ColorPickerView extends View {
	public static final boolean DEBUG = false;
	private static final double PI = Math.PI;	
	private static final String TAG = "ColorPicker View";
	
	/**
	 * Called only when a press that began in the centre circle is released inside it.
	 */
	public interface OnColorSelectListener {
		void colorSelect(int color);
	}
	private OnColorSelectListener mListener;
	
	private static final int VIEW_SIZE = 200; 
	private boolean enable = true;
	
	private Paint mPaint;
	private Paint mCenterPaint;
	private Paint mBlackTranspPaint;
	private int[] mColors;
	private int alphaColor = 0xFF;
	/**
	 * Scratch RGB of the last picked colour. It is shared by interpolateColor, setAlphaColor
	 * and the disabled drawing path.
	 */
	private final int rgb[] = new int[] {0, 0, 0};

	/** Radius of the view */
	private int viewRadius = VIEW_SIZE / 2;	
	private int centerRadius = VIEW_SIZE / 8;
	/**
	 * True while the current gesture began in the centre circle.
	 */
	private boolean mTrackingCenter;
	/**
	 * Whether the finger is inside the centre now; picks full or half alpha for the halo.
	 */
	private boolean mHighlightCenter;	
		
	public ColorPickerView(Context c) {
        super(c);
        init(Color.BLACK);
    }
	
    public ColorPickerView(Context c, int initialColor) {
        super(c);        
        init(initialColor);
    }
    
    private void init(int initialColor) {
    	// Sizing comes first so the radial shader is built for the real radius.
    	this.setWidthAndHeight(VIEW_SIZE);
    	 // Red at both ends closes the sweep without a seam.
    	 mColors = new int[] {
                 0xFFFF0000, 0xFFFF00FF, 0xFF7F00FF, 0xFF0000FF, 0xFF00FFFF,
                 0xFF00FF7F, 0xFF00FF00, 0xFFFFFF00, 0xFFFF7F00, 0xFFFF0000
     	};
    	mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Centred at the origin because onDraw moves the canvas origin to the view centre.
        Shader s = new SweepGradient(0, 0, mColors, null);

        mPaint.setShader(s);
        mPaint.setStyle(Paint.Style.FILL);
        createRadialPaint();

        mCenterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    	alphaColor = Color.alpha(initialColor);
    	rgb[0] = Color.red(initialColor);
    	rgb[1] = Color.green(initialColor);
    	rgb[2] = Color.blue(initialColor);
        mCenterPaint.setColor(initialColor);
        mCenterPaint.setStrokeWidth(5);
    }
    
    /**
     * Rebuilt on every size change, since the gradient radius is fixed into the shader; with CLAMP
     * the square's corners beyond viewRadius stay opaque black.
     */
    private void createRadialPaint() {
        // Paint which draws transparency effect into central color
        final int[] bgr = new int[] {
        	0xFFFFFFFF, // Argb(255,255,255,255)
        	0xB3FFFFFF, // Argb(179,255,255,255)
        	0x33FFFFFF, // Argb(51,255,255,255)
        	0x33000000, // Argb(51,0,0,0)
        	0xFF000000, // Argb(255,0,0,0)
        };
        final float[] posit = new float[] {0f, 0.25f, 0.5f, 0.75f, 1f};      
        mBlackTranspPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBlackTranspPaint.setShader(new RadialGradient(0, 0, viewRadius, bgr, posit, Shader.TileMode.CLAMP));
        mBlackTranspPaint.setStyle(Paint.Style.FILL);
    	
    }
	
    public void setColorChangedListener(OnColorSelectListener listener) {
		mListener = listener;
	}
   
    @Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		enable = enabled;
		this.invalidate();
	}

	/**
	 * Keeps the RGB in rgb and swaps only the alpha, showing the change at once in the centre
	 * circle.
	 */
	public void setAlphaColor(int alpha) {
    	alphaColor = alpha;
    	mCenterPaint.setColor(Color.argb(alphaColor, rgb[0], rgb[1], rgb[2]));
    	this.invalidate();
    }
    
    /**
     * width is the square's side: 200 gives viewRadius 100 and centerRadius 25.
     */
    public void setWidthAndHeight(int width) {
    	viewRadius = width / 2;
    	centerRadius = width / 8;
    	createRadialPaint();
    }
    
    /**
     * Returns the centre paint's colour, which is the dimmed grey once a disabled view has drawn.
     */
    public int getSelectedColor() {
    	return mCenterPaint.getColor();
    }
    
    @Override 
    protected void onDraw(Canvas canvas) {
        float r = viewRadius;
        
        canvas.translate(r, r);

        if(enable) {
        	canvas.drawRect(new RectF(-r, -r, r, r), mPaint);
 	} else {
 		// When disabled the hue layer is skipped, leaving only the shade, and the centre turns
 		// translucent dark grey; rgb is overwritten too, so a later setAlphaColor builds on grey
 		// 32 until a new pick.
 		final int dimmer = 32;
 		rgb[0] = dimmer;
 		rgb[1] = dimmer;
 		rgb[2] = dimmer;
        	mCenterPaint.setColor(Color.argb(0xC0, rgb[0], rgb[1], rgb[2]));
 	}
        canvas.drawRect(new RectF(-r, -r, r, r), mBlackTranspPaint);	    
        canvas.drawCircle(0, 0, centerRadius, mCenterPaint);
        
        // Selecting center circle
        if(enable) {
	        if(mTrackingCenter) {
	        	// setAlpha changes the paint colour, so the colour is saved and restored after the
	        	// halo to keep the fill and getSelectedColor unchanged.
	        	int color = mCenterPaint.getColor();
	            mCenterPaint.setStyle(Paint.Style.STROKE); 	 
	            
	            if(mHighlightCenter) {
	                mCenterPaint.setAlpha(0xFF);
	            } else {
	                mCenterPaint.setAlpha(0x80);
	            }
	            canvas.drawCircle(0, 0,
	                    centerRadius + mCenterPaint.getStrokeWidth(),
	                    mCenterPaint);
	            
	            mCenterPaint.setStyle(Paint.Style.FILL);
	            mCenterPaint.setColor(color);
	        }
        }
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	// Ignores the parent's constraints and always asks for a square of side 2 * viewRadius.
    	int viewSize = viewRadius * 2;
        setMeasuredDimension(viewSize, viewSize);
    }
    
    /**
     * Blends one channel linearly, then shades it: a positive percent darkens toward 0, a negative
     * one lightens toward 255. E.g. start 127, end 0, position 0.25 gives 127 + round(-31.75) =
     * 95; percent -40 makes it 95 + 0.4 * 160 = 159.
     */
    private int calculateColorComponent(int start, int end, float position, double radiusPercent) {
    	int color = (start + Math.round(position * (end - start)));
    	if(radiusPercent == 0) return color;
    	
    	if(radiusPercent > 0) { // dark side
        	return (int) (color - radiusPercent * color / 100);
    	} else { // light side
    		return (int) (color - radiusPercent * (255 - color) / 100);
    	}
    }
    
    /**
     * position 0 or less, or 1 or more, returns the end colour unchanged, ignoring radius and
     * alphaColor.
     */
    private int interpolateColor(int colors[], float position, double radius) {
        if( position <= 0) return colors[0];
        if( position >= 1) return colors[colors.length - 1];
        // Position 0.25 over ten colours gives p = 2.25: i = 2, blended 25% of the way to
        // colors[3].
        float p = position * (colors.length - 1);
        int i = (int) p;
        p -= i; 
        
        double radiusPercent = 0;
        // Bands as fractions of viewRadius: from 1.25 out black, up to 0.1 white, 0.1 to 0.5
        // lightened, 0.5 to 0.75 pure hue (percent stays 0), 0.75 to 1.25 darkened.
        if(radius >= viewRadius * 1.25) {// at or beyond 125% of the radius
        	return Color.argb(alphaColor, 0, 0, 0);
        } else if(radius <= viewRadius * 0.1) { // less than a border (10%)
        	return Color.argb(alphaColor, 255, 255, 255);
        } else if((radius > viewRadius * 0.1) && (radius <= viewRadius * 0.5)) { // from 10 to 50%
    		radiusPercent = calculateRadiusPercent(radius, 0.5f);
        } else if((radius > viewRadius * 0.75) && (radius < viewRadius * 1.25)) { // from 75 to 125%
        	radiusPercent = calculateRadiusPercent(radius, 0.75f);    		
        }

        int c0 = colors[i];
        int c1 = colors[i + 1];
        rgb[0] = calculateColorComponent(Color.red(c0), Color.red(c1), p, radiusPercent);
        rgb[1] = calculateColorComponent(Color.green(c0), Color.green(c1), p, radiusPercent);
        rgb[2] = calculateColorComponent(Color.blue(c0), Color.blue(c1), p, radiusPercent);
        return Color.argb(alphaColor, rgb[0], rgb[1], rgb[2]);
    }
    
    private  double calculateRadiusPercent(double radius, float edge) {
    	// With viewRadius 100, radius 30 at edge 0.5 gives -40, radius 100 at edge 0.75 gives 50;
    	// inside the bands it stays above -80 and below 100, keeping channels in 0..255.
    	return (radius - edge * viewRadius) * 200 / viewRadius;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(!enable) return true;
        
        float x = event.getX() - viewRadius;
        float y = event.getY() - viewRadius;
        double radius = Math.sqrt(x * x + y * y);
        // Touches beyond 1.3 radii are consumed but ignored; between 1.25 and 1.3 they still pick
        // black.
        if(radius > viewRadius * 1.3) return true;
        
        boolean inCenter = radius <= centerRadius;
        
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A gesture that starts in the centre only toggles the halo; moving it never
                // changes the colour. Elsewhere it falls through, so a tap picks the colour.
                mTrackingCenter = inCenter;
                if(inCenter) {
                    mHighlightCenter = true;
                    invalidate();
                    break;
                }
            case MotionEvent.ACTION_MOVE:
                if(mTrackingCenter) {
                    if(mHighlightCenter != inCenter) {
                        mHighlightCenter = inCenter;
                        invalidate();
                    }
                } else {
                        // With screen y growing downward, atan2 runs clockwise from the right, as
                        // the sweep gradient does; straight below the centre gives unit 0.25.
                        float angle = (float) Math.atan2(y, x);
                        // need to turn angle [-PI ... PI] into unit [0....1]
                        float unit = (float) (angle / (2 * PI));
                        if (unit < 0) {
                            unit += 1;
                        }
                        mCenterPaint.setColor(interpolateColor(mColors, unit, radius));
                        invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                // Only a centre-started gesture can select, and only when released inside the
                // centre; the halo clears either way.
                if(mTrackingCenter) {
                    if(inCenter && mListener != null) {
                        mListener.colorSelect(mCenterPaint.getColor());
                    }
                    mTrackingCenter = false;    // so we draw w/o halo
                    invalidate();
                }
                break;
        }
        // Every event is consumed so the view keeps receiving the whole gesture.
        return true;
    }
}
