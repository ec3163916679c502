package com.rsa.securidlib.sdtid;

import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.xml.XmlReader;

import java.util.Vector;

public interface RecordSource extends XmlReader {

	/** Return a vector of records which match the named element using the given attributes list. */
	Vector findRecords(String elementName, String[] attributes, boolean multiple) throws InvalidParameterException;
}
