/*
 * Wraps one parsed generic-forms response: it parses the XML, resolves the postback URL against
 * the form's own URL, and maps the result string to the Result enum. Instances come from parse for
 * an XML string or fromResponse for an HTTP response. The accessors read straight through to the
 * parsed form.
 */
package com.pelvaro.auth.impl;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.genericforms.GenericFormsRequirement;
import com.pelvaro.auth.genericforms.GenericFormsResponse;

import java.util.ArrayList;

import javax.xml.xpath.XPathExpressionException;

import org.apache.http.HttpResponse;
import org.w3c.dom.Document;

//--------------------------------------------------------------------------------------------
public class ChimeraForm
{
  //--------------------------------------------------------------------------------------------
  public enum Result
  {
    more_info,
    cancelled,
    fail,
    update_credentials,
    success,
    unknown,
  }

  private Result result;
  private GenericFormsResponse form;
  private AMUrl formUrl;
  private AMUrl actionUrl;

  //--------------------------------------------------------------------------------------------
  private ChimeraForm(AMUrl formUrl, Document doc) throws AuthManException
  {
    // Stored first because the parse error message and the URL resolution below both use it.
    this.formUrl = formUrl;

    try
    {
      form = GenericFormsResponse.parse(doc);
    }
    catch (XPathExpressionException e)
    {
      // The XPath failure becomes a format error naming the URL the form came from.
      throw AuthManException.formatError(e, "A form received from '%s' could not be parsed", formUrl);
    }

    // Postback paths are resolved against the form URL's host, so the next request goes back to
    // the same server.
    actionUrl = AuthHttpUtils.buildHostRelativeUrl(this.formUrl, form.getPostBack());
    AuthHttpUtils.buildHostRelativeUrl(this.formUrl, form.getCancelPostBack());

    String formResult = form.getResult();
    // Hyphenated result strings map to underscored constants; null or any unlisted string gives
    // unknown.
    if ("success".equals(formResult))
    {
      result = Result.success;
    }
    else if ("more-info".equals(formResult))
    {
      result = Result.more_info;
    }
    else if ("cancelled".equals(formResult))
    {
      result = Result.cancelled;
    }
    else if ("update-credentials".equals(formResult))
    {
      result = Result.update_credentials;
    }
    else if ("fail".equals(formResult))
    {
      result = Result.fail;
    }
    else
    {
      result = Result.unknown;
    }
  }

  //--------------------------------------------------------------------------------------------
  public static ChimeraForm parse(String xml) throws AuthManException
  {
    // A placeholder base url is used for forms parsed from a string
    return new ChimeraForm(new AMUrl("https://dummy"), XmlUtils.parseXmlStringNamespaceAware(xml));
  }

  //--------------------------------------------------------------------------------------------
  static ChimeraForm fromResponse(AMUrl formUrl, HttpResponse response) throws AuthManException
  {
    // The response URL is used as the base for the form's postback.
    return new ChimeraForm(formUrl, XmlUtils.parseXmlResponse(response));
  }

  //--------------------------------------------------------------------------------------------
  public String getMessage()
  {
    return form.getLogMessage();
  }

  //--------------------------------------------------------------------------------------------
  GenericFormsResponse getForm()
  {
    return form;
  }

  //--------------------------------------------------------------------------------------------
  public AMUrl getActionUrl()
  {
    return actionUrl;
  }

  //--------------------------------------------------------------------------------------------
  AMUrl getFormUrl()
  {
    return formUrl;
  }

  //--------------------------------------------------------------------------------------------
  public GenericFormsRequirement[] getRequirements()
  {
    ArrayList<GenericFormsRequirement> reqsArray = form.getRequirements();
    // Copied into a new array, so later changes to the form's list do not show here.
    return reqsArray.toArray(new GenericFormsRequirement[reqsArray.size()]);
  }

  //--------------------------------------------------------------------------------------------
  public Result getResult()
  {
    return result;
  }

  //--------------------------------------------------------------------------------------------
  public String getStateValue()
  {
    return form.getStateContext();
  }

  //--------------------------------------------------------------------------------------------
  public String getFlowId()
  {
    // The flow id is read from the form's status value.
    return form.getStatus();
  }
}
