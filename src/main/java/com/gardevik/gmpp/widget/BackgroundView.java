/*
 * Paints a dark rounded panel with a triangular tip pointing down from its bottom edge. The panel
 * runs from stX to the width and height given through setWidth and setHeight; onDraw uses these
 * instead of the measured size, so both must be set before it draws. startX places the tip along
 * the bottom edge, measured from stX.
 */
package com.gardevik.gmpp.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class BackgroundView extends View {
 int startX;
 int height;
 int width;
 /**
  * Left inset of both the panel and the tip's origin; 6 px unless setStX changes it.
  */
 int stX=6;
 int stY;
 public BackgroundView(Context context) {
  super(context);
 }

 public BackgroundView(Context context, AttributeSet attrs) {
  super(context, attrs);
 }

 public BackgroundView(Context context, AttributeSet attrs, int defStyle) {
  super(context, attrs, defStyle);
 }
 public int getStX() {
 	return stX;
 }
 public void setStX(int stX) {
 	this.stX = stX;
 }
 public int getStY() {
 	return stY;
 }
 public void setStY(int stY) {
 	this.stY = stY;
 }

 @Override
 protected void onDraw(Canvas canvas) {
  super.onDraw(canvas);
  Paint paint = new Paint();
  paint.setARGB(255, 39, 39, 39);
  paint.setShadowLayer(3, 0, 3, Color.BLACK);
  RectF rect = new RectF(getStX(), 0, width, height);
  // Three stacked rounded rects with 7 px corners: a dark shadowed outline, a lighter 1 px rim,
  // then the mid-grey fill starting 2 px down.
  canvas.drawRoundRect(rect, 7, 7, paint);
  Paint paint2 = new Paint();
  paint2.setARGB(255, 153, 153,152);
  RectF rect2 = new RectF(getStX()+1, 1, width-2, height-2);
  canvas.drawRoundRect(rect2, 7, 7, paint2);
  Paint paint3 = new Paint();
  paint3.setARGB(255, 86, 86 ,84);
  RectF rect3 = new RectF(getStX()+1, 2, width-2, height-2);
  canvas.drawRoundRect(rect3, 7, 7, paint3);
  
  //画三角
  Paint paint4 = new Paint();
  paint4.setARGB(255, 39, 39, 39);
  Path path = new Path();
  // The tip's base is 15 px wide on the bottom edge and its apex sits 7 px in and 15 px below;
  // e.g. stX 6 and startX 40 give a base from 46 to 61 and an apex at 53.
  path.moveTo(getStX()+startX, height);
  path.lineTo(getStX()+startX+15, height);
  path.lineTo(getStX()+startX+7, height+15);
  path.close();
  canvas.drawPath(path, paint4);
  
  Paint paint5 = new Paint();
  paint5.setARGB(255, 86, 86, 84);
  paint5.setShadowLayer(3, 0, 3, Color.BLACK);
  Path path2 = new Path();
  // A mid-grey copy raised 3 px and only 10 px deep is drawn over the dark tip, so the fill colour
  // continues into it.
  path2.moveTo(getStX()+startX, height-3);
  path2.lineTo(getStX()+startX+15, height-3);
  path2.lineTo(getStX()+startX+7, height+10-3);
  path2.close();
  
  canvas.drawPath(path2, paint5);
 }
 
 public void setWidth(int width) {
  this.width = width;
 }
 
  public void setHeight(int height) {
  this.height = height;
 }

 public int getStartX() {
  return startX;
 }

 public void setStartX(int startX) {
  this.startX = startX;
 }

}
