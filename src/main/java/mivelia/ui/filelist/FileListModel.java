package mivelia.ui.filelist;

import mivelia.io.EWFile;
import mivelia.util.FileUtils;
import mivelia.util.ListDataSupport;
import mivelia.wizard.EncryptionWizard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ListModel;
import javax.swing.event.ListDataListener;

/**
 * Features:
 * <ul>
 *   <li>Tracking of total list size in bytes
 *   <li>Tracking of extensions (number of files for each)
 *   <li>Sorting
 *   <li>Suspended list events, for batch-operation efficiency
 *   <li>Duplicate items (already-added) are ignored
 * </ul>
 */
@SuppressWarnings("serial")
public class FileListModel extends ArrayList<EWFile> implements ListModel<EWFile>
{
	private HashMap<String, Counter> _extensionCounts = null;
	private Map<EWFile, Long> _fileSet = null;
	
	private ListDataSupport _listManager = null;
	
	private Comparator<EWFile> _primaryComparator = null;
	private Comparator<EWFile> _secondaryComparator = null;
	
	private long _totalSize;
    
    /**
     * See:  {@link #setListEventsSuspended(boolean)}
     */
    private volatile boolean _eventsAreSuspended = false;
	
	
	public FileListModel() {
		super();
		_totalSize = 0L;
		_fileSet = new HashMap<EWFile, Long>();
	}
	

