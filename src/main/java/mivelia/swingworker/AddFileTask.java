/*
 * SwingWorker that expands input paths into files on a background thread and adds each usable file
 * to a caller-supplied collection. doInBackground renames the thread and runs realDIB. realDIB
 * expands the paths with FileUtils.expandTree, noting which ones are directories, then feeds every
 * entry through maybeAddPath. maybeAddPath adds usable files, records errors for skipped ones,
 * publishes names and advances progress. process forwards the latest published name as a
 * "file_loading" property change.
 */
package mivelia.swingworker;

import mivelia.Log;
import mivelia.io.EWFile;
import mivelia.util.FileUtils;
import mivelia.util.SysUtils;

import java.beans.PropertyChangeListener;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.SwingWorker;

import org.slf4j.Logger;

/**
 * <p>From a list of zero or more paths, finds all plain files under those paths
 * and adds them to a collection of EWFile files.</p>
 * 
 * <p>Files that cannot be used are skipped; the reasons are logged and
 * collected in {@link #getErrors()}.</p>
 */

public class AddFileTask extends SwingWorker<Integer,String> {
	
	private static final Logger LOGGER = Log.getFor(AddFileTask.class);

	/**
	 * Absolute paths of the non-null inputs, in input order. The array is sized to the full input
	 * count, so skipped nulls leave trailing null slots.
	 */
	private Path[]
		baseFileList = null;
	private Collection<EWFile>
		fileListModel = null;
    /**
     * Created on the first error, so getErrors returns null when nothing failed.
     */
    private List<String>
        error_messages = null;

    public AddFileTask(Collection<EWFile> fileListModel, File ... baseFileList) {
        this(fileListModel, Arrays.asList(baseFileList));
    }

    public AddFileTask(Collection<EWFile> fileListModel, Collection<File> baseFileList) {
		LOGGER.trace("AddFile on model of size {} for list of size {}",
			fileListModel.size(),
			baseFileList.size()
		);
		this.baseFileList = new Path[baseFileList.size()];
		int ix = 0;
		for (File f: baseFileList) {
			if (f == null) continue;
			this.baseFileList[ix++] = f.toPath().toAbsolutePath();
		}
        this.fileListModel = fileListModel;
	}
    
    private void error(String message) {
        if (error_messages == null) {
            error_messages = new ArrayList<>(20);
        }
        error_messages.add(message);
    }

    public List<String> getErrors() {
        return error_messages;
    }

	@Override
    protected void process(List<String> chunks) {
        // Published names may arrive in batches, and only the newest one is forwarded to
        // listeners.
        String filename = chunks.get(chunks.size() - 1);
        firePropertyChange("file_loading",null, filename);
    }

    public void addPropertyChangeListener(String property, PropertyChangeListener pcl) {
        getPropertyChangeSupport().addPropertyChangeListener(property, pcl);
    }

	@Override
	protected Integer doInBackground() throws InterruptedException {
		// Worker threads are pooled and reused, so the original name is restored in finally.
		final Thread thrd = Thread.currentThread();
		String old_thread_name = thrd.getName();
		try {
			thrd.setName("EW_AddFile");
			return realDIB();
		} finally {
			thrd.setName(old_thread_name);
		}
	}
	
	/**
	 * percent_done is a one-element array so the anonymous callback can update a shared running
	 * total. It advances for skipped files too, so the total still approaches 100.
	 */
	private void maybeAddPath(String tag, EWFile nefle, final Float[] percent_done, final Float percent_step) throws InterruptedException {
        Float before = percent_done[0];
        percent_done[0] += percent_step;
		if (nefle.is()) {
			LOGGER.debug(
				"Adding [{}] '{}', {} -> {}",
				tag,
				nefle.getStoredName(),
				before,
				percent_done[0]
			);
			publish(nefle.getStoredName());
			fileListModel.add(nefle);
		} else {
			LOGGER.error(
				"Add [{}] failed for '{}' (possible permissions error?), status {}, skipping",
				tag,
				nefle,
				nefle.getStatusCode()
			);
            error(String.format("Skipped '%s' because it was unreadable or did not exist.", nefle));
			// keep going for the rest
		}
		// Float rounding can push the total just past 100, for example three steps of 33.333334.
		// SwingWorker.setProgress rejects values above 100, so those are skipped.
		if (percent_done[0] <= 100.0) {
			setProgress(percent_done[0].intValue());
		}
	}
	
