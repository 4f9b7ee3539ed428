/*
 * Runs a list of shell commands one after another and shows their combined standard output and
 * error in an AWT window. The constructor builds and shows the frame at once, but output appears
 * only after the caller starts this thread. Its run method execs each command and polls both
 * streams every iSleepTime milliseconds, appending text as it arrives. The proc and stream fields
 * are replaced for each command, and the text area is shared between this thread and the window.
 */
package utils;

import java.awt.Button;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.InputStream;

public class ProcessListener extends Thread
{
  String[] commandlist;
  TextArea strOut;
  Process proc ;
  InputStream iserr;
  InputStream isin;
  int iSleepTime = 100 ;
  Frame shellDialog ;

  public ProcessListener(String title, String[] commands)
  {
    shellDialog = new Frame(title);
    strOut = new TextArea(20,80);
    this.commandlist = commands;
    shellDialog.add("Center",strOut);
    Panel buttonbox = new Panel();
    Button dismiss = new Button("Dismiss");
    dismiss.addActionListener( new ActionListener () {
        public void actionPerformed(ActionEvent e)
          { shellDialog.dispose();
	    // join is called on this listener thread from the button handler; it waits at most one
	    // second for run to finish and then returns either way.
	    try { join(1000); } catch (InterruptedException err) { System.out.println(err); }
	  }
	});
    buttonbox.add(dismiss);
    shellDialog.add("South",buttonbox);
    shellDialog.pack();
    shellDialog.show();

  }
  public final void run()
  {
    Runtime runtime = Runtime.getRuntime();
    for (int i = 0; i < commandlist.length; i++)
    {
      try
      {
        proc = runtime.exec(commandlist[i]);
        isin = proc.getInputStream();
        iserr = proc.getErrorStream();
      }
      catch ( Exception ioe)
      {
        System.out.println(ioe);
        strOut.append("*** COMMAND *** " + commandlist[i] + " : " + ioe + "\n");
        // A command that fails to start is reported in the text area and skipped, so the commands
        // after it still run.
        continue;
      }
      strOut.append("*** COMMAND *** " + commandlist[i]+"\n");
      int numbytes1 =1;
      int numbytes = 1;
      int current_pos = 0;
      boolean running = true;
      // Both counters start at 1 so the loop runs at least once; it stops only when the process
      // has exited and a pass finds nothing available on either stream.
      while (running || numbytes > 0 || numbytes1 > 0)
	{
	  try
	    {
              try
	      {
	        // Output is read while the process runs, so its pipe buffers are drained as it writes.
	        proc.exitValue();
	        running = false;
	      }
              catch (IllegalThreadStateException ie)
              {
                running = true;
              }
	      numbytes1 = isin.available();
	      // One 500-byte buffer serves both streams on each pass, and each read takes at most 500
	      // bytes. Anything left over stays available and is read on later passes.
	      byte[] bytearray = new byte[500];
	      if (numbytes1 > 0)
	      {
	        int numread;
	        if (numbytes1 < 500)
		  numread = isin.read(bytearray);
	        else
		  numread = isin.read(bytearray,0,500);
	        if (numread > 0)
	          strOut.append(new String(bytearray, 0, numread));
	      }
	      numbytes = iserr.available();
	      if (numbytes > 0)
	      {
	        int numread;
	        if ( numbytes < 500)
		  numread = iserr.read(bytearray);
	        else
		  numread = iserr.read(bytearray,0,500);
	        if (numread > 0)
	          strOut.append(new String(bytearray, 0, numread));
	      }
	    }
          catch (IOException ioe)
          {
            System.out.println(ioe);
          }
	  try
	  {
	    // Each pass pauses for iSleepTime milliseconds, 100 by default, so the loop polls instead
	    // of blocking on reads.
	    sleep(iSleepTime);
	  }
	  catch (InterruptedException e)
	  {
	    System.out.println(e);
	  }

      }
    }
    // The output is locked against edits only after every command has been handled.
    strOut.setEditable(false);
  }
}
