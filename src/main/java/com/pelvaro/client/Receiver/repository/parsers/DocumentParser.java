package com.pelvaro.client.Receiver.repository.parsers;

import com.pelvaro.client.Receiver.exceptions.ParserException;

import java.io.InputStream;

/**
 * Callers run parse first; generate returns the result of the latest parse.
 */
public interface DocumentParser<T> {

	public void parse(InputStream reader) throws ParserException;

	public T generate();
}
