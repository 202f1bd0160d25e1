/*
 * Walks the file tree as a list. onCreate takes the start folder from the saved state or from the
 * intent, and showDir fills mFiles together with a parallel list of display names. A tap looks its
 * position up in mFiles and either enters the folder or returns the file. Because mFiles and the
 * adapter's names share indices, both must always be rebuilt together, and every exit other than
 * returnPath reports a cancel.
 */
package bash.org.ru.androidwidget.app.backup;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Picks a file: lists a folder's subfolders and the files that the format filter lets through,
 * enters folders on a tap and returns a tapped file's path as RESULT_PATH with RESULT_OK. Back
 * leaves with RESULT_CANCELED. It opens existing files only, which is the selection mode 1 that
 * the settings ask for.
 */
public class BORAWFileDialog extends ListActivity {
	private static final String LOG_TAG = "BORAWFileDialog";

	/** The folder shown first (String). */
	public static final String START_PATH = "START_PATH";
	/** Whether a long tap on a folder returns the folder (boolean). */
	public static final String CAN_SELECT_DIR = "CAN_SELECT_DIR";
	/** File name endings that are listed (String[]); all files without it. */
	public static final String FORMAT_FILTER = "FORMAT_FILTER";
	/** The picked path in the result (String). */
	public static final String RESULT_PATH = "RESULT_PATH";

	/**
	 * Label of the first row, the one that holds the parent folder.
	 */
	private static final String PARENT_DIR = "../";

	/**
	 * The folder listed now; it is saved on rotation so the dialog reopens in the same place.
	 */
	private File mCurrentDir;
	/**
	 * Indexed like the adapter's rows: a tap at position p refers to mFiles.get(p).
	 */
	private final List<File> mFiles = new ArrayList<File>();
	/**
	 * A null filter lists every file.
	 */
	private String[] mFormatFilter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set first, so Back or any other finish without a pick reports a cancel.
		setResult(RESULT_CANCELED);

		Intent intent = getIntent();
		mFormatFilter = intent.getStringArrayExtra(FORMAT_FILTER);
		// After a restart, the saved folder wins over the intent's start path.
		String path = savedInstanceState != null ? savedInstanceState.getString(START_PATH) : intent.getStringExtra(START_PATH);

		if (intent.getBooleanExtra(CAN_SELECT_DIR, false))
			getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					File f = mFiles.get(position);
					if (f.isDirectory())
						returnPath(f);
					// A long tap on a file is not consumed and returns nothing.
					return f.isDirectory();
				}
			});

		// A start folder that does not exist (yet) gives way to its nearest existing parent.
		File dir = new File(path != null ? path : "/");
		// Example: a start path /sdcard/backup/x.xml, where x.xml is a file, walks up to
		// /sdcard/backup. A path with no existing ancestor ends at null and falls back to the
		// root.
		while (dir != null && !dir.isDirectory())
			dir = dir.getParentFile();
		showDir(dir != null ? dir : new File("/"));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// showDir, which onCreate always calls, sets mCurrentDir, so it is non-null here.
		outState.putString(START_PATH, mCurrentDir.getAbsolutePath());
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		File f = mFiles.get(position);
		if (f.isDirectory())
			showDir(f);
		else
			returnPath(f);
	}

	private void returnPath(File f) {
		setResult(RESULT_OK, new Intent().putExtra(RESULT_PATH, f.getAbsolutePath()));
		finish();
	}

	/**
	 * Lists the parent folder first, then the folders, then the matching files, each group sorted
	 * by name.
	 */
	private void showDir(File dir) {
		mCurrentDir = dir;
		setTitle(dir.getAbsolutePath());

		List<File> dirs = new ArrayList<File>();
		List<File> files = new ArrayList<File>();
		// listFiles gives null for an unreadable folder; the list then holds only the parent row.
		File[] content = dir.listFiles();
		if (content != null)
			for (File f : content) {
				if (f.isDirectory())
					dirs.add(f);
				else if (passesFilter(f.getName()))
					files.add(f);
			}
		// The comparison ignores case, so "b.txt" sorts before "C.txt".
		Comparator<File> byName = new Comparator<File>() {
			public int compare(File a, File b) {
				return a.getName().compareToIgnoreCase(b.getName());
			}
		};
		Collections.sort(dirs, byName);
		Collections.sort(files, byName);

		mFiles.clear();
		List<String> names = new ArrayList<String>();
		// The root has no parent, so it gets no "../" row.
		if (dir.getParentFile() != null) {
			mFiles.add(dir.getParentFile());
			names.add(PARENT_DIR);
		}
		for (File f : dirs) {
			mFiles.add(f);
			// Folders get a trailing slash to tell them apart from files.
			names.add(f.getName() + "/");
		}
		for (File f : files) {
			mFiles.add(f);
			names.add(f.getName());
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	/**
	 * Suffix match that ignores case: with the filter {".xml"}, "Backup.XML" passes and
	 * "backup.xml.bak" does not.
	 */
	private boolean passesFilter(String name) {
		if (mFormatFilter == null)
			return true;
		String lower = name.toLowerCase();
		for (String ending : mFormatFilter)
			if (lower.endsWith(ending.toLowerCase()))
				return true;
		return false;
	}
}
