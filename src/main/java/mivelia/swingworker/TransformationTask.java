package mivelia.swingworker;

import mivelia.io.WzdTransformer;

import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.util.Objects;

import javax.swing.SwingWorker;

/**
 * Runs a WzdTransformer on the SwingWorker background thread. The thread is renamed while the
 * transform runs and its old name is restored afterwards.
 */
public class TransformationTask extends SwingWorker<Void,Void>
{
       private WzdTransformer transformer;
       private boolean actuallyStarted;

       public TransformationTask(WzdTransformer wto)
       {
               this.transformer = Objects.requireNonNull(wto,"null transformation task argument");
               this.actuallyStarted = false;
       }

       @Override
       protected Void doInBackground()
       {
               Thread me = Thread.currentThread();
               final String oldThreadName = me.getName();
               try
               {
                       me.setName("EW_Transform");
                       this.actuallyStarted = true;
                       this.transformer.doTransform();
               }
               finally
               {
                       me.setName(oldThreadName);
               }
               return null;
       }

       @Override
       protected void done()
       {
               // The wait runs only if doInBackground actually began, so a worker
               // cancelled before it started does not wait on a transform that was never launched.
               // A cancelled transform may still be running; the secondary loop keeps the event
               // thread dispatching until it ends.
               if(this.actuallyStarted)
               {
                       final SecondaryLoop loop = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
                       new Thread(() -> { this.transformer.blockUntilFinished(); loop.exit(); }, "EW_TransformWait").start();
                       loop.enter();
               }
       }
}
