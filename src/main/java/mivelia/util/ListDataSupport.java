package mivelia.util;

import javax.swing.event.EventListenerList;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * Keeps the {@link ListDataListener}s of a list model and sends them its events, in the manner of
 * {@link javax.swing.AbstractListModel}, for models that cannot extend that class. Events are
 * delivered on the calling thread, last-added listener first.
 */
public class ListDataSupport
{
    private final Object source;
    /**
     * A listener added twice receives each event twice.
     */
    private final EventListenerList listeners = new EventListenerList();

    /** @param source the model named as the source of every event */
    public ListDataSupport(Object source)
    {
        this.source = source;
    }

    public void addListDataListener(ListDataListener l)
    {
        listeners.add(ListDataListener.class, l);
    }

    public void removeListDataListener(ListDataListener l)
    {
        listeners.remove(ListDataListener.class, l);
    }

    public void fireContentsChanged(int index0, int index1)
    {
        fire(ListDataEvent.CONTENTS_CHANGED, index0, index1);
    }

    public void fireIntervalAdded(int index0, int index1)
    {
        fire(ListDataEvent.INTERVAL_ADDED, index0, index1);
    }

    public void fireIntervalRemoved(int index0, int index1)
    {
        fire(ListDataEvent.INTERVAL_REMOVED, index0, index1);
    }

    private void fire(int type, int index0, int index1)
    {
        // This is a snapshot, so listeners added or removed during delivery count only from the
        // next event.
        ListDataListener[] ls = listeners.getListeners(ListDataListener.class);
        // No event object is built when nobody is listening.
        if (ls.length == 0) return;
        // The same event instance goes to every listener.
        ListDataEvent e = new ListDataEvent(source, type, index0, index1);
        for (int i = ls.length - 1; i >= 0; i--)
        {
            switch (type)
            {
                case ListDataEvent.INTERVAL_ADDED:
                    ls[i].intervalAdded(e);
                    break;
                case ListDataEvent.INTERVAL_REMOVED:
                    ls[i].intervalRemoved(e);
                    break;
                // Only the three types above are passed in. CONTENTS_CHANGED lands here.
                default:
                    ls[i].contentsChanged(e);
                    break;
            }
        }
    }
}
