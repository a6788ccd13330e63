/*
 * Loads the raw home.xml resource fully into memory in 1024-byte chunks, logs its size in whole
 * kilobytes, then times only the SAX parse of those bytes through a HandlerFactory handler. The
 * parse result is left in HandlerFactory.magicTable and is not checked.
 */
package com.prisatix.webcuts.parser;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import com.prisatix.webcuts.Logger;
import com.prisatix.webcuts.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.xml.sax.ContentHandler;

public class HandlerFactoryTest {

	public void test(Context context) throws Exception {
		// Get the byte[] of res/raw/home.xml
		InputStream is = context.getResources().openRawResource(R.raw.home);
		byte[] buffer;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			final byte[] buf = new byte[1024];
			while (true) {
				final int read = is.read(buf);
				if (read == -1) {
					break;
				}
				else {
					baos.write(buf, 0, read);
				}
			}
			buffer = baos.toByteArray();
		}
		finally {
			is.close();
		}
		// Integer division: a 2500-byte file logs as 2k.
		Logger.i("***", "File size: "+buffer.length / 1024 +"k");

		// Parse raw XML using SAX
		ContentHandler handler = new HandlerFactory().newContentHandler();
		// Timing starts after the bytes are buffered, so reading the resource is excluded.
		long t = System.currentTimeMillis();
		Xml.parse(new ByteArrayInputStream(buffer), Xml.Encoding.UTF_8, handler);
		t = System.currentTimeMillis() - t;
		Log.i("HandlerFactoryTest", "Saxy Model (preloaded): " + t + "ms");
	}

}
