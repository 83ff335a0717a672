/*
 * Starts an embedded Jetty server on a free port and exercises the edit:editFile tag and its save
 * servlet over HTTP. The server serves a temporary copy of src/main/webapp plus a generated
 * test.jsp. Class setup runs once before the tests, and all tests share that copy, so a file saved
 * by one test stays changed for the others. The save helper posts to the action and directory read
 * from a fetched page, while get, read and find handle requests and regex extraction.
 */
package com.cj.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EditFileTest {

  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  private static Server server;

  private static Path webapp;

  private static String base;

  @BeforeClass
  public static void start() throws Exception {
    // Working on a copy keeps saves from writing into the source tree.
    webapp = tmp.newFolder("webapp").toPath();
    Path source = Paths.get("src/main/webapp");
    try (Stream<Path> paths = Files.walk(source)) {
      // Files.walk visits a directory before its contents, so each folder is created before files
      // are copied into it; the root is skipped because its target already exists.
      for (Path p : (Iterable<Path>) paths::iterator) {
        if (!p.equals(source)) Files.copy(p, webapp.resolve(source.relativize(p).toString()));
      }
    }
    // The second tag sets every optional attribute and a path with a directory, so
    // secondEditorWithFormOptions can check each attribute on the form numbered 1.
    Files.write(webapp.resolve("test.jsp"), ("<%@ taglib prefix=\"edit\" uri=\"/WEB-INF/editfile.tld\" %>\n"
        + "<edit:editFile file=\"sample.txt\"/>\n"
        + "<edit:editFile file=\"data/missing.txt\" action=\"other\" target=\"t\" showFileName=\"false\""
        + " className=\"c\" style=\"s\" disabled=\"true\" readonly=\"true\"/>\n").getBytes("UTF-8"));
    // Port 0 lets the system pick a free port, and the bound port is read back from the first
    // connector.
    server = new Server(0);
    server.setHandler(new WebAppContext(webapp.toString(), "/"));
    server.start();
    base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
  }

  @AfterClass
  public static void stop() throws Exception {
    server.stop();
  }

  @Test
  public void showsFileAndSavesItBack() throws Exception {
    String page = get("/test.jsp");
    // Captures everything between the newline after the opening tag and the closing tag; the
    // pattern fails if the content holds a raw '<'.
    String content = find(page, "<textarea name=\"fileContent\"[^>]*>\n([^<]*)</textarea>");
    assertEquals("This is a sample file.\nEdit these lines\nand press Save.\n", content);
    assertTrue(page.contains("<form name=\"formEditFile0\" method=\"post\" action=\"/servlet/SaveFileServlet\""
        + " target=\"formEditFile_iframe0\">"));
    String answer = save(page, "sample.txt", content + "one more\n");
    byte[] saved = Files.readAllBytes(webapp.resolve("sample.txt"));
    assertEquals(content + "one more\n", new String(saved, "UTF-8"));
    // The servlet answers with the number of bytes written, here the length of the saved file.
    assertEquals("<html>\n" + saved.length + "\n</html>", answer.trim());
    // Content with '<' and '&' checks that the tag escapes it as &lt; and &amp; when the page is
    // rendered again.
    save(page, "sample.txt", "\na < b & c\n");
    assertTrue(get("/test.jsp").contains("rows=\"20\" cols=\"80\">\n\na &lt; b &amp; c\n</textarea>"));
  }

  @Test
  public void refusesPathsWithDots() throws Exception {
    // The '..' name is refused both by POST and by a GET query, and no file appears next to the
    // webapp folder.
    assertEquals("<html>\n-1\n</html>", save(get("/test.jsp"), "../escaped.txt", "x").trim());
    assertEquals("<html>\n-1\n</html>", get("/servlet/SaveFileServlet?directory=../&fileName=escaped.txt&fileContent=x").trim());
    assertTrue(!Files.exists(webapp.getParent().resolve("escaped.txt")));
  }

  @Test
  public void callsAfterSaveAndCallback() throws Exception {
    // The '5' expected below is the length of "saved", passed to the callback.
    String answer = save(get("/index.jsp"), "other.txt", "saved");
    assertTrue(answer, answer.contains("parent.saved()</script>"));
    assertTrue(answer, answer.contains("parent.showLength('5')</script>"));
    // Without a fileName the servlet answers -1 even when after and callback are given.
    answer = get("/servlet/SaveFileServlet?after=saved()&callback=show+length");
    assertEquals("<html>\n-1\n</html>", answer.trim());
  }

  @Test
  public void secondEditorWithFormOptions() throws Exception {
    String page = get("/test.jsp");
    assertTrue(page, page.contains("<form name=\"formEditFile1\" method=\"post\" action=\"other\" target=\"t\">"
        + "<textarea name=\"fileContent\" class=\"c\" style=\"s\" disabled=\"disabled\" readonly=\"readonly\">\n</textarea>"
        + "<br/><input type=\"hidden\" name=\"directory\" value=\"data/\">"
        + "<input type=\"hidden\" name=\"fileName\" value=\"missing.txt\"><input type=\"submit\""));
    assertTrue(page.contains("<iframe name=\"formEditFile_iframe1\""));
  }

  private static String save(String page, String fileName, String content) throws Exception {
    // The first action attribute on the page is taken, which on test.jsp belongs to form 0.
    String action = find(page, "action=\"([^\"]*)\"");
    String body = "directory=" + find(page, "name=\"directory\" value=\"([^\"]*)\"")
        + "&fileName=" + URLEncoder.encode(fileName, "UTF-8")
        + "&fileContent=" + URLEncoder.encode(content, "UTF-8");
    HttpURLConnection c = (HttpURLConnection) new URL(base + action).openConnection();
    // Enabling output makes HttpURLConnection send the body as a POST.
    c.setDoOutput(true);
    c.getOutputStream().write(body.getBytes("UTF-8"));
    return read(c.getInputStream());
  }

  private static String get(String path) throws Exception {
    return read(new URL(base + path).openStream());
  }

  private static String read(InputStream in) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] b = new byte[4096];
    for (int n; (n = in.read(b)) > 0;) out.write(b, 0, n);
    in.close();
    return out.toString("UTF-8");
  }

  private static String find(String text, String regex) {
    Matcher m = Pattern.compile(regex).matcher(text);
    // The regex serves as the failure message, and each pattern must have one capturing group.
    assertTrue(regex, m.find());
    return m.group(1);
  }

}
