/*
 * Holds the pull-parser plumbing shared by the XML document parsers. parse sets up the parser on a
 * stream, moves to the root start tag and calls the subclass's parseContent, turning any failure
 * into a ParserException. skipElement lets subclasses pass over elements they do not read,
 * together with all nested content.
 */
package com.pelvaro.client.Receiver.repository.parsers;

import com.pelvaro.client.Receiver.exceptions.ParserException;
import com.pelvaro.client.Receiver.util.AppLog;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Used to parse xml documents with a pull parser
 * 
 */
public abstract class BaseXmlParser {

	/**
	 * Shared with subclasses and with any parser built on the same instance, so every read
	 * advances one common position.
	 */
	final XmlPullParser parser;
	/** The same parser, under the name that the NFuse, PNAgent, session and launch parsers read. */
	final XmlPullParser m_parser;

	// null string for namespacing xml.
	final static String namespace = null;

	protected abstract void parseContent() throws IOException, XmlPullParserException;

	BaseXmlParser(XmlPullParser parser) {
		this.parser = parser;
		this.m_parser = parser;
	}

	public void parse(InputStream stream) throws ParserException {
		try {
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			// A null encoding lets the parser detect the encoding from the input itself.
			parser.setInput(stream, null);

		} catch (XmlPullParserException e) {
			AppLog.error("BParser", AppLog.getStackTrace(e));
			throw new ParserException("Unable to set Input", e);
		}

		try {
			// Positions the parser on the root start tag, which each parseContent checks with
			// require before reading anything.
			parser.nextTag();
			parseContent();
		} catch (IOException e) {
			AppLog.error("BParser", AppLog.getStackTrace(e));

			throw new ParserException("Parsing IO Exception", e);
		} catch (XmlPullParserException e) {
			// Pull-parser errors are wrapped without the log call that IO errors get.
			throw new ParserException("Parsing Pullparser exception", e);
		}
	}


   void skipElement() throws XmlPullParserException, IOException {
      if (parser.getEventType() != XmlPullParser.START_TAG) {
         throw new XmlPullParserException("Illegal XML Event Type:" + parser.getEventType());
      }
      // Counts the open elements from the current start tag. For <a><b/></a>, depth goes 1, 2, 1,
      // 0, and the loop stops on the end tag of a, so the caller's next() moves to whatever
      // follows.
      int depth = 1;
      while (depth != 0) {
         int next = parser.next();
         if (next == XmlPullParser.END_TAG) {
            depth--;
         } else if (next == XmlPullParser.START_TAG) {
            depth++;
         }
      }
   }
}
