package mivelia.ui.filelist;

import java.awt.event.KeyListener;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.JList;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;

/**
 * A version of JList intended for selecting a large number of items at a
 * time.  This version removes all keyboard listeners, as keyboard events can
 * cause the list-selection of the underlying implementation of {@link JList}
 * to be reset.
 * 
 * It is otherwise a simple drop-in replacement for {@link JList}, with its own
 * implementation of {@link JList#setSelectedIndices(int[])}.
 * 
 * @param <E> Type that this JList will contain.
 */
@SuppressWarnings("serial")
public class FastList<E> extends JList<E> {
    
    
    /**
     * Main ctor
     * @param dataModel Model to link to.
     */
    public FastList(ListModel<E> dataModel) {
        super(dataModel);
        init();
    }


    public FastList(E[] listData) {
        super(listData);
        init();
    }

    
    public FastList(Vector<? extends E> listData) {
        super(listData);
        init();
    }

    
    public FastList() {
        super();
        init();
    }

    
    /**
     * Removing every key listener keeps keyboard events from resetting a large selection; the list
     * then has no keyboard navigation.
     */
    protected void init() {
        for (KeyListener l : this.getKeyListeners())
            this.removeKeyListener(l);
        return;
    }
    
    
    /**
     * Convenience method to make code somewhat self-documenting.
     * 
     * @return Selected elements
     */
    public Object[] getAllSelected() {
        return getSelectedValues();
    }
    

    /**
     * Removes a single selected index
     * 
     * @param index Index to be removed from the selection.
     */
    public void deselectIndex(int index) {
        if (isSelectionEmpty() || !isSelectedIndex(index))
            return;

        int[] indices = this.getSelectedIndices();
        if (indices.length == 1) {
            this.clearSelection();
        }
        else if (indices.length == 2) {
            // With two selected, the survivor is whichever entry is not the removed index.
            this.setSelectedIndex((indices[0] == index) ? indices[1] : indices[0]);
        }
        else {
            // Binary search needs the indices in ascending order, which getSelectedIndices
            // returns; index is known to be present, so pos is never negative.
            int pos = Arrays.binarySearch(indices, index); 
            int[] newset_indices = new int[indices.length - 1];
            System.arraycopy(indices, 0, newset_indices, 0, pos);
            System.arraycopy(indices, pos + 1, newset_indices, pos,
                             newset_indices.length - pos);
            this.setSelectedIndices(newset_indices);
        }
        return;
    }
    

    /**
     * Add the given index to the current selection.
     * 
     * @param index Index to be added.
     */
    public void selectIndex(int index) {
        int[] indices = this.getSelectedIndices();

        for (int i = 0; i < indices.length; i++) {
            if (indices[i] == index) {
                return;
            }
        }

        int[] newset_indices = new int[indices.length + 1];
        System.arraycopy(indices, 0, newset_indices, 0, indices.length);
        // The new index goes at the end, so the array passed on may be unsorted, and
        // setSelectedIndices only merges adjacent runs that are already in order.
        newset_indices[newset_indices.length-1] = index;
        setSelectedIndices(newset_indices);
        return;
    }
    

    /**
     * Sets the selected indices in a garbage-friendly manner.  Multiple
     * contiguous blocks will be identified, and a single call to
     * {@link javax.swing.ListSelectionModel#addSelectionInterval(int, int)}
     * will be made for each one.
     */
    @Override
    public void setSelectedIndices(int[] indices) {
        // An empty array just clears the current selection.
        if (indices.length == 0) {
            this.getSelectionModel().clearSelection();
            return;
        }

        ListSelectionModel selection_model = this.getSelectionModel();
        selection_model.clearSelection();
        int lowest  = 0;
        int highest = 0;
        // Assumes indices are sorted ascending. For {2,3,4,7,8} this makes two calls, [2,4] and
        // [7,8], instead of five single-index calls.
        for (int i = 0; i < indices.length; i++) {
            // A gap ends the current block
            if (i > 0 && (indices[i]-indices[highest]) != 1) {
                selection_model.addSelectionInterval(indices[lowest], indices[highest]);
                lowest = i;
            }
            highest = i;
            // The last block is closed here because no later gap will flush it.
            if (i == (indices.length-1)) {
                selection_model.addSelectionInterval(indices[lowest], indices[i]);
            }
        }
        return;
    }
}
