/*
 * Empty MarkerInterface implementation; it adds no fields or methods.
 */
package com.pelvaro.hdx.client.gui;

public class NoOpListener implements MarkerInterface{
	
}
