/*
 * Receives the editor form's post, writes fileContent to directory + fileName, resolved against
 * the web application root when relative, and replies with a small HTML page meant for the hidden
 * iframe. The reply calls the parent page's functions named by after and callback, passing the
 * saved file length to callback, or prints the bare length when callback is absent or invalid. GET
 * requests are handled exactly like POST. The length stays -1 when a parameter is missing, either
 * path part contains "..", or the write fails.
 */
package com.cj.edit;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SaveFileServlet extends HttpServlet {

  private ServletContext context;
  private static String NEWLINE = "\n";
  // a page function as the tag names it: letters, digits, _, $ and dots
  private static final String NAME = "[\\w$.]+";

  /**
   * Keeps the servlet context so lookupFile can resolve relative paths.
   */
  public void init(ServletConfig config) throws ServletException {
    super.init(config);
    NEWLINE = System.getProperty("line.separator");
    this.context = config.getServletContext();
  }

  public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    doPost(req, res);
  }

  public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    String fileName = req.getParameter("fileName");
    String directory = req.getParameter("directory");
    String fileContent = req.getParameter("fileContent");
    String after = req.getParameter("after");
    String callback = req.getParameter("callback");
    long length = -1;
    // All three form fields must be present, and a fileName or directory containing ".." leaves
    // the file unwritten.
    if ((fileName != null) && (directory != null) && (fileContent != null) && (fileName.indexOf("..") < 0) && (directory.indexOf("..") < 0)) {
      File f = lookupFile(directory + fileName);
      try {
        try (FileOutputStream fos = new FileOutputStream(f)) {
          // An existing file is truncated and overwritten, with the text encoded in the platform
          // default charset.
          fos.write(fileContent.getBytes());
        }
        // Read after try-with-resources has closed the stream, so the length reflects the flushed
        // file.
        length = f.length();
      } catch (Exception ex) {
        log("could not write " + f, ex);
      }
    }
    res.setContentType("text/html");
    PrintWriter out = res.getWriter();
    out.println("<html>");
    // Names are emitted only if they match NAME; after runs before callback, and callback "cb"
    // with length 120 writes parent.cb('120').
    if (after != null && after.matches(NAME)) out.println("<script language=\"JavaScript\">parent." + after + "()</script>");
    if (callback != null && callback.matches(NAME)) out.println("<script language=\"JavaScript\">parent." + callback + "('" + length + "')</script>");
    else out.println(length);
    out.println("</html>");
    out.flush();
    out.close();

  }


  public String getServletInfo() {

    return "SaveFileServlet servlet (c) Acme Labs  mailto: info@acme.example";

  }


  private File lookupFile(final String absOrRelFilename) {
    final File absFile = new File(absOrRelFilename);
    if (absFile.isAbsolute()) {
      // already absolute, just return file as it is
      return absFile;
    }

    // return context relative file
    return new File(context.getRealPath("/"), absOrRelFilename);
  }

}
