package mivelia.util.desktop;

import mivelia.Constants;
import mivelia.Log;
import mivelia.util.StringUtils;
import mivelia.util.Thunk;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;

/**
 A mildly complicated structure for exec'ing shell commands.

 Each <code>Command</code> knows:
 <ul>
 <li>its internal label (for debugging)
 <li>the value to exec (e.g. "bash")
 <li>the optional, plain-text arguments (e.g. "-c" and "my_command")
 </ul>
 */
public class Command
{
  private final String _label;
  private final String _executable;
  private final List<String> _args;
  private final Map<String,String> _env = new HashMap<String,String>();
  private boolean _doFinestLogging = true;

  public Command(String label, String exec, String... args) {
    //turn args to a list; the other constructor copies it
    this(label, exec, (args != null) ? Arrays.asList(args) : Collections.<String>emptyList());
  }
  public Command(String label, String exec, List<String> args) {
    // Both label and executable are required; passing null for either throws before any field is
    // set.
    if (label == null || exec == null) throw new NullPointerException();
    _label = Objects.requireNonNull(label);
    _executable = Objects.requireNonNull(exec);
    _args = new LinkedList<String>(args);  //defensive copy
  }

  /** Enables or disables trace logging of the command line and the subprocess output. */
  public void doFinestLogging(boolean b) {
    _doFinestLogging = b;
  }

  public String label() { return _label; }
  public String executable() { return _executable; }

  /**
   * The live internal list is returned, so changes made by callers affect later exec calls.
   */
  public List<String> args() { return _args; }

  /**
   * Variables added to the subprocess's environment, e.g. a secret kept off the argument list.
   */
  public Map<String,String> environment() { return _env; }

  public ProcessBuilder makePB() {
    List<String> args = new LinkedList<String>(_args);
    // The executable must come first because ProcessBuilder treats element zero as the program to
    // run.
    args.add(0, _executable);
    return new ProcessBuilder(args);
  }

  /**
   * Execs and returns a reference to the subprocess.  Does not
   * attempt to read from input.  There will be no debug logging
   * of output.
   * <br /><strong>Returns <code>null</code> on error!</strong>
   *
   * @return
   *    A reference to the subprocess, or <code>null</code> on error.
   */
  public Process exec() {
    Logger LOG = Log.getFor(Log.Cat.SUBPROCESS, Command.class);

    List<String> args = new LinkedList<String>(_args);
    args.add(0, _executable);

    try {
      Process proc;
      ProcessBuilder pb = new ProcessBuilder(args);
      pb.environment().putAll(_env);
      // Stderr is merged into stdout so one reader drains both streams and the child cannot block
      // on a full error pipe.
      pb.redirectErrorStream(true);
      if (_doFinestLogging && LOG.isTraceEnabled()) {
        LOG.trace("[{}]! {}", _label, StringUtils.join(args.toArray(new String[0]), " "));
      }
      proc = pb.start();
      return proc;
    } catch (IOException ioe) {
      logExecExp(LOG, "Failed to start subprocess '" + _label +"'", ioe);
      // Callers must check for null, since start failures are logged rather than thrown.
      return null;
    }
  }

  /**
   * Execs the command, reads its output to the debug log, and returns the
   * value the process exited with.
   * <br /><strong>Returns <code>-1</code> on error!</strong>
   *
   * @return
   *    The return value of the process, or <code>-1</code> on error.
   */
  public int execute() {
    return executeImpl(null);
  }

  /**
   * Execs the command, reads its output to the given collection, and returns the
   * value the process exited with.  If <code>null</code>, behaves like
   * {@link #execute()}.
   *
   * <br /><strong>Returns <code>-1</code> on error!</strong>
   *
   * @param output
   *    Collection to "read into" for each output line.  May be <code>null</code>.
   * @return
   *    The return value of the process, or <code>-1</code> on error.
   */
  public int execute(final List<String> output) {
    Thunk<String,Void> t = null;
    if (output != null) {
      t = new Thunk<String,Void>() {
        protected Void thunk(String line) throws Exception { output.add(line); return null; }
      };
    }
    return executeImpl(t);
  }

  /**
   * Execs the command, reads its output via {@link PrintStream#println(String)}
   * to the given stream, and returns the value the process exited with.
   * If <code>null</code>, behaves like {@link #execute()}.
   *
   * <br /><strong>Returns <code>-1</code> on error!</strong>
   *
   * @param output
   *    Stream to print to for each output line.  May be <code>null</code>.
   * @return
   *    The return value of the process, or <code>-1</code> on error.
   */
  public int execute(final PrintStream output) {
    Thunk<String,Void> t = null;
    if (output != null) {
      t = new Thunk<String,Void>() {
        protected Void thunk(String line) throws Exception { output.println(line); return null; }
      };
    }
    return executeImpl(t);
  }

  private int executeImpl(Thunk<String,?> cb) {
    Logger LOG = Log.getFor(Log.Cat.SUBPROCESS, Command.class);
    int rc = -1;

    Process proc = exec();
    if (proc == null) return rc;

    try {
      BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));

      try {
        // The output is read to end of stream, so this blocks until the child closes its output.
        for (String line ; (line = reader.readLine()) != null ;) {
          line = line.trim();
          // Whitespace is trimmed and blank lines are skipped, so neither the log nor the callback
          // ever sees an empty line.
          if (line.length() > 0) {
            if (_doFinestLogging) LOG.trace("[{}]> {}", _label, line);
            // An exception from the callback stops reading and kills the process; the exit code
            // then usually stays -1.
            if (cb != null) cb.passTo(line).call();
          }
        }
      } finally {
        if (reader != null) reader.close();
      }
    } catch (IOException ioe) {
      logExecExp(LOG, "I/O error reading subprocess output", ioe);
      proc.destroy(); //harmless
    } catch (Exception e) {
      logExecExp(LOG, "Callback error reading subprocess output", e);
      proc.destroy();
    }

    try {
      // A short pause lets the child finish exiting after closing its output, because exitValue
      // does not wait.
      Thread.sleep(100);
      rc = proc.exitValue();  //throws if the process has not exited yet
    } catch (IllegalThreadStateException itse) {
      logExecExp(LOG, "Process unfinished still!", itse);
    } catch (InterruptedException ie) {
      logExecExp(LOG, "Interrupted while waiting for process exit", ie);
    } finally {
      // The process is always destroyed, including one that is still running when -1 is reported.
      proc.destroy();
    }

    LOG.trace("[{}]= {}", _label, rc);
    return rc;
  }

  private void logExecExp(Logger log, String msg, Throwable t) {
    // Full stack traces are logged only in debug mode; otherwise a short description keeps the log
    // compact.
    if (Constants.isDebug()) {
      log.warn(msg, t);
    } else {
      log.warn("{};  {}", msg, Log.d(t));
    }
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    int i=0;
    for (String s : _args) {
      // Arguments are indexed to make whitespace and empty strings visible, e.g. "(0)-c| (1)ls| ".
      sb.append(String.format("(%d)%s| ", i++, s));
    }
    return "Command[name='" + _label + "', "
            + "exec=" + _executable + ", "
            + "args[" + sb.toString() + "]]";
  }
}