	/**
	 * @param value Whether events are suspended
	 */
	public void setListEventsSuspended(final boolean value) {
		_eventsAreSuspended = value;
		return;
	}
	

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void addListDataListener(final ListDataListener listener) {
		if (_listManager == null)
			_listManager = new ListDataSupport(this);
		_listManager.addListDataListener(listener);
		return;
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public void removeListDataListener(final ListDataListener listener) {
		if (_listManager == null)
			return;

		_listManager.removeListDataListener(listener);
		return;
	}
	
	
	/**
	 * <ul>
	 * <li>Forwards to the list-data support, if any listener was added
	 * <li>If events are suspended, operation is a no-op
	 * </ul>
	 * 
	 * @param start First index
	 * @param end Last index
	 */
	protected void fireIntervalAdded(final int start, final int end) {
		if (_eventsAreSuspended)
			return;
		if (_listManager == null)
			return;

		_listManager.fireIntervalAdded(start, end);
		return;
	}
	
	
	/**
	 * <ul>
	 * <li>Forwards to the list-data support, if any listener was added
	 * <li>If events are suspended, operation is a no-op
	 * </ul>
	 * 
	 * @param start First index
	 * @param end Last index
	 */
	protected void fireIntervalRemoved(final int start, final int end) {
		if (_eventsAreSuspended)
			return;
		if (_listManager == null)
			return;

		_listManager.fireIntervalRemoved(start, end);
		return;
	}
	
	
	/**
	 * Fires the minimal set of intervalRemoved events for the given set of
	 * index values, one per contiguous block.
	 * 
	 * @param removals Indices of items removed from underlying data model
	 */
	protected void fireMultipleIntervalsRemoved(final int[] removals) {
		if ((removals == null) || (removals.length == 0))
			return;
		
		// Sorts the caller's array in place. Scanning from the top, {1,2,5,6,7} fires [5,7] then
		// [1,2], so removals run from high to low.
		Arrays.sort(removals);
		
		int hi = removals.length-1;
		int lo = hi;
		for (int dest = (removals.length-1); dest >= 0; dest--) {
			if ((removals[lo] - removals[dest]) > 1) {
				fireIntervalRemoved(removals[lo], removals[hi]);
				lo = dest;
				hi = dest;
				continue;
			}
			lo = dest;
		}
		fireIntervalRemoved(removals[lo], removals[hi]);

		return;
	}
	

	/**
	 * <ul>
	 * <li>Forwards to the list-data support, if any listener was added
	 * <li>If events are suspended, operation is a no-op
	 * </ul>
	 * 
	 * @param starting First index
	 * @param ending Last index
	 */
	protected void fireContentsChanged(final int starting, final int ending) {
		if (_eventsAreSuspended)
			return;
		if (_listManager == null)
			return;

		_listManager.fireContentsChanged(starting, ending);
		return;
	}
	
	
	/**
	 * Running size-total of all files in the list.
	 * 
	 * @return Running total.
	 */
	public long totalSize() {
		return _totalSize;
	}
	
	
	/**
	 * Used for {@link #sort()}, this sets the sort to be run on the last pass
	 * over the list, so it takes precedence over the secondary comparator.
	 *
	 * @param comp Comparator for the new sort
	 */
	public void setPrimaryComparator(final Comparator<EWFile> comp) {
		_primaryComparator = comp;
		return;
	}
	
	
	public void setSecondaryComparator(final Comparator<EWFile> comp) {
		_secondaryComparator = comp;
		return;
	}
	
	
	/**
	 * Sorts the list by the secondary and then the primary comparator, where
	 * set, and fires a contents-changed event for the whole list.
	 */
	public void sort() {
		try {
			sortImpl();
		}
		catch (Throwable ex) {
			EncryptionWizard.logFailure("Comparator failure, rewrite in progress", ex);
		}
		finally {
			// Events are always re-enabled and a full-list change fired, even if a comparator
			// threw, so views never stay silenced after a sort.
			_eventsAreSuspended = false;
			fireContentsChanged(0, size()-1);
		}
		return;
	}
	
	
	/**
	 * Triggers a sort, using primary and secondary comparators.
	 */
	private void sortImpl() {
		// Suspends events so the sorts make no per-change callbacks. The primary sort runs last,
		// and Collections.sort is stable, so the secondary order survives among equal primary
		// keys.
		_eventsAreSuspended = true;
		if (_secondaryComparator != null)
			Collections.sort(this, _secondaryComparator);
		if (_primaryComparator != null)
			Collections.sort(this, _primaryComparator);

		return;
	}
	

	/**
	 * Whether an extension exists in a list of files.
	 * 
	 * @param ext Extension to look for, with or without leading dot
	 * @return Whether the extension exists in any file in the list
	 */
	public boolean containsExtension(final String ext) {
		if (_extensionCounts == null)
			return false;

		final String rep = FileUtils.normalizeExtension(ext);
		Counter count = _extensionCounts.get(rep);
		return count != null;
	}
	

	/**
	 * 
	 * @return Whether there are any files in the list which are encrypted
	 */
	public boolean containsEncrypted() {
        for (EWFile file : this) {
            if (file.isEncrypted())
                return true;
        }
	    return false;
	}
	

	public boolean containsUnencrypted() {
        for (EWFile file : this) {
            if (!file.isEncrypted())
                return true;
        }
	    return false;
	}
	

	/**
	 * Searches for the file whose string form matches the name given.  This
	 * is a linear search.
	 * 
	 * @param name Name for which to search
	 * @return The matching file, or <code>null</code>
	 */
	public EWFile findMatchingFile(final String name) {
		for (EWFile file : this) {
			if (file.toString().equals(name))
				return file;
		}
		return null;
	}
	
	/**
	 * @return Number of distinct extensions.
	 */
	public int getNumberOfExtensions() {
		if (_extensionCounts == null)
			return 0;

		return _extensionCounts.keySet().size();
	}
	
	
	/**
	 * @param ext Extension, with or without leading dot
	 * @return Number of files for the given extension.  Number is zero if the
	 *         extension is unknown to the model.
	 */
	public int getCountForExtension(final String ext) {
		if (_extensionCounts == null)
			return 0;

		final String rep = FileUtils.normalizeExtension(ext);
		Counter result = _extensionCounts.get(rep);
		if (result == null)
			return 0;
		
		return result.get();
	}


	/**
	 * @param ext Extension, with or without leading dot
	 * @return Indices of files for the given extension.  The integer array
	 *         will be a zero-length (not null) array for unknown extensions.
	 */
	public int[] getIndicesForExtension(final String ext) {
		if (_extensionCounts == null)
			return new int[0];

		final String rep = FileUtils.normalizeExtension(ext);
		Counter count = _extensionCounts.get(rep);
		if (count == null)
			return new int[0];
		
		// The array is sized from the stored count, so the extension counts must stay in step with
		// the list contents.
		int[] result = new int[count.get()];
		int dest = 0;
		for (int i = 0; i < size(); i++) {
			if (FileUtils.hasExtension(get(i).getFile(), rep))
				result[dest++] = i;
		}
		
		return result;
	}
	
	
	public boolean replace(final EWFile oldFile, final EWFile newFile) {
		if (!_fileSet.containsKey(oldFile))
			return false;
		else if (_fileSet.containsKey(newFile))
			return false;
		
		final int oldIndexValue = this.indexOf(oldFile);
		// set moves the file set's entry from the old file to the new one.
		set(oldIndexValue, newFile);
		
		return true;
	}

	
	@Override
	public EWFile set(final int index, final EWFile newValue) {
		// Only the upper bound is checked here; a negative index fails in get.
		if (index > (size() - 1))
			throw new IndexOutOfBoundsException("Index: " + index + ", size: " + size());
		
		EWFile prevValue = get(index);
		if (prevValue.equals(newValue))
			return prevValue;
		
		super.set(index, newValue);
		// Uses the size recorded when the file was added, so the total stays consistent even if
		// the file on disk changed.
		long prevSize = 0L;
		if (_fileSet.containsKey(prevValue))
			prevSize = _fileSet.remove(prevValue).longValue();
		_fileSet.put(newValue, newValue.getFileSize());
		removeUpdate(prevValue, prevSize);
        addUpdate(newValue);
		fireContentsChanged(index, index);
		
		return prevValue;
	}


	@Override
    public void add(final int index, final EWFile element) {
        // Duplicates are dropped silently, and add(EWFile) reports this by comparing sizes.
        if (containsKey(element))
			return;

		_fileSet.put(element, element.getFileSize());
        super.add(index, element);
        addUpdate(element);
        fireIntervalAdded(index, index);
        return;
    }

	
    @Override
    public boolean add(final EWFile element) {
        final int currentSize = size();
		add(currentSize, element);
        return currentSize < size();
    }
	
	
	@Override
	public boolean addAll(final int index, final Collection<? extends EWFile> elements) {
		// Each file goes through add(int, EWFile), so duplicates are dropped and the file set,
		// counts, size total and events are kept; the next one goes after those added so far.
		final int prevSize = size();
		for (final EWFile elt : elements) {
            add(index + size() - prevSize, elt);
		}
		return size() > prevSize;
	}

	
	@Override
	public boolean addAll(final Collection<? extends EWFile> elements) {
        final int currentSize = size();
		boolean changed = false;
		try {
            // Events stay suspended during the batch so listeners get one added-interval event
            // instead of one per file.
            setListEventsSuspended(true);
			for (final EWFile elt : elements) {
				changed |= add(elt);
			}
		}
		finally {
            setListEventsSuspended(false);

            if (changed)
                fireIntervalAdded(currentSize, size() - 1);
		}
		return currentSize < size();
	}


	private void addUpdate(final EWFile item) {
		if (_extensionCounts == null)
			_extensionCounts = new HashMap<String, Counter>();
		
		final String rep = FileUtils.getNormalizedExtension(item.getFile());
		Counter count = _extensionCounts.get(rep);
		if (count == null)
			_extensionCounts.put(rep, new Counter(1));
		else
			count.increment();
		
		_totalSize += item.getFileSize();
		return;
	}


	@Override
	public boolean contains(final Object ofile) {
		return super.contains(ofile);
	}


	@Override
	public void clear() {
		_fileSet.clear();
		_extensionCounts = null;
		_totalSize = 0L;
		// The last index is taken before clearing; on an empty list this gives -1.
		final int lastIndex = size() - 1;
		super.clear();
		fireIntervalRemoved(0, lastIndex);
		return;
	}
	

	/**
	 * Removes the indexed file from the list.
	 *
	 * @param index Index in the list of the file to be removed
	 */
	@Override
	public EWFile remove(final int index) {
		EWFile file = super.remove(index);
		if (file == null)
			return null;
		
		// The file set supplies the size recorded at add time, so it must contain every element
		// that add placed in the list.
		removeUpdate(file, _fileSet.remove(file).longValue());
		fireIntervalRemoved(index, index);
		return file;
	}
	
	
	/**
	 * Removes the given file, if present.
	 * <br><br>
	 * If the object is not present, no state change is implied, and no
	 * listeners will be called.
	 *
	 * See:  {@link #remove(int)}
	 */
	@Override
	public boolean remove(final Object obj) {
		if (0 == _fileSet.size())
			return false;
		
		// A non-EWFile argument makes this cast throw rather than return false.
		EWFile file = (EWFile) obj;
		if (!_fileSet.containsKey(file))
			return false;
		
		remove(this.indexOf(obj));
		return true;
    }


	/**
	 * Removes the files at the given indices, firing one removal event per
	 * contiguous block of indices.
	 * 
	 * @param indices Indices of the files to be removed
	 * @return Whether the list shrank
	 */
	public boolean removeAll(final int[] indices) {
		if ((indices == null) || (indices.length < 1))
			return false;
		
		final int prevSize = this.size();
		Arrays.sort(indices);
		
		int lo  = indices[indices.length-1];
		int hi  = indices[indices.length-1];
		// Walks from the highest index down so each removal leaves the lower, not yet removed
		// indices valid.
		for (int i = indices.length-1; i >= 0; i--) {
			int index = indices[i];
			EWFile file = super.remove(index);
			removeUpdate(file, _fileSet.remove(file).longValue());

			// Adjacent indices extend the current block; a gap fires the finished block and starts
			// a new one.
			final int diff = lo - index;
			if (diff <= 1) {
				lo = index;
				continue;
			}

			fireIntervalRemoved(lo, hi);
			lo = index;
			hi = index;
		}
		this.fireIntervalRemoved(lo, hi);
		
		return this.size() < prevSize;
	}

	
	private void removeUpdate(final EWFile item, final long fileSize) {
		if (_extensionCounts == null)
			return;
		
		final String rep = FileUtils.getNormalizedExtension(item.getFile());
		Counter count = _extensionCounts.get(rep);
		// Assumes the extension was counted on add; a file that was never counted would fail here.
		count.decrement();
		if (count.get() == 0)
			_extensionCounts.remove(rep);
		
		_totalSize -= fileSize;
		return;
	}
	
	
	// Implementing ListModel interface here
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public EWFile getElementAt(final int index)
	{
		return this.get(index);
	}

	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getSize() {
		return size();
	}
	
	
	/**
	 * A linear equals scan over the keys rather than a hash lookup.
	 */
	private boolean containsKey(final EWFile newFile) {
        for (EWFile file : _fileSet.keySet()) {
            if (newFile.equals(file))
                return true;
        }

        return false;
    }
    
	
	/**
	 * Internal class that stores a running count.
	 */
	class Counter
	{
		private int _count = 0;
		
		public Counter(final int rhs) {
			_count = rhs;
			return;
		}
		
		public Counter() {
			this(0);
			return;
		}
		
		public int get() {
			return _count;
		}
		
		public void increment() {
			++_count;
			return;
		}
		
		public void decrement() {
			--_count;
			return;
		}
	}
    
    
    public enum SortOrder {
        ASCENDING, DESCENDING, UNORDERED;
    }
}
