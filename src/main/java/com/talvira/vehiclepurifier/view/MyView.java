/*
 * Draws a line chart of two or three integer series over time on a custom view. Callers pass title
 * text, axis labels, a point count and maps keyed by index strings through one of the set
 * overloads, which picks the mode and requests a redraw. Each onDraw rebuilds the Y axis from the
 * largest map value, sizes label text from the longest label, then draws grid lines, labels and a
 * legend split from the title on "/", and plots the series. Per-series last-value fields carry
 * across loop steps so each point joins the previous present point, and are cleared after every
 * pass.
 */
package com.talvira.vehiclepurifier.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.talvira.lib.util.CDLogger;
import com.talvira.vehiclepurifier.R;

import java.util.HashMap;
import java.util.Map;

public class MyView extends View {

	/**
	 * Overwritten with the view's width and height at the start of each onDraw; being static, they
	 * hold the size of whichever instance drew last.
	 */
	public static float XLength=600;
	public static float Ylength=300;
	/**
	 * Static, so every instance shares one Paint and each constructor replaces it.
	 */
	private static Paint paint;
	private String data,map3Value;
	private String broken1="车内PM2.5/车外PM2.5";
	private int margin=35;
	private int XSize;
	private int YSize;
	/**
	 * Start at 1 so the text-size divisions never divide by zero; they only grow, keeping the
	 * widest label of any earlier draw.
	 */
	private int Xlongest=1;
	private int Ylongest=1;
	private float scale;
	private String[] XArray ={"00:00","04:00","08:00","12:00","16:00","20:00","24:00"};
	private String[] YArray ={"0","100","200","300","400","500"};
	private int pointCount=25; // 时间最大长度
	private int Ybig=50; // 最大PM2.5值
	/**
	 * Keyed by point index as a decimal string, valued by integer strings; a missing or empty
	 * entry is skipped and the next present point links back across the gap.
	 */
	public Map<String, String> map=new HashMap<String, String>(); // 车内
	public Map<String, String> map2=new HashMap<String, String>(); // 车外
	public Map<String, String> map3=new HashMap<String, String>(); // 另外的值
	private boolean monoline=true;// 单或双线表
	public MyView(Context context, AttributeSet attrs) {
		super(context, attrs);
		CDLogger.e(this, "最大AttributeSet值后B："+Ybig);
		paint=new Paint();
	}
	public MyView(Context context) {
		super(context);
		CDLogger.e(this, "最大AttributeSet值后C："+Ybig);
		paint=new Paint();
	}
	public MyView(Context context, AttributeSet attrs,int defStyle) {
		super(context, attrs,defStyle);
		paint=new Paint();
		CDLogger.e(this, "最大AttributeSet值后A："+Ybig);
	}
	/***
	 * 标题，x,y坐标，查询的折线
	 * @param broken
	 * @param xArray
	 * @param yArray
	 * @param pointCount
	 * @param ybig
	 * @param map
	 * @param map2
	 */
	@SuppressWarnings("unused")
	public void set(String broken, String[] xArray,
			String[] yArray, int pointCount, int ybig, Map<String, String> map,
			Map<String, String> map2) {
		CDLogger.e(this, "最大Pm值前："+map.toString());
		this.broken1 = broken;
		this.XArray = xArray;
		// Ybig is left unchanged here and getmax rebuilds YArray on every draw, so the ybig and
		// yArray arguments do not shape the drawn axis.
		this.YArray = yArray;
		this.pointCount = pointCount;
		this.map = map;
		this.map2 = map2;
		this.monoline =true;
		//  更新绘图
		this.postInvalidate();
		CDLogger.e(this, "最大Pm值后："+Ybig);
		
	}
	/**
	 * 取得最大值
	 * @param map1
	 * @param map2
	 * @param map3
	 */
	private void setmax(Map<String, String> map1,Map<String, String> map2,Map<String, String> map3) {
		// 0-60
		int max,max2=0,max3=0;
		max=0;
		// Only keys "0" to "59" are scanned, whatever pointCount is; missing or non-numeric
		// entries throw inside the try and are skipped, so a map with no positive value keeps its
		// maximum at 0.
		for (int i = 0; i < 60; i++) {
			try {
				int j= Integer.parseInt(map1.get(""+i));
				if(max<j)
					max=j;
			} catch (Exception e) {
				
			}
		}
		max2=0;
		for (int i = 0; i < 60; i++) {
			try {
				int j= Integer.parseInt(map2.get(""+i));
				if(max2<j)
					max2=j;
			} catch (Exception e) {
				
			}
		}
		// In two-series mode map3 is the initial empty map unless the three-series set stored one
		// earlier, in which case it still counts here.
		if(!map3.isEmpty()){
			max3=0;
			for (int i = 0; i < 60; i++) {
				try {
					int j= Integer.parseInt(map3.get(""+i));
					if(max3<j)
						max3=j;
				} catch (Exception e) {
					
				}
			}
		}
		// The largest of the three maxima sets the axis; on a tie any of the tied ones will do.
		if(max>=max2&&max>=max3){
			getmax(max);
		}else if(max3>=max&&max3>=max2){
			getmax(max3);
		}else{
			getmax(max2);
		}
	}
	private void getmax(int max) {
		int yf=0; // 倍数
		// Rounds max up to a multiple of 50 with 50 as the floor: max 120 gives yf 3 and labels
		// 0,30,60,90,120,150; max 0 gives 0 to 50 in steps of 10.
		if(max%50==0){
			yf=max/50;
		}else{
			yf=max/50+1;
		}
		if(yf==0)
			yf=1;
		YArray =new String[6];
		for (int i = 0; i < YArray.length; i++) {
			YArray[i]=(yf*50)/5*i+"";
		}
		Ybig = Integer.parseInt(YArray[5]);
	}
	/**
	 * 标题，x,y坐标，三条折线
	 * @param broken
	 * @param xArray
	 * @param yArray
	 * @param pointCount
	 * @param ybig
	 * @param map
	 * @param map2
	 * @param map3
	 */
	public void set(String broken, String[] xArray,
			String[] yArray, int pointCount, int ybig, Map<String, String> map,
			Map<String, String> map2, Map<String, String> map3) {
		this.broken1 = broken;
		this.XArray = xArray;
		this.YArray = yArray;
		this.pointCount = pointCount;
		this.Ybig = ybig;
		this.map = map;
		this.map2 = map2;
		this.map3 = map3;// 第三个值
		this.monoline =false;
		//  更新绘图
		this.postInvalidate();
	}
	@Override
	protected void onDraw(Canvas canvas) {
		XLength = this.getWidth();
		Ylength=this.getHeight();	
		paint.setAntiAlias(true);
		paint.setColor(-1); // 白色
		// Must run before drawing, because it rebuilds the YArray and Ybig that the grid, labels
		// and plotting read.
		setmax(map,map2,map3);
		setXSize(XArray);
		setYSize(YArray);
		// Y轴
		for (int i = 0; i < YArray.length; i++) {
			// The six labels give six lines at heights H/7 to 6H/7, leaving the top band for the
			// legend; with H=700 they sit at y=100 to 600.
			canvas.drawLine(margin, (i + 1) * (Ylength / (YArray.length + 1)),
					XLength-margin,
					(i + 1) * (Ylength / (YArray.length + 1)), paint);
		}
		paint.setTextSize(YSize);
		// 画PM25具体值
		for (int i = 0; i < YArray.length; i++) {
			// Labels are read in reverse so the top line gets the largest value; shorter labels
			// shift right by half a text size per missing character, aligning right edges.
			canvas.drawText(YArray[YArray.length - i - 1],
					5+(Ylongest-getSize(YArray[YArray.length - i - 1]))*YSize/2,
					Ylength / (YArray.length + 1) * (i + 1), paint);
		}
		paint.setTextSize(XSize);
		// X轴
		for (int i = 0; i < XArray.length; i++) {
			// Labels spread evenly from margin to width minus margin, shifted left a quarter text
			// size per character; with H=700 and seven labels the baseline is 650 plus half the
			// text size.
			canvas.drawText(XArray[i],(XLength-2*margin)/(XArray.length-1)*i+margin-getSize(XArray[i])*XSize/4,
					(int) (Ylength / XArray.length * (XArray.length - 0.5))+XSize/2, paint);
		}
		// 提示颜色
		String[] broken = broken1.split("/");
		// Legend x positions are fixed pixels, not scaled to width; only this branch sets a 24
		// text size, the other keeps XSize.
		if(monoline){
			paint.setTextSize(24);
			paint.setColor(Color.WHITE);
			canvas.drawText(broken[0]+"/",margin,(int) (Ylength / (YArray.length + 1) * 0.5)+12,paint);
			paint.setColor(getResources().getColor(R.color.shenlanzhexian));
			canvas.drawText(broken[1],160, (int) (Ylength / (YArray.length + 1) * 0.5)+12, paint);
			paint.setColor(Color.WHITE);
		}else{
			paint.setColor(Color.RED);
			canvas.drawText(broken[0]+"/",margin,(int) (Ylength / (YArray.length + 1) * 0.5)+12,paint);
			paint.setColor(Color.WHITE);
			canvas.drawText(broken[1]+"/", 265,(int) (Ylength / (YArray.length + 1) * 0.5)+12, paint);
			paint.setColor(getResources().getColor(R.color.shenlanzhexian));
			canvas.drawText(broken[2],495, (int) (Ylength / (YArray.length + 1) * 0.5)+12, paint);
		}
		if(monoline)
			setTable2(canvas);
		else
			setTable1(canvas);
	}
	private String lastMap2Value="";
	private String map2Value="";
	private String lastData="";
	private String lastMap3Value="";
	// 双图
	private void setTable2(Canvas canvas) {
		// Pixels per unit: the 5H/7 span between outer grid lines covers 0 to Ybig. With H=700 and
		// Ybig 150, scale is 500/150≈3.33, so value 60 plots at y=600−200=400.
		scale = (Ylength / (YArray.length + 1) * (YArray.length - 1) / Ybig);
		int oldi = 0,tmp_oldi=0;
		// 車内
		for (int i = 0; i < pointCount; i++) {
			paint.setColor(Color.WHITE);
			try {
				data = map.get(""+i);
			} catch (Exception e) {
			}
			// Values are parsed here without a catch, so non-empty values must be integer strings.
			// The first present point gets only a circle; later ones draw a segment back to index
			// oldi.
			if (data != null&&!"".equals(data)) {
				if("".equals(lastData)){
					// x steps from margin over pointCount−1 intervals: width 600 with 25 points
					// gives 530/24≈22.1 px per index.
					canvas.drawCircle((XLength-2*margin) / (pointCount - 1) * i+margin,
							Ylength / (YArray.length + 1) * YArray.length
									- Integer.parseInt(data) * scale, 6, paint);
					// 不画线
				}else{
					// 画线--先画后
					canvas.drawLine((XLength-2*margin) / (pointCount - 1) * i+margin,
							Ylength / (YArray.length + 1) * YArray.length
									- Integer.parseInt(data) * scale,
							(XLength-2*margin) / (pointCount - 1) * oldi+margin,
							Ylength / (YArray.length + 1) * YArray.length
									- Integer.parseInt(lastData) * scale, paint);
					canvas.drawCircle((XLength-2*margin) / (pointCount - 1) * i+margin,
							Ylength / (YArray.length + 1) * YArray.length
									- Integer.parseInt(data) * scale, 6, paint);
				}
				lastData = data;
				oldi = i;
			}
			paint.setColor(Color.BLACK);
			//车外
			try {
				map2Value = map2.get(i+"");
			} catch (Exception e) {
			}
			// This series keeps its own last value and index, so its line never joins points of
			// the first series.
			if (map2Value != null&&!"".equals(map2Value)) {
				if("".equals(lastMap2Value)){
					canvas.drawCircle((XLength-2*margin) / (pointCount - 1) * i+margin,
							Ylength / (YArray.length + 1) * YArray.length
									- Integer.parseInt(map2Value) * scale, 6, paint);
					// 不画线
				}else{
					// 画线--先画后
					canvas.drawLine((XLength-2*margin) / (pointCount - 1) * i+margin,
							Ylength / (YArray.length + 1) * YArray.length
									- Integer.parseInt(map2Value) * scale,
							(XLength-2*margin) / (pointCount - 1) * tmp_oldi+margin,
							Ylength / (YArray.length + 1) * YArray.length
									- Integer.parseInt(lastMap2Value) * scale, paint);
					canvas.drawCircle((XLength-2*margin) / (pointCount - 1) * i+margin,
							Ylength / (YArray.length + 1) * YArray.length
									- Integer.parseInt(map2Value) * scale, 6, paint);// 圈
				}
				lastMap2Value = map2Value;
				tmp_oldi = i;
			}
		}
		// Clearing these makes the next draw start each series with a lone circle, not a line from
		// this pass's last point.
		lastMap2Value ="";
		lastData="";
	}
	// 开始画折线
	private void setTable1(Canvas canvas) {
		// Same geometry and joining as setTable2, adding map3 tracked by lastMap3Value and old3;
		// series colours are red, white, black.
		scale = (Ylength / (YArray.length + 1) * (YArray.length - 1) / Ybig);
		int oldi = 0,tmp_oldi=0,old3;
		old3=0;
		// 車内
		for (int i = 0; i < pointCount; i++) {
			paint.setColor(Color.RED);
			try {
				data = map.get(""+i);
			} catch (Exception e) {
			}
			if (data != null&&!"".equals(data)) {
				if("".equals(lastData)){
					canvas.drawCircle((XLength-2*margin) / (pointCount - 1) * i+margin,
							Ylength / (YArray.length + 1) * YArray.length
									- Integer.parseInt(data) * scale, 6, paint);
					// 不画线
				}else{
					// 画线--先画后
					canvas.drawLine((XLength-2*margin) / (pointCount - 1) * i+margin,
							Ylength / (YArray.length + 1) * YArray.length
									- Integer.parseInt(data) * scale,
							(XLength-2*margin) / (pointCount - 1) * oldi+margin,
							Ylength / (YArray.length + 1) * YArray.length
									- Integer.parseInt(lastData) * scale, paint);
					canvas.drawCircle((XLength-2*margin) / (pointCount - 1) * i+margin,
							Ylength / (YArray.length + 1) * YArray.length
									- Integer.parseInt(data) * scale, 6, paint);
				}
				lastData = data;
				oldi = i;
			}
			paint.setColor(Color.WHITE);
			// 車外
			try {
				map2Value = map2.get(i+"");
			} catch (Exception e) {
			}
			if (map2Value != null&&!"".equals(map2Value)) {
				if("".equals(lastMap2Value)){
					canvas.drawCircle((XLength-2*margin) / (pointCount - 1) * i+margin,
							Ylength / (YArray.length + 1) * YArray.length
									- Integer.parseInt(map2Value) * scale, 6, paint);
					// 不画线
				}else{
					// 画线--先画后
					canvas.drawLine((XLength-2*margin) / (pointCount - 1) * i+margin,
							Ylength / (YArray.length + 1) * YArray.length
									- Integer.parseInt(map2Value) * scale,
							(XLength-2*margin) / (pointCount - 1) * tmp_oldi+margin,
							Ylength / (YArray.length + 1) * YArray.length
									- Integer.parseInt(lastMap2Value) * scale, paint);
					canvas.drawCircle((XLength-2*margin) / (pointCount - 1) * i+margin,
							Ylength / (YArray.length + 1) * YArray.length
									- Integer.parseInt(map2Value) * scale, 6, paint);// 圈
				}
				lastMap2Value = map2Value;
				tmp_oldi = i;
			}
			
			paint.setColor(Color.BLACK);
			// 画map3
			try {
				map3Value= map3.get(""+i);
			} catch (Exception e) {
			}
			if (map3Value != null&&!"".equals(map3Value)) {
				if("".equals(lastMap3Value)){
					canvas.drawCircle((XLength-2*margin) / (pointCount - 1) * i+margin,
							Ylength / (YArray.length + 1) * YArray.length
									- Integer.parseInt(map3Value) * scale, 6, paint);
					// 不画线
				}else{
					// 画线--先画后
					canvas.drawLine((XLength-2*margin) / (pointCount - 1) * i+margin,
							Ylength / (YArray.length + 1) * YArray.length
									- Integer.parseInt(map3Value) * scale,
							(XLength-2*margin) / (pointCount - 1) * old3+margin,
							Ylength / (YArray.length + 1) * YArray.length
									- Integer.parseInt(lastMap3Value) * scale, paint);
					canvas.drawCircle((XLength-2*margin) / (pointCount - 1) * i+margin,
							Ylength / (YArray.length + 1) * YArray.length
									- Integer.parseInt(map3Value) * scale, 6, paint);
				}
				lastMap3Value = map3Value;
				old3 = i;
			}
		}
		lastData="";
		lastMap2Value = "";
		lastMap3Value= "";
	}
	/**
	 * 取得字符宽度
	 * @param string
	 * @return
	 */
	public int getSize(String string){
		return string.split("").length-1; // 第一个空的
	}
	/**
	 * 取得宽度
	 * @param xArray
	 */
	public void setXSize(String[] xArray) {
		for (int i = 0; i < xArray.length; i++) {
			int strwid=getSize(xArray[i]);
			if(strwid>Xlongest){
				Xlongest =strwid;
			}
		}
		// Integer division runs before the multiply: a longest label of 5 gives 35/5*4=28, one of
		// 6 gives 20, and past 35 characters the size is 0.
		XSize =margin/Xlongest*4;
	}
	/**
	 * 取得Y长度
	 * @param yArray
	 */
	public void setYSize(String[] yArray) {
		for (int i = 0; i < yArray.length; i++) {
			int strwid=getSize(yArray[i]);
			if(strwid>Ylongest){
				Ylongest =strwid;
			}
		}
		// A longest label of 3 gives (35−10)/3 = 8 after truncation, times 2 = 16.
		YSize=(margin-10)/Ylongest*2; // 固定
	}

}
