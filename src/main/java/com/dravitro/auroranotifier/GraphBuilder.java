/*
 * Turns per-graph JSON configuration into GraphData values and draws them on a GraphView.
 * parseGraphs splits a config into its "tables" entries and hands each to parseGraph. parseGraph
 * parses the UTC timestamps and values, keeps only the points inside the chosen plot window, and
 * derives the visible time range and label style. renderGraph then takes those fields and sets up
 * the series, an optional dashed vertical marker, the axis labels and fixed viewport bounds.
 */
package com.dravitro.auroranotifier;

import android.content.Context;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.view.View;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.BarGraphSeries;
import com.jjoe64.graphview.series.BaseSeries;
import com.jjoe64.graphview.series.DataPointInterface;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;
import com.jjoe64.graphview.ValueDependentColor;
import com.jjoe64.graphview.helper.DateAsXAxisLabelFormatter;

import java.text.FieldPosition;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphBuilder {


	Context context;

	/**
	 * One parsed graph, ready to pass field by field to renderGraph; verticalLine and
	 * verticalLineColor are set after construction and keep null and 0 unless the config supplies
	 * them.
	 */
	public class GraphData {
		DataPoint[] points;
		Date startTime=null;
		Date endTime=null;
		Date verticalLine=null;
		int verticalLineColor=0;
		int rangeType; //0=HH:mm, 1=EEE HH:mm, 2=EEE
		String title;
		double minY,maxY;
		boolean barGraph;

		public GraphData (DataPoint[] points, Date startTime, Date endTime, double minY, double maxY, int rangeType, String title, boolean barGraph) {
			this.points=points;
			this.startTime=startTime;
			this.endTime=endTime;
			this.rangeType=rangeType;
			this.title=title;
			this.minY=minY;
			this.maxY=maxY;
			this.barGraph=barGraph;
		}
	}

	public GraphBuilder(Context context) {
		this.context=context;
	}

	/**
	 * Builds the data series and an optional marker series, then fixes both axes to the given
	 * bounds, so the view shows exactly startTime to endTime and minY to maxY whatever the data
	 * span. An IllegalArgumentException thrown anywhere in the setup is swallowed, and the
	 * remaining steps, including making the graph visible, are skipped.
	 */
	public void renderGraph(GraphView graph, DataPoint[] points, Date startTime, Date endTime, boolean barGraph, int lineColor, int rangeType, double minY, double maxY, Date verticalLine, int verticalLineColor) {

		try {
			// Density converts 28 dp to pixels, e.g. 28 * 2.0 gives 56 px for the vertical label
			// column.
			final float scale = context.getResources().getDisplayMetrics().density;
			graph.getGridLabelRenderer().setLabelVerticalWidth((int) (28 * scale));


			SimpleDateFormat dateFormat = null;
			if (rangeType==0) {
				dateFormat=new SimpleDateFormat("HH:mm", Locale.ENGLISH);
				graph.getGridLabelRenderer().setNumHorizontalLabels(5);
			} else if (rangeType==1) {
				dateFormat=new SimpleDateFormat("EEE HH:mm");
				graph.getGridLabelRenderer().setNumHorizontalLabels(3);
			} else if (rangeType==2) {
				dateFormat=new OffsetDateFormat("EEE");
				graph.getGridLabelRenderer().setNumHorizontalLabels(4);
			} else {
				String language=Locale.getDefault().getLanguage();
		        if (language.equals("nb") || language.equals("nn")) {
		        	dateFormat=new SimpleDateFormat("d.MMM HH:mm");
		        } else {
		        	dateFormat=new SimpleDateFormat("MMM/d HH:mm", Locale.ENGLISH);
		        }
			}

			BaseSeries series;
			if (barGraph) {
				series=new BarGraphSeries(points);
				BarGraphSeries bargraph=(BarGraphSeries)series;
				bargraph.setSpacing(15);
				// Bars are coloured by their own Y value: 7 gives red, 5 gives yellow, and 4 or
				// below gives green, since both comparisons are strict.
				bargraph.setValueDependentColor(new ValueDependentColor() {
					@Override
					public int get(DataPointInterface data) {
						DataPoint either=(DataPoint)data;
						double value=either.getY();
						if (value>6) {
							return Color.RED;
						} else if (value>4) {
							return Color.YELLOW;
						} else {
							return Color.GREEN;
						}
					}
				});
			} else {
				series=new LineGraphSeries(points);
				LineGraphSeries linegraph=(LineGraphSeries)series;
				if (lineColor!=0) {
					linegraph.setThickness(lineColor);
				}
			}

			LineGraphSeries dotseries=null;
			// The marker is a two-point line at the same X running from minY to maxY, so it spans
			// the full fixed Y range.
			if (verticalLine!=null) {
				DataPoint[] linepoints=new DataPoint[2];
				linepoints[0]=new DataPoint(verticalLine.getTime(), minY);
				linepoints[1]=new DataPoint(verticalLine.getTime(), maxY);
				dotseries=new LineGraphSeries(linepoints);
				Paint paint = new Paint();
				paint.setStyle(Paint.Style.STROKE);
				// A colour of 0 means none was configured, so the marker falls back to white.
				if (verticalLineColor==0) {
					paint.setColor(Color.WHITE);
				} else {
					paint.setColor(verticalLineColor);
				}
		        paint.setStrokeWidth(3);
		        // Dash pattern of 8 px drawn, 5 px gap, starting at phase 0.
		        paint.setPathEffect(new DashPathEffect(new float[] { 8, 5}, 0));
		        dotseries.setCustomPaint(paint);

			}

			graph.getGridLabelRenderer().setLabelFormatter(new DateAsXAxisLabelFormatter(context, dateFormat));
			// With human rounding off, label positions follow the manual bounds exactly instead of
			// being snapped to round values.
			graph.getGridLabelRenderer().setHumanRounding(false);

			graph.getViewport().setMinX(startTime.getTime());
			graph.getViewport().setMaxX(endTime.getTime());
			graph.getViewport().setXAxisBoundsManual(true);

			graph.getViewport().setMinY(minY);
			graph.getViewport().setMaxY(maxY);
			graph.getViewport().setYAxisBoundsManual(true);
			graph.getGridLabelRenderer().setNumVerticalLabels(6);


			// The marker series is added after the data series.
			graph.addSeries(series);
			if (dotseries!=null) {
				graph.addSeries(dotseries);
			}

			graph.setVisibility(View.VISIBLE);
		} catch (IllegalArgumentException e) {

		}
	}

	enum PlotWindow{
		ALL,TODAY_UNTIL_NOW,TODAY,ALL_FUTURE_SHOW_FROM_TODAY,THREE_DAYS_SHOW_FROM_TODAY,LAST_6_HOURS
	}

	// formats the date as it is 12 hours later
	public class OffsetDateFormat extends SimpleDateFormat {
		public OffsetDateFormat(String pattern) {
			super(pattern);
		}

		@Override
		public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {

			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			cal.add(Calendar.HOUR, 12);
			return super.format(cal.getTime(), toAppendTo, pos);
		}
	}

	/**
	 * Returns null only when the top-level string is not valid JSON. A config without "tables"
	 * gives an empty array, and any table whose parseGraph throws, or that is not an object, is
	 * dropped while the rest are kept.
	 */
	public GraphData[] parseGraphs(String graphjson) {
        ArrayList<GraphData> list=new ArrayList<>();
        try {
	        JSONObject configobj=new JSONObject(graphjson);
	        JSONArray tablesarr=null;

	        if (configobj.has("tables")) {
	        	tablesarr=(JSONArray)configobj.get("tables");
	        	for (int tablei=0;tablei<tablesarr.length();tablei++) {
		        	try {
		        		JSONObject table=tablesarr.getJSONObject(tablei);
		        		GraphData data=parseGraph(table);
		        		if (data!=null) list.add(data);
		        	} catch (Exception e) {
		        		// skip tables that fail to parse
		        	}
	        	}
	        }
        } catch (JSONException e) {
        	return null;
        }
        return list.toArray(new GraphData[list.size()]);
	}

	/**
	 * Missing fields get defaults: plot window ALL, empty title, Y range 0 to 10, no marker, line
	 * graph. Timestamps are parsed as UTC in "yyyy-MM-dd HH:mm:ss"; a malformed one throws
	 * ParseException and the whole table is rejected by parseGraphs.
	 */
	public GraphData parseGraph(JSONObject configobj) throws ParseException, JSONException {
    	SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    	parser.setTimeZone(TimeZone.getTimeZone("UTC"));
        PlotWindow pw=PlotWindow.ALL;
        if (configobj.has("plot_window")) {
        	String str=configobj.getString("plot_window");
        	// An unrecognised plot_window string leaves the window at ALL.
        	if (str.equals("today_until_now")) {
        		pw=PlotWindow.TODAY_UNTIL_NOW;
        	} else if (str.equals("today")) {
        		pw=PlotWindow.TODAY;
        	} else if (str.equals("all_future_show_from_today")) {
        		pw=PlotWindow.ALL_FUTURE_SHOW_FROM_TODAY;
        	} else if (str.equals("three_days_show_from_today")) {
        		pw=PlotWindow.THREE_DAYS_SHOW_FROM_TODAY;
        	} else if (str.equals("last_6_hours")) {
        		pw=PlotWindow.LAST_6_HOURS;
        	}
        }
        String title=null;
        // A title in the device language from title_translation wins; otherwise the plain "title",
        // otherwise "".
        if (configobj.has("title_translation")) {
        	JSONObject phrases=configobj.getJSONObject("title_translation");

        	String language=Locale.getDefault().getLanguage();
        	if (phrases.has(language)) title=phrases.getString(language);
        }
        if (title==null && configobj.has("title")) {
        	title=configobj.getString("title");
        }
        if (title==null) title="";
        double minY=0;
        if (configobj.has("minY")) minY=configobj.getDouble("minY");
        double maxY=10;
        if (configobj.has("maxY")) maxY=configobj.getDouble("maxY");
        Date verticalLine=null;
        // -1 marks "not given"; only other values are copied into GraphData, so an absent colour
        // leaves the field at 0 and renderGraph draws white.
        int verticalLineColor=-1;
        if (configobj.has("verticalLine")) {
        	verticalLine=parser.parse(configobj.getString("verticalLine"));
        }
        if (configobj.has("verticalLineColor")) {
        	verticalLineColor=configobj.getInt("verticalLineColor");
        }
        boolean barGraph=false;
        if (configobj.has("bar_graph")) {
        	barGraph=configobj.getBoolean("bar_graph");
        }

        Calendar cal=Calendar.getInstance();

        // earliest timestamp to keep; 0 keeps all
        long rst=0;
        // The day is taken from one hour ago, so just after midnight the previous day is still
        // used: at 00:30 on the 5th, rst becomes 00:00 on the 4th.
        if (pw==PlotWindow.TODAY) {
        	cal.setTime(new Date());
        	cal.add(Calendar.HOUR_OF_DAY, -1);
			cal.set(Calendar.SECOND,0);
			cal.set(Calendar.MILLISECOND, 0);
			cal.set(Calendar.MINUTE,0);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			rst=cal.getTime().getTime();
        } else if (pw==PlotWindow.ALL_FUTURE_SHOW_FROM_TODAY) {
        	cal.setTime(new Date());
        	cal.add(Calendar.HOUR_OF_DAY, -1);
			cal.set(Calendar.SECOND,0);
			cal.set(Calendar.MILLISECOND, 0);
			cal.set(Calendar.MINUTE,0);
			rst=cal.getTime().getTime();
        } else if (pw==PlotWindow.THREE_DAYS_SHOW_FROM_TODAY) {
        	cal.setTime(new Date());
        	cal.add(Calendar.HOUR_OF_DAY, -1);
			cal.set(Calendar.SECOND,0);
			cal.set(Calendar.MILLISECOND, 0);
			cal.set(Calendar.MINUTE,0);
			rst=cal.getTime().getTime();
        }

        // One-element placeholders with null entries, used when "timestamps" or "values" are
        // absent.
        Date[] timestamps=new Date[1];
        Double[] values=new Double[1];

        int rsi=-1;
        if (configobj.has("timestamps")) {
        	JSONArray timestampsarr=(JSONArray)configobj.get("timestamps");
        	ArrayList<Date> timestampslist=new ArrayList<Date>();


        	for (int i=0;i<timestampsarr.length();i++) {
        		Date tsp=parser.parse(timestampsarr.getString(i));
        		// rsi is the index of the first timestamp at or after rst (any index for ALL).
        		// Every later timestamp is kept too, even one before rst. Example: 10:00, 11:00,
        		// 12:00 with rst 10:30 gives rsi 1 and keeps 11:00 and 12:00. TODAY_UNTIL_NOW and
        		// LAST_6_HOURS leave rst at 0, so they keep from the first timestamp at or after
        		// the epoch.
        		if (rsi==-1) {
	        		if (tsp.getTime()-rst>=0||pw==PlotWindow.ALL) {
	        			rsi=i;
	        			timestampslist.add(tsp);
	        		}
        		} else {
        			if (i>=rsi) timestampslist.add(tsp);
        		}
        	}
        	timestamps=new Date[timestampslist.size()];
        	timestampslist.toArray(timestamps);
        }

        if (configobj.has("values") && rsi!=-1) {
        	JSONArray valuesarr=(JSONArray)configobj.get("values");
        	ArrayList<Double> valueslist=new ArrayList<Double>();

        	// Values start at the same rsi so value i stays paired with timestamp i. Values are
        	// read only if some timestamp passed the cut-off.
        	for (int i=rsi;i<valuesarr.length();i++) {
        		valueslist.add(valuesarr.getDouble(i));
        	}
        	values=new Double[valueslist.size()];
        	valueslist.toArray(values);
        }

        Date endTime=new Date();
        Date startTime=endTime;

        ArrayList<DataPoint> points = new ArrayList<DataPoint>();
        // startTime becomes the first kept timestamp and endTime the last. If nothing is kept,
        // both stay at the current time.
        for (int i=0;i<timestamps.length;i++) {
        	Date tsp=timestamps[i];
        	if (i==0) startTime=tsp;
        	points.add(new DataPoint(tsp, values[i]));
        	endTime=tsp;
        }

        // A lone point gets a zero-valued companion 30 minutes later, giving the series two
        // points.
        if (timestamps.length==1) {
        	cal.setTime(timestamps[0]);
        	cal.add(Calendar.MINUTE, 30);
        	points.add(new DataPoint(cal.getTime(), 0));
        }

        int rangeType=0;
        // The range runs from midnight of the day one hour ago to the midnight after the last kept
        // timestamp: a last point on the 7th at 09:00 ends the range at 00:00 on the 8th.
        if (pw==PlotWindow.ALL_FUTURE_SHOW_FROM_TODAY) {
        	rangeType=1;
        	cal.setTime(new Date());
			cal.add(Calendar.HOUR_OF_DAY, -1);
			cal.set(Calendar.HOUR_OF_DAY, 0);

			cal.set(Calendar.SECOND,0);
			cal.set(Calendar.MILLISECOND, 0);
			cal.set(Calendar.MINUTE,0);
			startTime=cal.getTime();
			cal.setTime(endTime);
        	cal.add(Calendar.DAY_OF_YEAR, 1);
        	cal.set(Calendar.HOUR_OF_DAY, 0);
        	cal.set(Calendar.MINUTE, 0);
        	cal.set(Calendar.SECOND, 0);
        	cal.set(Calendar.MILLISECOND, 0);
        	endTime=cal.getTime();
        } else if (pw==PlotWindow.THREE_DAYS_SHOW_FROM_TODAY) {
        	rangeType=2;
        	cal.setTime(new Date());
        	cal.add(Calendar.HOUR_OF_DAY, -1);
			cal.set(Calendar.HOUR_OF_DAY, 0);

			cal.set(Calendar.SECOND,0);
			cal.set(Calendar.MILLISECOND, 0);
			cal.set(Calendar.MINUTE,0);
			startTime=cal.getTime();

        	cal.add(Calendar.DAY_OF_YEAR, 3);

        	endTime=cal.getTime();
        } else if (pw==PlotWindow.TODAY) {
        	rangeType=0;
        	cal.setTime(new Date());
        	cal.add(Calendar.HOUR_OF_DAY, -1);
			cal.set(Calendar.HOUR_OF_DAY, 0);

			cal.set(Calendar.SECOND,0);
			cal.set(Calendar.MILLISECOND, 0);
			cal.set(Calendar.MINUTE,0);
			startTime=cal.getTime();

        	cal.add(Calendar.DAY_OF_MONTH, 1);

        	endTime=cal.getTime();
        } else if (pw==PlotWindow.LAST_6_HOURS) {
			rangeType=0;
			cal.setTime(new Date());
			cal.add(Calendar.MINUTE, 30);
			cal.set(Calendar.SECOND,0);
			cal.set(Calendar.MILLISECOND, 0);
			cal.set(Calendar.MINUTE,30);
			endTime=cal.getTime();
			cal.add(Calendar.HOUR_OF_DAY, -6);
			startTime=cal.getTime();
		} else {
        	cal.setTime(startTime);
        	startTime=cal.getTime();
        	cal.add(Calendar.DAY_OF_MONTH, 1);
        	endTime=cal.getTime();
        	rangeType=0;
        }

        DataPoint[] pointArray = new DataPoint[points.size()];

        GraphData data=new GraphData(points.toArray(pointArray), startTime, endTime, minY, maxY, rangeType, title, barGraph);
        if (verticalLine!=null) {
        	data.verticalLine=verticalLine;
        }
        if (verticalLineColor!=-1) {
        	data.verticalLineColor=verticalLineColor;
        }
        return data;
	}
}
