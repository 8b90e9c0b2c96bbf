package nl.raltenia.soko;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.os.Message;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import nl.raltenia.soko.database.LevelDatabase;
import nl.raltenia.soko.direction.Level;
import nl.raltenia.soko.direction.LevelCollection;
import nl.raltenia.soko.direction.LevelVerifier;

/**
 * This class takes a level set and opens the level database.
 * It then proceeds to check if any of the levels present in the levelset are already solved.
 * <p>
 * The public interface consists of two methods:
 * <ul>
 * <li><code>run</code> Start the checker, this method should be called in a separate thread, and
 * is only designed to be run once.</li>
 * <li><code>cancel</code> Set a flag telling the checker to quit eventually.</li>
 * </ul>
 * After each level found solved, the thread with handler <code>handler</code> is notified.<br>
 */
public class LevelSolvedChecker implements Runnable {

	private Context context;
	private volatile boolean cancelled = false;
	private LevelCollection levelSet;
	private Handler handler;

	/**
	 * Construct a new check-levels-are-solved thread that can be started.
	 *
	 * @param context this is passed to the open() method of the database.
	 * @param levelSet a reference to the levelSet with all levels, in the same order as they are
	 * shown in the overview screen.
	 * @param handler the handler that takes care of updating the listview
	 */
	public LevelSolvedChecker(Context context, LevelCollection levelSet, Handler handler) {
		this.context = context;
		this.levelSet = levelSet;
		this.handler = handler;
	}

	/**
	 * Only arg1 carries data, the index of the level found solved.
	 */
	private void sendProgress(int i) {
		Message msg = new Message();
		msg.arg1 = i;
		handler.sendMessage(msg);
	}

	/**
	 * Set a flag that the thread should stop running.
	 * 
	 */
	public void cancel() {
		// Checked between levels, so cancelling takes effect after the current level.
		cancelled = true;
	}

	@Override
	public void run() {
		SQLiteDatabase chkdb;
		try {
			chkdb = LevelDatabase.open(context);
		} catch(SQLiteException e) {
			// Retry once after a short pause.
			try {
				Thread.sleep(100);
			} catch(InterruptedException e1) {
			}
			try {
				chkdb = LevelDatabase.open(context);
			} catch(SQLiteException e1) {
				return;
			}
		}

		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("SHA1");
		} catch(NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}

		try {
			for(int i = 0; i < levelSet.size(); i++) {
				if(cancelled)
					return;

				Level level = levelSet.get(i);
				try {
					// Every level gets its solved flag written, so stale flags are cleared too.
					if(LevelVerifier.verify(level.getBoard(), digest, chkdb)) {
						level.setSolved(true);
						sendProgress(i);
					} else {
						level.setSolved(false);
					}
				} catch(CloneNotSupportedException e) {
					throw new RuntimeException(e);
				}

			}
			// Marks the set read-only only after a complete pass; a cancelled run leaves it
			// editable.
			levelSet.setEditable(false);
			// Assumes the database was opened with a transaction already begun; finally always
			// ends and closes it.
			chkdb.setTransactionSuccessful();
		} finally {
			chkdb.endTransaction();
			chkdb.close();
		}

	}

}
