package com.evmevo.dparpro;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Class comprising static methods offering communication to the remote list service.
 */
public final class ServiceComm {

	/**
	 * Method requests the list of default items which are checked by default.
	 * 
	 * @return A HashSet containing the list's item numbers, or null if the URL is malformed or the request fails.
	 */
	public static HashSet<Float> requestCheckedDefaultItems() {			
		URL url;
		try {
			url=new URL("http://m.listservice.example/checked.xml");
		} catch(MalformedURLException he) {
			return null;  // Return null on error.
		}

		final HashSet<Float> numbers = new HashSet<Float>();

		// Set the parser up.
		RootElement root = new RootElement("CheckedItems");
		// Listen to underlying elements.
		Element item = root.getChild("id");
		item.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				try {
					Float number = Float.parseFloat(body);
					numbers.add(number);
				} catch (NumberFormatException nfe) {
					// Do nothing.
				}
			}
		});

		// Run the request.
		if(!runRequest(url,root))
			return null;

		return numbers;
	}

	/**
	 * Method requests the list of default items.
	 * 
	 * @return A object containing information about the list and its contents. Null if the URL is malformed or the request fails.
	 */
	public static ContentList requestDefaultList() {			
		URL url;
		try {
			url=new URL("http://m.listservice.example/default_list.xml");
		} catch(MalformedURLException he) {
			return null;  // Return null on error.
		}

		// Local instance to be filled by XML parser and returned to original context.
		final ContentList content_list = new ContentList();

		// Set up the XML parser.
		// Set listening to the root <ListContent>.
		RootElement root = new RootElement("ListContent");
		// Listen to underlying elements.
		Element item = root.getChild("ListItem");
		Element id = item.getChild("id");
		Element content = item.getChild("content");

		root.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				// Store version information.
				content_list.setListVersion(attributes.getValue("version"));
			}
		});
		item.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				content_list.newContentItem(ContentItem.TYPE_DEFAULT);
			}
		});
		id.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				content_list.setItemId(body);
			}
		});
		content.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				content_list.setItemContent(body);
			}
		});
		item.setEndElementListener(new EndElementListener() {
			@Override
			public void end() {
				content_list.storeContentItem();
			}
		});

		// Run the request.
		if(!runRequest(url,root))
			return null;

		// Return result.
		return content_list;
	}
	
	/**
	 * Method runs the service request.
	 * @param url The requesting URL.
	 * @param root The RootElement successfully initialised to delegate strain to the SAX parser.
	 * @return True if the response was read and parsed whole, false on a network or parsing error.
	 */
	private static boolean runRequest(URL url, RootElement root) {
		InputStream content_http_input_stream = null;
		HttpURLConnection urlConnection=null;
		
		try {
			urlConnection = (HttpURLConnection) url.openConnection();
			content_http_input_stream = urlConnection.getInputStream();
			Xml.parse(content_http_input_stream, Xml.Encoding.UTF_8, root.getContentHandler());
			return true;
		} catch(IOException ioe) {
			return false;
		} catch(SAXException se) {
			return false;
		} finally {
			if(content_http_input_stream!=null) {
				try {
					content_http_input_stream.close();
				} catch (IOException e) {
					// Do nothing.
				}
			}
			if(urlConnection!=null)
				urlConnection.disconnect();
		}
	}
	
}
