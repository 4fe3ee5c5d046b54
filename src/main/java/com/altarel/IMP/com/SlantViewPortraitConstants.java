/*
 * Holds static geometry for a 480 by 762 area (800 less the 38 header) turned 30 degrees, and a
 * density divisor that initscale sets and scale applies.
 */
package com.altarel.IMP.com;

import android.util.FloatMath;

public class SlantViewPortraitConstants  {
	public  static	 float realW = 480;
	public  static   float realHeader = 38;
	public  static   float realH =  800 - realHeader;
	public  static   float realCX = realW / 2;
	public	static   float realCY = realH / 2;
	public	static   float cosv  = FloatMath.sqrt(3) / 2;
	public	static   float sinv  = 0.5f;		
	/**
	 * Bounding box of the turned area, about 796.7 by 899.9; it is computed once at class load, so
	 * later edits to realW or realH do not update it.
	 */
	public	static   float bigW  = realW * cosv + realH * sinv;
	public	static   float bigH  = realW * sinv + realH * cosv;
	public	static   float bigCY = bigH / 2;
	public	static   float bigCX = bigW / 2;
	public  static   float mDensity = 1;
	/**
	 * Corners of the turned rectangle as x,y pairs inside the bounding box, going top, right,
	 * bottom, left: (381,0), (796.7,240), (415.7,899.9), (0,659.9).
	 */
	public	static   float[] verticies = new float []{(realH * sinv),0,
			(realH * sinv) + (realW * cosv),(realW * sinv),
			(realW * cosv),bigH,
			0,realH * cosv};
	public  static   void initscale(float Density) {
		SlantViewPortraitConstants.mDensity = Density;
	}
	
	public  static   float scale(float divpix) {
		return  ((divpix)/SlantViewPortraitConstants.mDensity);
	}
}