    /**
     * 
     * @return the # of files found
     * @throws InterruptedException 
     */
	private Integer realDIB() throws InterruptedException {
		LOGGER.info("Expanding paths {}", Arrays.deepToString(baseFileList));
        final Set<Path> dirs = new HashSet<>();
        // The callback receives the path in argv[0] and an is-file flag in argv[2]. It records
        // directories and returns the path unchanged.
        FileUtils.Expansion<Path> rslt = FileUtils.expandTree(new SysUtils.CallableN<Path>() {

            @Override
            public Path call(Object ... argv) throws Exception {
                Path pg = (Path)argv[0];
                boolean isfile = (Boolean)argv[2];
                if (! isfile) {
                    dirs.add(pg);
                }
                return pg;
            }
        }, true, null, baseFileList);

        for (Path pg: rslt.troublesome_files) {
            error(String.format("File '%s' was skipped because you do not have permission to use it.", pg));
        }

        // The total number of entries across all per-input lists sets the progress step.
        int exp_size = 0;
        for (List<Path> plp: rslt.lists) {
            exp_size += plp.size();
        }
		
		if (exp_size == 0) {
            LOGGER.warn("No (readable) files were given, so nothing to add!");
			return 0;
		}
        LOGGER.info("Examining and adding {} file(s) to the list...", exp_size);
		
		// we have at least one file, so try to give some semblance of progress indication...
        Set<Path> roots = new HashSet<>();
		// Root directories are only needed to resolve directory inputs.
		if (dirs.size() > 0) {
			LOGGER.trace("setting up collection of roots");
			for (Path fsp: baseFileList) {
				LOGGER.trace("...base {}...", fsp);
				for (Path pp: fsp.getFileSystem().getRootDirectories()) {
					LOGGER.trace("  ...yields root {}", pp);
					roots.add(pp);
				}
			}
		}
		
		final Float[]
			percent_done = new Float[] {0f};
		final float
			percent_step = 100f / exp_size;
		setProgress(0);
                
		for (int oid = 0; oid < rslt.lists.length; ++oid) {
			final Path
				base = baseFileList[oid];
            final List<Path>
                expanded_path_list = rslt.lists[oid];
			if (expanded_path_list.size() < 1) {
                LOGGER.warn("AddFile list #{}/{} is empty!  Skipping...", oid, rslt.lists.length);
                continue;
            }
			if (dirs.contains(base)) {
				Path rbase;
				// A filesystem root has no parent, so it serves as its own base. Other directories
				// resolve their entries against their parent.
				if (roots.contains(base)) {
					rbase = base;
				} else {
					rbase = base.getParent();
					if (rbase == null) {
						LOGGER.error("Base '{}' was not detected as a filesystem root, yet has no parent!", base);
						rbase = base;
					}
				}
				EWFile.newResolvePathsAgainstBase(new SysUtils.Callable1<EWFile,Void>() {

					@Override
					public Void call(EWFile item) throws Exception {
						maybeAddPath("d", item, percent_done, percent_step);
						return null;
					}
				}, rbase, expanded_path_list);
			} else {
				// A plain-file input contributes only the first entry of its expanded list.
				maybeAddPath("f", new EWFile(expanded_path_list.get(0)), percent_done, percent_step);
			}
		}
		LOGGER.info("Done adding file(s).");
        // This count includes entries that maybeAddPath skipped.
        return exp_size;
    }

}
