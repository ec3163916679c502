package com.rsa.jsafe;

import java.io.Serializable;

/**
 * Base of the toolkit's algorithm objects: cloneable and serializable.
 */
public abstract class JSAFE_Object implements Cloneable, Serializable {
}
