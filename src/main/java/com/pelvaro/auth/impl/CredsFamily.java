/*
 * Identifier shared by tokens based on the same credentials. Values come from a static counter,
 * starting at 1, and equality and hashing use only that value. currentCounter and setCounter let
 * the counter be read and restored.
 */
package com.pelvaro.auth.impl;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicLong;

//--------------------------------------------------------------------------------------------
/**
 * Represents the family of tokens that are all based on a common set of credentials
 */
//--------------------------------------------------------------------------------------------
public class CredsFamily implements Serializable
{
  private static final long serialVersionUID = 4311712832022052300L;
  /**
   * Compared by value in equals, so a deserialized copy equals the original.
   */
  private final long m_credsFamily;

  /**
   * Static, so it is not serialized with instances and restarts at 0 unless setCounter is called.
   */
  private static AtomicLong counter = new AtomicLong(0);

  //-------------------------------------------------------------
  public static CredsFamily create()
  {
    // With the counter at 0, this returns creds#1 and leaves the counter at 1.
    return new CredsFamily(nextValue());
  }

  //-------------------------------------------------------------
  private CredsFamily(long value)
  {
    m_credsFamily = value;
  }

  //-------------------------------------------------------------
  public static long currentCounter()
  {
    return counter.get();
  }

  //-------------------------------------------------------------
  private static long nextValue()
  {
    return counter.incrementAndGet();
  }

  //-------------------------------------------------------------
  public static void setCounter(long newValue)
  {
    // Setting a value lower than ones already issued lets create hand out existing values again.
    counter.set(newValue);
  }

  //-------------------------------------------------------------
  @Override
  public boolean equals(Object o)
  {
    if (this == o)
    {
      return true;
    }
    if (o == null || getClass() != o.getClass())
    {
      return false;
    }

    CredsFamily that = (CredsFamily)o;

    if (m_credsFamily != that.m_credsFamily)
    {
      return false;
    }

    return true;
  }

  //-------------------------------------------------------------
  @Override
  public int hashCode()
  {
    // Folds the high 32 bits into the low ones, the same scheme Long.hashCode uses.
    return (int)(m_credsFamily ^ (m_credsFamily >>> 32));
  }

  //-------------------------------------------------------------
  @Override
  public String toString()
  {
    return "creds#" + m_credsFamily;
  }
}
