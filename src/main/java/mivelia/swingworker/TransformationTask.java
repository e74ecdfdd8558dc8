package mivelia.swingworker;

import mivelia.io.WzdTransformer;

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
               // The blocking wait runs only if doInBackground actually began, so a worker
               // cancelled before it started does not wait on a transform that was never launched.
               if(this.actuallyStarted)
               {
                       this.transformer.blockUntilFinished();
               }
       }
}
