/*
 * Runs as a background thread that asks the server for its latest build, turns the XML reply into
 * build records, and offers an upgrade when the server's build is newer than the running one. run
 * builds the query, sends the saved cookies, and passes the response stream to parseBuilds. It
 * keeps the build with the highest numeric version and stores that build's version and message in
 * the two fields. Only if that version divided by 100 exceeds Constants.VERSION does it post to
 * the UI thread, which copies the message into the activity and shows the new-version dialog.
 * Network or parse failures end the check silently.
 */
package com.prisatix.webcuts;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RuntimeUpdates extends Thread{
	public static final String URL				= "/builds.xml?";
	private String _version;
	private String _message;
	MagicTableActivity context;

	public RuntimeUpdates(MagicTableActivity context){
		this.context = context;
	}

	@Override
	public void run() {
		StringBuffer sb = new StringBuffer();
		sb.append(Constants.getServerUrl());
		sb.append(URL);
		sb.append("device=android&model=G1");
		sb.append("&app=");
		sb.append(Constants.APP_NAME_LINK);
		sb.append("&current_version=");
		sb.append(Constants.VERSION);
		sb.append("&filter=latest");
		sb.append("&nmw_uid=" + Constants.getDeviceId(context));
		sb.append("&nmw_ver=" + Constants.VERSION);
		String loadURL	= sb.toString();

		Vector builds = null;
		InputStream is = null;
		HttpURLConnection con = null;

		try {
			URL url = new URL(loadURL);
			con = (HttpURLConnection) url.openConnection();
			con.setRequestProperty("User-Agent",
					Constants.USER_AGENT); 
			
			// Cookies are attached before connect(), because request headers can no longer be set
			// once the connection is open.
			CookieUtil.setCookiesToConnection(con) ;
			con.connect();
			is = con.getInputStream();
			// Any exception from here on, network or parsing, lands in the empty catch, so builds
			// stays null and no dialog is shown; on success the cookies are saved only after the
			// body has been parsed.
			builds	= parseBuilds(is);
			//save back the cookies
			CookieUtil.saveCookieFromConnection(con);
		} catch (Exception ex) {
		} finally {
			if (con != null)
				con.disconnect();
		}

		// Starting at 0 means a build whose version parses to 0 or less is never chosen, and
		// maxIndex stays -1 when nothing qualifies.
		float maxVersion	= 0;
		int maxIndex		= -1;

		if (builds != null) {
			for (int i = 0; i < builds.size(); i++) {
				BuildV build	= (BuildV) builds.elementAt(i);
				float currentVersion;
				try {
					currentVersion	= Float.parseFloat(build._version);
				} catch (RuntimeException e) {
					// no version, or not a number: this build is skipped
					continue;
				}
				// Strict comparison keeps the earliest build on a tie, e.g. versions "120", "130",
				// "130" select index 1.
				if (currentVersion > maxVersion) {
					maxIndex	= i;
					maxVersion	= currentVersion;
				}
			}

			if (maxIndex != -1) {
				BuildV build= (BuildV) builds.elementAt(maxIndex);
				_version	= build._version;
				_message	= build._message;

				if(_version != null) {
					float f = 0;
					float v = 0;
					try {
						v = Float.parseFloat(Constants.VERSION);
						// the server reports the version scaled by 100
						f = Float.parseFloat(_version);
						// Example: server version "250" becomes 2.5, and with VERSION "2.4" the
						// dialog is shown; if VERSION is not a number, both v and f stay 0 and no
						// dialog appears.
						f	/= 100;	
					} catch (NumberFormatException nfe) {
					}
					
					Logger.i("RuntimeUpdates","serverVersion : "+f);
		  			Logger.i("RuntimeUpdates","currentVersion : "+v);
					
					if (f > v) {
						// The dialog must be shown on the UI thread; the runnable reads _message
						// when it runs, not when it is posted.
						context.runOnUiThread(new Runnable() {
	                        @Override
	                        public void run() {
	                        context.upgradeMessage	= _message;
	                        context.showDialog(MagicTableActivity.NEW_VERSION_DIALOG);
	                        }

	                    });
					}
				}
			}
		}
	}
	/**
	 * Returns null for a null stream or any parse error. Otherwise it returns one BuildV for each
	 * direct child of the root whose name is "build" in any case, which can be an empty vector.
	 * Inside a build, the names version, link and update_note must match exactly.
	 */
	public Vector parseBuilds(InputStream is) {

		
		Vector builds = new Vector();


		if (is == null)
			builds = null;
		else {			
			try {
				DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
				// refuse DOCTYPE declarations where the parser supports it, so no external entities are resolved
				try {
					dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				} catch (ParserConfigurationException pce) {
				}
			    // If the parser rejects the feature, the exception is ignored and parsing goes on
			    // with the factory's defaults.
			    DocumentBuilder docBuilder = dbFactory.newDocumentBuilder();
			    Document doc = docBuilder.parse(is);
			    
			    Element root = doc.getDocumentElement();
				// normalize merges adjacent text nodes, so the single first child read below holds
				// a field's whole text.
				root.normalize();
				
				NodeList tabs = root.getChildNodes();
				
				for (int i=0; i<tabs.getLength(); i++) {
					
					Node item = tabs.item(i);
					if (item instanceof Element) {
						Element e = (Element) item;
						
						// The factory is not made namespace aware, so the local name can be null;
						// the node name is used instead.
						String data = e.getLocalName();
						if(data == null)
							data = e.getNodeName();
						if(data.equalsIgnoreCase("build") ){
							
							 NodeList nl = e.getChildNodes();
							 
							 BuildV build = new BuildV();
    						 // The build is added before its fields are read, so a build with no
    						 // recognised children still appears, with a null version and the
    						 // default message.
    						 builds.addElement(build);
						 
						 
							 for (int j=0; j<nl.getLength(); j++) {
							 
							 	Node nd = nl.item(j);
							 	if ( nd instanceof Element) {
								 
								 	Element el = (Element) nd;
								 
								 	String nm = el.getLocalName();
								 	if(nm == null)
								 		nm = el.getNodeName();							 
								 
								 	if (nm.equals("version")) {
									  // getNodeValue is null for an Element, so the value comes
									  // from its first child node only, normally the text node; an
									  // empty element leaves the field null.
									  String value = nd.getNodeValue();
									  if(value == null) {
										NodeList nlist = nd.getChildNodes();
										if(nlist != null) {
											Node cnode = nlist.item(0);
											if (cnode != null) 
												value  = cnode.getNodeValue();
										}
									  }
									  
									  build._version = value;	
								 	}
								 	if (nm.equals("link")) {
									  String value = nd.getNodeValue();
									  if(value == null) {
										NodeList nlist = nd.getChildNodes();
										if(nlist != null) {
											Node cnode = nlist.item(0);
											if (cnode != null) 
												value  = cnode.getNodeValue();
										}
									  }
									  
									  build._link = value;	
								 	}
								 	if (nm.equals("update_note")) {
									  	String value = nd.getNodeValue();
									  	if(value == null) {
											NodeList nlist = nd.getChildNodes();
											if(nlist != null) {
												Node cnode = nlist.item(0);
												if (cnode != null) 
													value  = cnode.getNodeValue();
											}
									  	}
									  
									  	build._message = value;	
								 	}
							 	}
							 }
							 
						}
					}
				}
			} catch (Exception ex) {
				Logger.i("RuntimeUpdates",ex.getMessage());
				// One bad document discards every build already collected.
				builds	= null;
			}
		}

		return builds;	
	}
	/**
	 * Holds one build entry; _os is never set here, and _message keeps its default text when the
	 * entry has no update_note.
	 */
	class BuildV {
		String _version;
		String _link;
		String _os;
		String _message			= "New version of the application is available for download"; 
	}
	
}
