// Stand-in for the RootTools library (not served by any registry reachable here): only the members
// that the app calls, running the machine's real su.
package com.stericson.RootTools;

import com.stericson.RootTools.execution.Shell;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class RootTools {

   private static final Shell[] shells = new Shell[2];

   /** True when an executable su is found on the PATH. */
   public static boolean isRootAvailable() {

      for (String dir : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator)) {
         if (new File(dir, "su").canExecute()) {
            return true;
         }
      }
      return false;
   }

   /** True when su runs and answers with uid 0. */
   public static boolean isAccessGiven() {

      try {
         Process process = new ProcessBuilder("su").redirectErrorStream(true).start();
         OutputStream stdin = process.getOutputStream();
         stdin.write("id\n".getBytes());
         stdin.close();
         BufferedReader stdout = new BufferedReader(new InputStreamReader(process.getInputStream()));
         boolean root = false;
         for (String line; (line = stdout.readLine()) != null;) {
            root |= line.contains("uid=0");
         }
         return process.waitFor() == 0 && root;
      } catch (IOException e) {
         return false;
      } catch (InterruptedException e) {
         Thread.currentThread().interrupt();
         return false;
      }
   }

   /** The one shared shell, su when root, started on first use and again after it has closed. */
   public static synchronized Shell getShell(boolean root) throws IOException {

      int index = root ? 1 : 0;
      // Unlike RootTools, nothing checks that su grants root; a denial shows up only later, as
      // terminated commands.
      if (shells[index] == null || shells[index].isClosed()) {
         shells[index] = new Shell(root ? "su" : "sh");
      }
      return shells[index];
   }
}
