package com.fenreria.sdk;

import java.net.MalformedURLException;
import java.net.URL;

public class FileExtensionUtils {
  public static String getFileExtension(String url) {
    String path;
    try {
      path = new URL(url).getPath();
    } catch (MalformedURLException e) {
      path = url;
    }
    // Keeps the dot and lowercases it, eg "/a/B.PNG" gives ".png". No dot gives "".
    return path.lastIndexOf(".") == -1 ? "" : path.substring(path.lastIndexOf(".")).toLowerCase();
  }
}
