// Stand-in for the RootTools library's Command: a shell command line whose results come back,
// on the main thread, through the three callbacks.
package com.stericson.RootTools.execution;

public abstract class Command {

   final int id;
   final String command;

   public Command(int id, String command) {

      this.id = id;
      this.command = command;
   }

   public abstract void commandOutput(int id, String line);

   public abstract void commandTerminated(int id, String reason);

   public abstract void commandCompleted(int id, int exitCode);
}
