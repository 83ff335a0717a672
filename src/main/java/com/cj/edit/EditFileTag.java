/*
 * Renders a JSP body tag as an in-page text editor: at the end tag it reads a server file into a
 * textarea inside a form that posts the text, file name and directory back for saving. By default
 * the form posts to the save servlet under the context path and targets a zero-size iframe,
 * passing the callback and afterSave function names in the query string. When an action attribute
 * is set, the form posts there with a plain submit button instead. A request-scoped counter
 * numbers each form and iframe, and every attribute is reset after output and on release so a
 * reused tag instance starts from its defaults.
 */
package com.cj.edit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class EditFileTag extends BodyTagSupport {

  /**
   * Request-scope attribute key under which doEndTag keeps how many editors have already been
   * rendered in the current request.
   */
  private static final String EDIT_FILE = "dtflcj2007";

  /**
   * Default textarea size, applied only when neither className nor style is given.
   */
  private static final String DEFAULT_COLS = "80";

  private static final String DEFAULT_ROWS = "20";

  private String file = null;

  private String className = null;

  private String style = null;

  /**
   * When true the file name is an editable text field, so the user can save under another name;
   * when false it is a hidden field.
   */
  private boolean showFileName = true;

  private String fileClassName = null;

  private String fileStyle = null;

  /**
   * When non-null this replaces the servlet URL, turns Save into an ordinary submit button and
   * drops the iframe target unless target is also set.
   */
  private String action = null;

  private String target = null;

  /**
   * beforeSave, afterSave and callback hold JavaScript function names: beforeSave is called in the
   * button's onClick, and the other two reach the servlet as the after and callback query
   * parameters.
   */
  private String beforeSave = null;

  private String afterSave = null;

  private String callback = null;

  private String sBody = null;

  private boolean disabled = false;

  private boolean readonly = false;

  public void setFile(String file) {

    this.file = file;

  }

  public String getFile() {

    return file;

  }

  public void setStyle(String style) {

    this.style = style;

  }

  public String getStyle() {

    return style;

  }

  public void setFileStyle(String fileStyle) {

    this.fileStyle = fileStyle;

  }

  public String getFileStyle() {

    return fileStyle;

  }

  public void setClassName(String className) {

    this.className = className;

  }

  public String getClassName() {

    return className;

  }

  public void setFileClassName(String fileClassName) {

    this.fileClassName = fileClassName;

  }

  public String getFileClassName() {

    return fileClassName;

  }

  public void setShowFileName(boolean showFileName) {

    this.showFileName = showFileName;

  }

  public boolean getShowFileName() {

    return showFileName;

  }

  public void setAction(String action) {

    this.action = action;

  }

  public String getAction() {

    return action;

  }

  public void setTarget(String target) {

    this.target = target;

  }

  public String getTarget() {

    return target;

  }

  public void setBeforeSave(String beforeSave) {

    this.beforeSave = beforeSave;

  }

  public String getBeforeSave() {

    return beforeSave;

  }

  public void setAfterSave(String afterSave) {

    this.afterSave = afterSave;

  }

  public String getAfterSave() {

    return afterSave;

  }

  public void setCallback(String callback) {

    this.callback = callback;

  }

  public String getCallback() {

    return callback;

  }

  public void setDisabled(boolean disabled) {

    this.disabled = disabled;

  }

  public boolean getDisabled() {

    return disabled;

  }

  public void setReadonly(boolean readonly) {

    this.readonly = readonly;

  }

  public boolean getReadonly() {

    return readonly;

  }

  /**
   * Keeps the trimmed body text and clears the buffer; a missing body becomes an empty string, and
   * SKIP_BODY stops a second evaluation.
   */
  public int doAfterBody() throws JspException {

    BodyContent body = getBodyContent();
    if (body == null) {
      sBody = "";
    } else {
      sBody = body.getString();
      body.clearBody();
    }
    sBody = sBody.trim();
    return SKIP_BODY;

  }

  public int doEndTag() throws JspException {

    StringBuffer sb = new StringBuffer("");
    // per-request counter keeps form and iframe names unique when several editors share a page
    Integer i = (Integer) pageContext.getAttribute(EDIT_FILE, PageContext.REQUEST_SCOPE);
    // With context path "/app" the default action becomes "/app/servlet/SaveFileServlet"; a
    // context ending in "/" loses the servlet path's leading slash to avoid a double slash.
    String context = ((HttpServletRequest) pageContext.getRequest()).getContextPath();
    String action = "/servlet/SaveFileServlet";
    if (context.endsWith("/")) {
      action = context + action.substring(1);
    } else {
      action = context + action;
    }
    // The first editor in a request gets index 0 and stores 1, so the next one gets 1.
    if (i == null) i = new Integer(0);
    int index = i.intValue();
    pageContext.setAttribute(EDIT_FILE, new Integer(index + 1), PageContext.REQUEST_SCOPE);
    // The file attribute must be set, since it is dereferenced here; "docs/a.txt" gives fileName
    // "a.txt" and directory "docs/", which the servlet joins back as directory + fileName.
    String fileName = getFileName(file);
    String directory = "";
    if (!fileName.equals(file)) directory = file.substring(0, file.lastIndexOf(fileName));
    if (sBody == null) sBody = "";
    sb.append("<form name=\"formEditFile" + index + "\" method=\"post\"");
    if (this.action != null) {
      sb.append(" action=\"");
      sb.append(this.action);
      sb.append("\"");
    } else {
      sb.append(" action=\"");
      sb.append(action);
      // callback "cb" and afterSave "done" produce "?callback=cb&after=done"; with neither, no
      // query string is added.
      if (callback != null || afterSave != null) {
        sb.append("?");
        if (callback != null) sb.append("callback=" + callback);
        if (afterSave != null) {
          if (callback != null) sb.append("&");
          sb.append("after=" + afterSave);
        }
      }
      sb.append("\"");
    }
    // A custom action uses target only if one is given; the default action always targets this
    // editor's hidden iframe.
    if (this.action != null && this.target != null) {
      sb.append(" target=\"");
      sb.append(this.target);
      sb.append("\"");
    } else if (this.action == null) {
      sb.append(" target=\"formEditFile_iframe" + index + "\"");
    }
    sb.append(">");
    sb.append("<textarea name=\"fileContent\"");
    if (className != null) sb.append(" class=\"" + className + "\"");
    if (style != null) sb.append(" style=\"" + style + "\"");
    if (className == null && style == null) sb.append(" rows=\"" + DEFAULT_ROWS + "\" cols=\"" + DEFAULT_COLS + "\"");
    if (disabled) sb.append(" disabled=\"disabled\"");
    if (readonly) sb.append(" readonly=\"readonly\"");
    sb.append(">\n");
    // Escaping '&' before '<' keeps the "&lt;" entities from being escaped again; the newline
    // before the text matters because browsers drop one newline right after an opening textarea
    // tag.
    sb.append(getContent(file).replace("&", "&amp;").replace("<", "&lt;"));
    sb.append("</textarea>");
    sb.append("<br/>");
    sb.append("<input type=\"hidden\" name=\"directory\" value=\"");
    sb.append(directory);
    sb.append("\">");
    if (showFileName) {
      sb.append("<input type=\"text\"");
      if (fileClassName != null) sb.append(" class=\"" + fileClassName + "\"");
      if (fileStyle != null) sb.append(" style=\"" + fileStyle + "\"");
      sb.append(" name=\"fileName\" value=\"" + fileName + "\">");
      sb.append("&nbsp; ");
    } else {
      sb.append("<input type=\"hidden\" name=\"fileName\" value=\"" + fileName + "\">");
    }
    // Save button
    sb.append("<input type=\"");
    // With a custom action the button submits the form itself; otherwise it is a plain button
    // whose onClick runs beforeSave first and then submits by the indexed form name.
    if (this.action != null) {
      sb.append("submit");
    } else {
      sb.append("button");
    }
    sb.append("\"");
    sb.append(" value=\"Save\"");
    sb.append(" title=\"Save file\"");
    if (this.action == null) {
      sb.append(" onClick=\"");
      if (beforeSave != null) sb.append(beforeSave + "();");
      sb.append("document.forms['formEditFile" + index + "'].submit();");
      sb.append("\"");
    }
    sb.append(">");
    sb.append("</form>");
    // hidden iframe receiving the servlet response
    sb.append("<iframe name=\"formEditFile_iframe" + index + "\" id=\"id_iframe" + index
        + "\" src=\"blank.html\" style=\"border:0;height:0;width:0;padding:0;position:absolute;\"></iframe>");
    try {
      pageContext.getOut().write(sb.toString());
    } catch (Exception ex) {
      throw new JspException("EditFile: could not write data");
    }
    // Resetting here as well as in release keeps a pooled instance from carrying this use's
    // attributes into the next tag.
    dropData();
    return EVAL_PAGE;

  }

  public void release() {

    dropData();

  }

  private void dropData() {

    sBody = null;
    file = null;
    className = null;
    style = null;
    showFileName = true;
    fileClassName = null;
    fileStyle = null;
    action = null;
    target = null;
    beforeSave = null;
    afterSave = null;
    callback = null;
    disabled = false;
    readonly = false;

  }

  /**
   * Takes the text after the last '/', or after the last '\' when no '/' lies past index 0; a
   * separator at index 0, at the end or absent returns the whole string, so "/a.txt" stays
   * "/a.txt" with an empty directory.
   */
  private String getFileName(String file) {
    int p = file.lastIndexOf("/");
    if (p <= 0) p = file.lastIndexOf("\\");
    if (p <= 0) return file;
    if (p == file.length() - 1) return file;
    return file.substring(p + 1);
  }

  /**
   * Returns "" when the file is missing, not a regular file or unreadable; lines are read with the
   * platform default charset and rejoined with "\n", so a final newline is always added, and a
   * read error returns whatever was read so far.
   */
  private String getContent(String file) {
    File f = lookupFile(file);
    if (f == null) return "";
    if (!f.isFile()) return "";
    if (!f.canRead()) return "";
    BufferedReader in = null;
    FileInputStream fis = null;
    InputStreamReader inr = null;
    String s = "";
    StringBuffer sb = new StringBuffer("");
    try {
      fis = new FileInputStream(f);
      inr = new InputStreamReader(fis);
      in = new BufferedReader(inr);
      while ((s = in.readLine()) != null)
        sb.append(s).append("\n");
      in.close();
      inr.close();
      fis.close();
    } catch (Exception ex) {
      try {
        if (in != null) in.close();
      } catch (Exception ex_in) {
      }
      try {
        if (inr != null) inr.close();
      } catch (Exception ex_inr) {
      }
      try {
        if (fis != null) fis.close();
      } catch (Exception ex_fis) {
      }
    }
    return sb.toString();
  }

  /**
   * Absolute paths are used as given; relative ones resolve against the web application's real
   * root directory.
   */
  private File lookupFile(String fileName) {
    File f = new File(fileName);
    if (f.isAbsolute()) {
      return f;
    }
    return new File(pageContext.getServletContext().getRealPath("/"), fileName);
  }

}
