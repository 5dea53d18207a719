package com.welnetia.surootcommand;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads and writes whole files through su, for the paths that the app itself cannot open.
 */
public class RootStream {

   /**
    * Runs cat as root through su and returns the file's whole text. A nonzero exit throws, so a
    * missing or unreadable file never reads as empty.
    */
   public static String openFile(String fileName) throws IOException, InterruptedException {

      Process process = Runtime.getRuntime().exec("su");
      OutputStream stdin = process.getOutputStream();
      stdin.write(("cat " + quote(fileName) + "\n").getBytes());
      stdin.flush();
      // Closing stdin ends the su shell once cat is done, so the read below reaches end of stream
      // and waitFor can return.
      stdin.close();
      // Output is drained before waitFor, because output larger than the pipe holds would block
      // cat and the wait would never end.
      String contents = readAll(process.getInputStream());
      if (process.waitFor() != 0) {
         throw new IOException("su could not read " + fileName);
      }
      return contents;
   }

   /**
    * Puts the path in single quotes for the shell, each quote in it written as '\'', so any name
    * stays one word.
    */
   public static String quote(String path) {

      return "'" + path.replace("'", "'\\''") + "'";
   }

   /**
    * Reads the stream in 12 KB chunks to its end.
    */
   public static String readAll(InputStream in) throws IOException {

      ByteArrayOutputStream contents = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024 * 12];
      int read;
      while ((read = in.read(buffer)) != -1) {
         contents.write(buffer, 0, read);
      }
      // Decodes with the platform's default charset.
      return contents.toString();
   }

   /**
    * Writes the contents exactly as given, with no trailing newline added, and throws if su exits
    * nonzero.
    */
   public static void saveFile(String fileName, String contents) throws IOException, InterruptedException {

      Process process = Runtime.getRuntime().exec("su");
      OutputStream stdin = process.getOutputStream();
      // The shell hands the rest of its input, the contents, to cat; if cat cannot write, the
      // shell exits before it could read the contents as commands.
      stdin.write(("cat > " + quote(fileName) + " || exit 1\n" + contents).getBytes());
      stdin.flush();
      // Closing stdin gives cat end of input, so the file ends where the contents end.
      stdin.close();
      if (process.waitFor() != 0) {
         throw new IOException("su could not write " + fileName);
      }
   }
}
