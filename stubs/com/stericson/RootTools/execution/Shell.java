// Stand-in for the RootTools library's Shell: one long-lived shell process that runs the queued
// commands one after another, so state such as the working folder carries over between them.
package com.stericson.RootTools.execution;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Shell {

   private static final String END = "__shell_command_end__";

   private final OutputStream stdin;
   private final BufferedReader stdout;
   private final Handler mainThread = new Handler(Looper.getMainLooper());
   private final ExecutorService queue = Executors.newSingleThreadExecutor(runnable -> {
      Thread thread = new Thread(runnable, "Shell");
      thread.setDaemon(true);
      return thread;
   });
   private volatile boolean closed;

   public Shell(String program) throws IOException {

      Process process = new ProcessBuilder(program).redirectErrorStream(true).start();
      stdin = process.getOutputStream();
      stdout = new BufferedReader(new InputStreamReader(process.getInputStream()));
   }

   public boolean isClosed() {

      return closed;
   }

   /** Queues the command; its output lines, then its exit code, are handed to it on the main thread. */
   public Command add(Command command) {

      queue.execute(() -> run(command));
      return command;
   }

   private void run(Command command) {

      try {
         if (closed) {
            throw new IOException("the shell is closed");
         }
         stdin.write((command.command + "\necho " + END + " $?\n").getBytes());
         stdin.flush();
         // This stub waits for the end marker with no time limit, unlike RootTools, which stops a
         // command that outlasts its timeout and reports it through commandTerminated.
         for (String line; (line = stdout.readLine()) != null;) {
            int end = line.indexOf(END);
            if (end < 0) {
               String output = line;
               mainThread.post(() -> command.commandOutput(command.id, output));
               continue;
            }
            if (end > 0) {
               String output = line.substring(0, end);
               mainThread.post(() -> command.commandOutput(command.id, output));
            }
            int exitCode = Integer.parseInt(line.substring(end + END.length()).trim());
            mainThread.post(() -> command.commandCompleted(command.id, exitCode));
            return;
         }
         throw new IOException("the shell has exited");
      } catch (IOException e) {
         closed = true;
         mainThread.post(() -> command.commandTerminated(command.id, e.getMessage()));
      }
   }
}
