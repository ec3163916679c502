/*
 * Holds gateway sessions that have been abandoned, stamping each with the current time as it is
 * added. Duplicate gateways, creds families or ids are allowed, and removeAbandonedBefore purges
 * entries older than a cut-off.
 */
package com.pelvaro.auth.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

//--------------------------------------------------------------------------------------------
public class AbandonedAgSessionTable extends AgSessionTable
{
  private static final long serialVersionUID = -8456749273819210584L;

  //--------------------------------------------------------------------------------------------
  @Override
  public void addSession(AgSession agSession)
  {
    // Set the abandoned date to now
    agSession.setAbandonedDate(AuthUtils.currentTime());

    // The date is set first so the table dump logged by the superclass shows it.
    super.addSession(agSession);
  }

  //--------------------------------------------------------------------------------------------
  // Removes and returns sessions abandoned before the cut-off date, or with no abandoned date
  //--------------------------------------------------------------------------------------------
  public List<AgSession> removeAbandonedBefore(Date abandonedCutOffDate)
  {
    List<AgSession> removed = new ArrayList<AgSession>();
    // An explicit iterator is used so entries can be removed during the loop without a
    // ConcurrentModificationException.
    Iterator<AgSession> i = m_agSessionList.iterator();
    while (i.hasNext())
    {
      AgSession agSession = i.next();
      // A session with no date counts as old; a date equal to the cut-off is kept, since before is
      // strict.
      if (agSession.getAbandonedDate() == null || agSession.getAbandonedDate().before(abandonedCutOffDate))
      {
        i.remove();
        removed.add(agSession);
      }
    }
    return removed;
  }

  //--------------------------------------------------------------------------------------------
  @Override
  protected boolean requiresUniqueSessions()
  {
    // The same gateway can be abandoned more than once, so the uniqueness assertion is skipped.
    return false;
  }

}
