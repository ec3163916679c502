/*
 * Empty open base class, which Logarithms extends.
 */
package math

internal open class MathBase
