/*
 * Holds the list of gateway sessions and offers lookups by gateway, store, gateway info and creds
 * family, plus several ways to remove entries. addSession asserts that a new entry is unique
 * unless a subclass overrides requiresUniqueSessions. Lookups return the first match in insertion
 * order, and most changes log a dump of the whole table.
 */
package com.pelvaro.auth.impl;

import com.pelvaro.auth.GatewayInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

//--------------------------------------------------------------------------------------------
public class AgSessionTable implements Serializable
{
  private static final long serialVersionUID = -582610918947665472L;

  // The sessions held by this table
  protected List<AgSession> m_agSessionList = new ArrayList<AgSession>();

  //--------------------------------------------------------------------------------------------
  private AgSession findByCredsFamily(CredsFamily credsFamily)
  {
    for (AgSession agSession : m_agSessionList)
    {
      // Uses CredsFamily.equals, so separate objects with the same value match.
      if (agSession.getCredsFamily().equals(credsFamily))
      {
        return agSession;
      }
    }
    return null;
  }

  //--------------------------------------------------------------------------------------------
  private boolean isUnique(AgSession testSession)
  {
    for (AgSession agSession : m_agSessionList)
    {
      // A gateway match uses URL equality, while creds family and session id are compared by
      // reference here.
      if (testSession.isForGateway(agSession.getIndexGateway())
        || testSession.getCredsFamily() == agSession.getCredsFamily()
        || testSession.getSessionId() == agSession.getSessionId())
        return false;
    }
    return true;
  }

  //--------------------------------------------------------------------------------------------
  public void addSession(AgSession newSession)
  {
    log("addSession session=(%s)", newSession);
    AuthUtils.assertTrue(newSession != null, "Session to add was empty");

    // We assert that the session is unique
    // This could be false if the table is of expired sessions, so in this case the test is not applied
    if (requiresUniqueSessions())
    {
      // Skipped for tables that allow the same gateway more than once.
      AuthUtils.assertTrue(isUnique(newSession), "Session to add was not unique");
    }

    m_agSessionList.add(newSession);
    dumpTable();
  }

  //--------------------------------------------------------------------------------------------
  protected void log(String formatStr, Object... args)
  {
    // The runtime class name is used so a subclass's messages carry its own tag.
    String tag = this.getClass().getSimpleName();
    AuthUtils.logTrace(tag + ": " + AuthUtils.format(formatStr, args));
  }

  //--------------------------------------------------------------------------------------------
  public List<AgSession> getSessions()
  {
    // Returns the live list, so changes made by the caller change the table.
    return m_agSessionList;
  }

  //--------------------------------------------------------------------------------------------
  AgSession findByGateway(Gateway gateway)
  {
    for (AgSession agSession : m_agSessionList)
    {
      if (agSession.isForGateway(gateway))
      {
        return agSession;
      }
    }

    return null;
  }

  //--------------------------------------------------------------------------------------------
  List<AgSession> findByStoreId(String storeId)
  {
    List<AgSession> results = new ArrayList<AgSession>();
    for (AgSession agSession : m_agSessionList)
    {
      if (agSession.getStoreId().equals(storeId))
      {
        results.add(agSession);
      }
    }

    return results;
  }

  //--------------------------------------------------------------------------------------------
  List<AgSession> findByGatewayInfo(GatewayInfo gtwyInfo)
  {
    List<AgSession> results = new ArrayList<AgSession>();
    // A null argument gives an empty list rather than an exception.
    if (gtwyInfo == null)
    {
      return results;
    }

    for (AgSession agSession : m_agSessionList)
    {
      // Matches against the session gateway's logon point URL, not the index gateway.
      if (agSession.getSessionGateway().getGatewayInfo().getLogonPointUrl().isSameUrl(gtwyInfo.getLogonPointUrl()))
      {
        results.add(agSession);
      }
    }

    return results;
  }


  //--------------------------------------------------------------------------------------------
  public boolean hasCredsFamily(CredsFamily credsFamily)
  {
    return findByCredsFamily(credsFamily) != null;
  }

  //--------------------------------------------------------------------------------------------
  List<AgSession> removeAllSessions()
  {
    log("removeAllSessions");
    // The list is copied before clearing so the caller still receives the removed sessions.
    List<AgSession> removed = new ArrayList<AgSession>(m_agSessionList);
    m_agSessionList.clear();
    dumpTable();
    return removed;
  }

  //--------------------------------------------------------------------------------------------
  /**
   * Removes an AG session given its cookies
   */
  public AgSession removeByCookies(String sessionCookies)
  {
    log("removeExpiredAgSession");
    for (AgSession agSession : m_agSessionList)
    {
      // Only the first matching session is removed; returning right after remove avoids continuing
      // a for-each over a modified list.
      if (agSession.getCookies().equals(sessionCookies))
      {
        log("removeExpiredAgSession forgetting session %s", agSession);
        m_agSessionList.remove(agSession);
        return agSession;
      }
    }
    return null;
  }

  //--------------------------------------------------------------------------------------------
  AgSession removeByCredsFamily(CredsFamily credsFamily)
  {
    log("removeSessionByCredsFamily credsFamily=%s", credsFamily);
    // Null is returned, and the table left untouched, when no session has this family.
    AgSession agSession = findByCredsFamily(credsFamily);
    if (agSession == null)
    {
      log("Creds family not found");
    }
    else
    {
      m_agSessionList.remove(agSession);
      log("Removed session %s", agSession);
      dumpTable();
    }
    return agSession;
  }

  //--------------------------------------------------------------------------------------------
  void dumpTable()
  {
    AuthUtils.logTrace("------------------------------");
    log("AG SESSION TABLE CONTENT:");
    for (AgSession agSession : m_agSessionList)
    {
      AuthUtils.logFormattedInfo("%s ---> %s", agSession.getIndexGateway(), agSession);
    }
    AuthUtils.logTrace("------------------------------");
  }

  /**
   * @return true if this is a list of only active agSessions
   */
  protected boolean requiresUniqueSessions()
  {
    // The base table holds active sessions, where each gateway, creds family and id may appear
    // once.
    return true;
  }

}
