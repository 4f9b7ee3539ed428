/*
 * Builds once, at class load, a static list of "Shape3D." names for the classes next to
 * seldetro/shapes/BoxGroup.class, whether it sits in a directory or a jar; each expression
 * evaluates to the name it was created with.
 */
package seldetro.lang;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class NamespaceExpression extends Expression {
  static final ArrayList<String> names = new ArrayList<String>();

  static {
    try {

      Enumeration<URL> urls = Thread.currentThread().getContextClassLoader().getResources("seldetro/shapes/BoxGroup.class");
      while (urls.hasMoreElements()) {
        // get an element
        URL u = urls.nextElement();
        if (u.getProtocol().equalsIgnoreCase("file")) {
          File file = new File(u.getPath());
          File dir = file.getParentFile();
          for (File c : dir.listFiles()) {
            // Every file in the directory is added with "Group.class" cut out, so BoxGroup.class
            // becomes Shape3D.Box.
            names.add("Shape3D." + c.getName().replace("Group.class", ""));
          }
        } else if (u.getProtocol().equalsIgnoreCase("jar")) {
          String file = u.getPath();
          // Drops the leading "file:" and stops before "!" to get the jar's path on disk.
          String jarPath = file.substring(5, file.indexOf("!"));
          JarFile jar = new JarFile(jarPath);
          Enumeration<JarEntry> entries = jar.entries();
          // The lazy capture keeps the part before Group, so seldetro/shapes/BoxGroup.class yields
          // Box.
          Pattern rx = Pattern.compile(".+/shapes/(\\w+?)Group\\.class");
          while (entries.hasMoreElements()) {
            JarEntry ent = entries.nextElement();
            String name = ent.getName();
            Matcher matcher = rx.matcher(name);
            if (matcher.matches()) {
              names.add("Shape3D." + matcher.group(1));
            }
          }
        }
      }
    } catch (IOException ex) {
      ex.printStackTrace();
    }
  }

  String name;

  NamespaceExpression(String nameVal) {
    name = nameVal;
  }

  @Override
  public Object value(RuntimeTarget pgm) throws PSMRuntimeError {
    return name;
  }
}
