/*
 * Stand-in for a browser's Java plug-in, the host program that runs the applet of a shop page.
 * It reads the page's first <applet> tag and its <param> tags, loads the applet class from the
 * code base, hands it the parameters, shows it in a window of the tag's size, and prints each
 * page that the applet asks the browser to show. It does the host's part and nothing more.
 *
 * Run after the build: java stubs/AppletHost.java PAGE   (PAGE is a path or a URL)
 */

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("removal")
public class AppletHost implements AppletStub, AppletContext
{
    private static final Pattern APPLET = Pattern.compile("<applet\\b([^>]*)>(.*?)</applet>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern PARAM = Pattern.compile("<param\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
    private static final Pattern ATTRIBUTE = Pattern.compile(
            "([\\w-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");

    private final Map<String, String> params = new HashMap<>();
    private URL page;
    private URL codeBase;
    private Applet applet;
    private Frame frame;
    private boolean active;

    public static void main(String[] args) throws Exception
    {
        if (args.length != 1)
        {
            System.err.println("usage: java stubs/AppletHost.java PAGE");
            System.exit(2);
        }
        new AppletHost().run(args[0]);
    }

    // The attributes of a tag, names in lower case, values as written.
    private static Map<String, String> attributes(String tag)
    {
        Map<String, String> found = new HashMap<>();
        Matcher m = ATTRIBUTE.matcher(tag);
        while (m.find())
        {
            String value = m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4);
            found.put(m.group(1).toLowerCase(), value);
        }
        return found;
    }

    private void run(String where) throws Exception
    {
        try
        {
            page = new URL(where);
        }
        catch (MalformedURLException e)
        {
            page = new File(where).getAbsoluteFile().toURI().toURL();
        }
        String html;
        try (InputStream in = page.openStream())
        {
            html = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
        Matcher tag = APPLET.matcher(html);
        if (!tag.find())
            throw new IOException("no <applet> tag in " + page);
        Map<String, String> appletTag = attributes(tag.group(1));
        Matcher param = PARAM.matcher(tag.group(2));
        while (param.find())
        {
            Map<String, String> p = attributes(param.group(1));
            if (p.containsKey("name"))
                params.put(p.get("name").toLowerCase(), p.getOrDefault("value", ""));
        }

        String base = appletTag.getOrDefault("codebase", ".");
        codeBase = new URL(page, base.endsWith("/") ? base : base + "/");
        List<URL> path = new ArrayList<>();
        path.add(codeBase);
        if (appletTag.containsKey("archive"))
            for (String jar : appletTag.get("archive").split(","))
                path.add(new URL(codeBase, jar.trim()));
        String code = appletTag.get("code");
        if (code == null)
            throw new IOException("the <applet> tag names no code");
        if (code.endsWith(".class"))
            code = code.substring(0, code.length() - 6);
        ClassLoader loader = new URLClassLoader(path.toArray(new URL[0]), AppletHost.class.getClassLoader());
        applet = (Applet) loader.loadClass(code).getDeclaredConstructor().newInstance();
        applet.setStub(this);

        frame = new Frame(page.toString());
        frame.add(applet);
        frame.addNotify();
        Insets in = frame.getInsets();
        frame.setSize(Integer.parseInt(appletTag.getOrDefault("width", "400")) + in.left + in.right,
                Integer.parseInt(appletTag.getOrDefault("height", "300")) + in.top + in.bottom);
        frame.addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                leave();
            }
        });
        frame.setVisible(true);
        applet.init();
        frame.validate();
        active = true;
        applet.start();
    }

    // The page is left: the applet is stopped and destroyed, and the host ends.
    private void leave()
    {
        active = false;
        applet.stop();
        applet.destroy();
        frame.dispose();
        System.exit(0);
    }

    // AppletStub
    public boolean isActive()
    {
        return active;
    }

    public URL getDocumentBase()
    {
        return page;
    }

    public URL getCodeBase()
    {
        return codeBase;
    }

    public String getParameter(String name)
    {
        return params.get(name.toLowerCase());
    }

    public AppletContext getAppletContext()
    {
        return this;
    }

    /**
     * Resize requests are ignored here, so the window keeps the size that the tag set.
     */
    public void appletResize(int width, int height)
    {
    }

    // AppletContext
    public Image getImage(URL url)
    {
        return Toolkit.getDefaultToolkit().getImage(url);
    }

    public void showDocument(URL url)
    {
        showDocument(url, "_self");
    }

    public void showDocument(URL url, String target)
    {
        // Each request is printed, and a _self target stops the applet and ends the process, where
        // a browser would load the new page in the applet's place; other targets are only printed.
        System.out.println("showDocument " + target + " " + url);
        if ("_self".equals(target))
            leave();
    }

    public AudioClip getAudioClip(URL url)
    {
        // getAudioClip, getApplet and getApplets give null here, even for this applet's own name,
        // whereas the AppletContext contract returns a clip, a found applet, and an enumeration of
        // the page's applets.
        return null;
    }

    public Applet getApplet(String name)
    {
        return null;
    }

    public Enumeration<Applet> getApplets()
    {
        return null;
    }

    /**
     * Status text is dropped, where a browser would show it in its status line.
     */
    public void showStatus(String status)
    {
    }

    /**
     * Streams are not stored, so getStream and getStreamKeys give null, where the AppletContext
     * contract keeps them for the applets of a page.
     */
    public void setStream(String key, InputStream stream)
    {
    }

    public InputStream getStream(String key)
    {
        return null;
    }

    public Iterator<String> getStreamKeys()
    {
        return null;
    }
}
