/*
 * Shows a set of map points as pins on a Google map, with the HTML of the selected pin in a
 * WebView beside it. Points arrive as a Parcelable array in the launching intent, and onCreate
 * copies them into the shared points field. The overlay reads that field to build its items and to
 * react to taps. Static helpers fetch an XML document over HTTP with cookies and parse it into
 * MapPoint arrays for callers to pass in. Links in the WebView never navigate in place: the client
 * routes each one to a command, another activity, an email or dial intent, or an inline cached
 * page.
 */
package com.prisatix.webcuts;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TabHost;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.prisatix.webcuts.magictable.Event;
import com.prisatix.webcuts.magictable.MagicTableManager;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MoovMapActivity extends MapActivity  {
    /**
     * Intent extra key under which the caller must put a Parcelable array whose entries are all
     * MapPoint; each entry is cast without a check.
     */
    public static final String MAP_POINTS = "map_points";

    private MapView mMapView = null;
    /**
     * Shared by onCreate, the overlay and getMapDimensions; it must be filled before PointsOverlay
     * is built, because that constructor calls populate().
     */
    MapPoint[] points;
    WebView webview;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map);
        mMapView = (MapView) findViewById(R.id.map);

        RelativeLayout zoomLayout = (RelativeLayout)findViewById(R.id.map_zoom);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        zoomLayout.addView(mMapView.getZoomControls(), layoutParams);

        // The extra is required and must hold at least one point: getMapDimensions divides by the
        // count, and the onTap(0) call below reads index 0.
        Parcelable[] pars = getIntent().getParcelableArrayExtra(MAP_POINTS);
        points = new MapPoint[pars.length];
        for (int i = 0; i < pars.length; i++) {
            points[i] = (MapPoint)pars[i];
        }

        Drawable defaultMarker = getResources().getDrawable(R.drawable.map_marker_red);
        // ItemizedOverlay draws each marker within its bounds, so the marker's own size is set
        // first.
        defaultMarker.setBounds(0, 0, defaultMarker.getIntrinsicWidth(), defaultMarker.getIntrinsicHeight());
        PointsOverlay pointsOverlay = new PointsOverlay(defaultMarker);
        mMapView.getOverlays().add(pointsOverlay);
        MapController mapController = mMapView.getController();
        
        // dims holds the latitude span, the longitude span, then the mean latitude and mean
        // longitude, all in microdegrees.
        int[] dims = this.getMapDimensions(points);
        mapController.zoomToSpan(dims[0], dims[1]);
        mapController.animateTo(new GeoPoint(dims[2], dims[3]));

        webview = (WebView) findViewById(R.id.right_text);
        webview.setWebViewClient(_webViewClient);

        // Selects the first point.
        pointsOverlay.onTap(0);
    }

    @Override
    protected boolean isRouteDisplayed() {
        return false;
    }

    /**
     * Supplies one item per entry of points, and handles a tap by showing that point's HTML and
     * recoloring the pins.
     */
    private class PointsOverlay extends ItemizedOverlay<OverlayItem> {

        public PointsOverlay(Drawable defaultMarker) {
            super(defaultMarker);
            // populate() makes the base class call size() and createItem() for each index, so
            // points must already be set.
            populate();
        }

        protected OverlayItem createItem(int i) {
            MapPoint mp = points[i];
            
            // Converts degrees to the integer microdegrees GeoPoint expects, e.g. 48.8566 becomes
            // about 48856600; the title and snippet are left null.
            return new OverlayItem(new GeoPoint((int)(mp.getLatitude() * 1e6f), (int)(mp.getLongitude() * 1e6f)), null, null);
        }


        @Override
        public void draw(Canvas canvas, MapView mapView,
                boolean shadow) {
            // Passing false on every pass draws the markers in place of their shadows, so no
            // shadows appear.
            super.draw(canvas, mapView, false);
        }

        @Override
        protected boolean onTap(int index) {
            MapPoint mp = points[index];

            // The server URL is the base, so relative links and resources in the point's HTML
            // resolve against it.
            webview.loadDataWithBaseURL(Constants.getServerUrl(), mp.getHtml(), "text/html", "utf-8", null);

            // Markers are fetched and given bounds again on each tap, because setMarker takes the
            // drawable as it is.
            Drawable defaultMarker = getResources().getDrawable(R.drawable.map_marker_red);
            defaultMarker.setBounds(0, 0, defaultMarker.getIntrinsicWidth(), defaultMarker.getIntrinsicHeight());

            Drawable selectMarker = getResources().getDrawable(R.drawable.map_marker_yellow);
            selectMarker.setBounds(0, 0, selectMarker.getIntrinsicWidth(), selectMarker.getIntrinsicHeight());

            // Marks the tapped pin yellow and all other pins red.
            for (int i = 0; i < points.length; i++) {
                if (index == i) {
                    this.getItem(i).setMarker(selectMarker);
                } else {
                    this.getItem(i).setMarker(defaultMarker);
                }
            }
            // Returning true tells the map that the tap was handled.
            return true;
        }

        @Override
        public int size() {
            // Returns 0 while points is unset, so the overlay can be queried before any data
            // exists.
            return (points != null ? points.length : 0);
        }
    }

    /**
     * Runs a blocking HTTP GET on the caller's thread and returns the parsed points, or null if
     * connecting, reading or parsing fails.
     */
    public static MapPoint[] getMapPoints(Context context, String urlString) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(urlString);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("User-Agent", Constants.USER_AGENT);
            // Stored cookies are attached before connect(), since request headers can't be changed
            // once the connection is open.
            CookieUtil.setCookiesToConnection(connection);
            connection.connect();
            return parseXML(context, connection.getInputStream());
        } catch (Exception e) {
            Logger.log(e, 1);
            return null;
        } finally {
            // Runs on success and failure alike, so cookies from any response received are saved
            // before the connection is released.
            if (connection != null) {
                CookieUtil.saveCookieFromConnection(connection);
                connection.disconnect();
            }
        }
    }

    /**
     * Expects root > items > item, where each item holds a location with lat and lng children and
     * an html child; other nodes are skipped. Any exception, such as a non-numeric coordinate,
     * discards every point and returns null, while a document with no items yields an empty array.
     */
    public static MapPoint[] parseXML(Context context, InputStream is) {
        if (is == null) return null;
        Vector<MapPoint> v = new Vector<MapPoint>();
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();

            Document dom = db.parse(is);
            Element docEle = dom.getDocumentElement();

            // clean up any text nodes messing up the tree
            docEle.normalize();

            // get a nodelist of the child elements of the root element
            NodeList nl = docEle.getChildNodes();
            for (int i = 0; i < nl.getLength(); i++) {
                Node n = nl.item(i);
                String name = n.getLocalName();
                // A DOM built without namespace awareness gives null local names, so the node name
                // is used instead; text nodes then appear as #text and never match.
                if (name == null) name = n.getNodeName();
                // Only this match ignores case; item, location, lat, lng and html must match
                // exactly.
                if (name.equalsIgnoreCase("items")) {
                    NodeList items = n.getChildNodes();
                    for (int j = 0; j < items.getLength(); j++) {
                        Node item = items.item(j);
                        String itemName = item.getLocalName();
                        if (itemName == null) itemName = item.getNodeName();
                        if (itemName.equals("item")) {
                            MapPoint mp = new MapPoint();
                            NodeList fields = item.getChildNodes();
                            for (int k = 0; k < fields.getLength(); k++) {
                                Node field = fields.item(k);
                                String fieldName = field.getLocalName();
                                if (fieldName == null) fieldName = field.getNodeName();
                                if (fieldName.equals("location")) {
                                    NodeList coordinates = field.getChildNodes();
                                    for (int l = 0; l < coordinates.getLength(); l++) {
                                        Node coordinate = coordinates.item(l);
                                        String coordinateName = coordinate.getLocalName();
                                        if (coordinateName == null) coordinateName = coordinate.getNodeName();
                                        if (coordinateName.equals("lat")) {
                                            // Whitespace is trimmed before parsing, so " 40.7 "
                                            // becomes 40.7f. An empty lat element gives null here,
                                            // and the trim then throws and ends the whole parse.
                                            String s = getNodeValue(coordinate).trim();
                                            mp.setLatitude(Float.parseFloat(s));
                                        } else if (coordinateName.equals("lng")) {
                                            String s = getNodeValue(coordinate).trim();
                                            mp.setLongitude(Float.parseFloat(s));
                                        }
                                    }
                                } else if (fieldName.equals("html")) {
                                    String html = getNodeValue(field).trim();
                                    // The HTML arrives URL-encoded; decoding turns %3C into < and
                                    // + into a space.
                                    mp.setHtml(URLDecoder.decode(html));
                                }
                            }                     
                            
                            // A point is added even if it lacks a location or html, and keeps
                            // whatever values MapPoint holds by default.
                            v.add(mp);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.i("MoovMapActivity", e.getMessage());
            return null;
        }                

        MapPoint[] points = new MapPoint[v.size()];
        for (int i = 0; i < v.size(); i++) {
            points[i] = v.elementAt(i);
        }
        return points;
    }

    /**
     * Element nodes have no value of their own, so the first child's value is used instead. Only
     * that one child is read, so text split across several children is cut short, and an element
     * with no children yields null.
     */
    public static String getNodeValue(Node n) {
        String message = n.getNodeValue();
        if (message == null) {
            NodeList nlist = n.getChildNodes();
            if (nlist != null) {
                Node cnode = nlist.item(0);
                if (cnode != null) message = cnode.getNodeValue();
            }
        }
        return message;
    }

    /**
     * Computes the bounding-box span and the mean position in microdegrees. The center is the
     * average, not the box midpoint: latitudes 10, 12 and 20 give a span of 10000000 and a center
     * of 14000000, where the midpoint would be 15000000.
     */
    public int[] getMapDimensions(MapPoint[] v) {
        int lowestLat = 0;
        int highestLat = 0;
        int lowestLong = 0;
        int highestLong = 0;

        // Totals are long because summing even a few values near 180000000 would pass the int
        // limit.
        long totalLat = 0;
        long totalLong = 0;
        for (int i = 0; i < v.length; i++) {
            MapPoint mp = v[i];
            int lat = (int)(mp.getLatitude() * 1e6f);
            int lng = (int)(mp.getLongitude() * 1e6f);
            // The first point seeds all four bounds, so the zero starting values never count.
            if (i == 0) {
                lowestLat = lat;
                highestLat = lat;
                lowestLong = lng;
                highestLong = lng;
            } else {
                if (lowestLat > lat) lowestLat = lat;
                if (highestLat < lat) highestLat = lat;
                if (lowestLong > lng) lowestLong = lng;
                if (highestLong < lng) highestLong = lng;
            }
            totalLat += lat;
            totalLong += lng;
        }
        return new int[]{
            highestLat - lowestLat,
            highestLong - lowestLong,
            (int)(totalLat / v.length),
            (int)(totalLong / v.length)
        };
    }


    /**
     * Used by the detail WebView: it handles every link itself and closes the activity when a load
     * fails.
     */
    private WebViewClient _webViewClient = new WebViewClient() {
        
        @Override
        public void onPageFinished(WebView view, String url) {
            setProgressBarIndeterminateVisibility(false); 
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	String MAILTO = "mailto:";
        	String TEL = "tel:";
        	String SUBJECT = "subject=";
        	String BODY = "body=";
            
            // Checks run in this order and the first match wins; returning true at the end means
            // the WebView never follows a link itself.
            if (MoovCommand.isMoovCommand(url)) {
                // MoovCommand URLs are run here instead of opening WebViewActivity.
                MoovCommand mc = MoovCommand.parseCommand(url);
                mc.runCommand(MoovMapActivity.this);
            } else {
                if (url.indexOf("$NMW_TRANS$=photo") >= 0) {
                    Intent intent = new Intent();
                    int	dx = url.indexOf("$NMW_TRANS$=photo");
                    
                    // The upload URL is everything before the marker, e.g. a/up?$NMW_TRANS$=photo
                    // gives a/up?.
                    String uploadUrl = url.substring(0, dx);
                    intent.setClass(MoovMapActivity.this, PhotoUploadActivity.class);
                    intent.putExtra("uploadurl", uploadUrl);
                    startActivity(intent);
                    return true;
                }
                int dx = 0;
             	// The test is > 0, so a URL that begins with the marker does not close the
             	// activity and falls through to the later checks.
             	if ((dx = url.indexOf("$NMW_TRANS$=close")) > 0) {
                    // A $NMW_TRANS$=close URL closes this activity.
                    finish();
                    return true;
                }
                if (url.indexOf("/NMW_TRANS/") >= 0) {
                    dx = url.indexOf("/NMW_TRANS/");
                    // The target is everything after the marker, e.g. x/NMW_TRANS/y/page yields
                    // y/page, and its page from CacheManager is shown in this same view.
                    String baseUrl = url.substring(dx + "/NMW_TRANS/".length());
                    String page = CacheManager.getPage(baseUrl, MoovMapActivity.this);
                    // the page keeps its own address as its origin
                    view.loadDataWithBaseURL(baseUrl, page, "text/html", "utf-8", null);
                } else if (url.startsWith(MAILTO)) {
                	Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
                	// Splitting on ? keeps the address part as the intent data. The query is then
                	// split on &, and only subject= and body= are read, each percent-decoded, e.g.
                	// subject=Hi%20there gives Hi there; missing parts stay empty strings.
                	StringTokenizer stk = new StringTokenizer(url, "?");
                	sendIntent.setData(Uri.parse(stk.nextToken()));

                	String subject = "";
                	String body = "";
                	if (stk.hasMoreTokens()) {
                		StringTokenizer stk1 = new StringTokenizer(stk.nextToken(), "&");
                		while (stk1.hasMoreTokens()) {
                			String token = stk1.nextToken();
                			if (token.startsWith(SUBJECT)) {
                				subject = Uri.decode(token.substring(SUBJECT.length()));
                			} else if (token.startsWith(BODY)) {
                				body = Uri.decode(token.substring(BODY.length()));
                			}
                		}
                	}
                	sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                	sendIntent.putExtra(Intent.EXTRA_TEXT, body);
                	startActivity(sendIntent);

                } else if (url.startsWith(TEL)) {
                    // Opens the dialer with the number filled in rather than placing the call.
                    Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    startActivity(i);

                } else {
                    // Replaces the $NMW_LOC$ placeholder with the current location.
                    String afterLocationFurl = url;
                    
                    // Both the raw and the percent-encoded forms of the placeholder are
                    // recognized.
                    if (url.indexOf("$NMW_LOC$") >= 0 || url.indexOf("%24NMW_LOC%24") >= 0) {
                    	afterLocationFurl = Utilities.addLocationToURL(url, MoovMapActivity.this, true);
                    }
                    Intent intent = new Intent();
                    intent.setClass(MoovMapActivity.this, WebViewActivity.class);
                    intent.putExtra(WebViewActivity.URL_STRING, afterLocationFurl);
                    startActivity(intent);
                }
            }
            return true; 

        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            setProgressBarIndeterminateVisibility(true); 
            view.setWebViewClient(_webViewClient);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // The toast for the error code is shown before any tab switching or closing.
            NotificationUtil.notify(view.getContext(), errorCode);
            
            // Reloads the tab targeted by an authenticationFailure event.
        	MagicTableManager mtb = MagicTableManager.getInstance();
        	Event[] events = mtb.getMagicTable().getEvents();
            if (events != null) {
            	for (int i=0; i<events.length; i++) {
            		Event event = events[i];
            		// Every event named authenticationFailure switches the table's tab host to its
            		// target and reloads that tab if its view is a WebView; with several such
            		// events, the last one leaves its tab current.
            		if (event.getName().equals("authenticationFailure")) {
                    	MagicTableActivity mta = MagicTableManager._magicTableActivity;
                    	if (mta != null) {
	                		TabHost tHost = mta.getTabHost();
	                		tHost.setCurrentTabByTag(event.getTarget());
	                        
	                		
	            		  View vw = tHost.getCurrentView();
	            		  if (vw instanceof WebView) {
	            			  WebView webView = (WebView)vw;
	            			  webView.reload();
	            		  }
                    	}
            		}
            	}
            }
            // The map closes after any load error, whether or not an event matched.
            MoovMapActivity.this.finish();
        }

    };     

    class MyOverlayItem extends OverlayItem {
        public MyOverlayItem(GeoPoint point, String title, String snippet) {
            super(point, title, snippet);
            Drawable marker = getResources().getDrawable(R.drawable.map_marker_red);
            // The static setState applies state bits 0 to the red drawable; that drawable is not
            // assigned as this item's marker.
            setState(marker, 0);
        }

    }


}
