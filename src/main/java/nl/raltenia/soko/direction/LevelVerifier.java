package nl.raltenia.soko.direction;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import nl.raltenia.soko.database.LevelDatabase;
import nl.raltenia.soko.database.PositionDatabaseHelper;

/**
 * A stored position or solution of a level, replayed on a copy of the level's board.
 */
public class LevelVerifier extends Player {

	private long id;

	/**
	 * The level's board normalised as Player.saveSolution normalises it: trimmed, every reachable
	 * cell marked as the player, turned to its canonical orientation.
	 */
	private static final class Normalized {
		Board board;
		Board.Orientation orientation;
		/** Where the trimmed board's top left cell lies on the level's board. */
		int offsetX, offsetY;
	}

	/**
	 * Works on a clone, so the level's board is left as it was. The start is read before trimming,
	 * because trimming marks every reachable cell as the player.
	 */
	private static Normalized normalize(Board level, MessageDigest digest) throws CloneNotSupportedException {
		Normalized n = new Normalized();
		Board b = (Board) level.clone();
		Point start = b.findPlayer();
		Point p = trimAndMarkReachable(b);
		// Offset is the start on the level minus the start on the trimmed board. For example,
		// start (3, 2) and trimmed start (2, 1) give (1, 1), so trimmed (0, 0) is level (1, 1).
		n.offsetX = start.x - p.x;
		n.offsetY = start.y - p.y;
		n.orientation = b.findCanonicalOrientation(digest);
		b.transform(n.orientation);
		n.board = b;
		return n;
	}

	/**
	 * @return whether a solution of the level is stored
	 */
	public static boolean verify(Board level, MessageDigest digest, SQLiteDatabase db) throws CloneNotSupportedException {
		// A board with no player cannot be normalised, so it counts as having no stored solution.
		if (level.findPlayer() == null) {
			return false;
		}
		byte[] hash = normalize(level, digest).board.computeHash(digest);
		// The hash is matched here as a blob; loadSolutions matches it as hex text instead.
		SQLiteStatement statement = db.compileStatement("SELECT COUNT(*) FROM Positions WHERE LevelSHA1 = ? AND IsSolution = 1");
		try {
			statement.bindBlob(1, hash);
			return statement.simpleQueryForLong() > 0;
		} finally {
			statement.close();
		}
	}

	/**
	 * @return one LevelVerifier per stored row of the level, each holding a copy of the level's
	 *         board with the row's moves replayed on it
	 */
	public static LevelVerifier[] loadSolutions(Board level, Context context) throws NoSuchAlgorithmException, CloneNotSupportedException {
		ArrayList<LevelVerifier> result = new ArrayList<LevelVerifier>();
		if (level.findPlayer() != null) {
			MessageDigest digest = MessageDigest.getInstance("SHA1");
			Normalized n = normalize(level, digest);
			// Stored movers and moves are in the canonical orientation. The inverse turns them
			// back, using the canonical board's size as the size before the transform.
			Board.Orientation back = n.orientation.inverse();
			SQLiteDatabase db = LevelDatabase.open(context);
			try {
				// SQLite's hex() returns uppercase digits, which is the form toHex writes.
				Cursor cursor = db.rawQuery("SELECT ID, MoverX, MoverY, Udlr FROM Positions WHERE hex(LevelSHA1) = ? ORDER BY ID",
						new String[] { toHex(n.board.computeHash(digest)) });
				try {
					while (cursor.moveToNext()) {
						LevelVerifier position = new LevelVerifier();
						position.id = cursor.getLong(0);
						// Each row is replayed on its own copy of the level's board.
						position.setBoard((Board) level.clone());
						Point mover = new Point(cursor.getInt(1), cursor.getInt(2)).transform(back, n.board.getWidth(), n.board.getHeight());
						String udlr = transformUdlr(cursor.getString(3), back);
						int via = udlr.length() > 0 ? Direction.parseDirection(udlr.charAt(0)) : 0;
						// The offset moves the mover from trimmed coordinates to level
						// coordinates. A row whose mover cannot be reached is dropped; 0 is passed
						// as the direction when the row has no moves.
						if (position.canReachViaDirection(new Point(mover.x + n.offsetX, mover.y + n.offsetY), via)) {
							// Any redoable moves are walked first, so the row's moves are appended
							// after the current position.
							while (position.canRedo()) {
								position.redo();
							}
							position.appendMoves(udlr);
							result.add(position);
						}
					}
				} finally {
					cursor.close();
				}
				// The transaction begun by LevelDatabase.open is marked successful even though
				// only reads were made, then ended and closed.
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				db.close();
			}
		}
		return result.toArray(new LevelVerifier[result.size()]);
	}

	private static String toHex(byte[] bytes) {
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes) {
			// %02X gives two uppercase digits per byte; a negative byte counts as unsigned, so -1
			// gives FF.
			hex.append(String.format("%02X", b));
		}
		return hex.toString();
	}

	/**
	 * Deletes this position's row.
	 */
	public void deleteSolution(Context context) {
		SQLiteDatabase db = new PositionDatabaseHelper(context).getWritableDatabase();
		try {
			// The row is chosen by the ID read in loadSolutions. An instance made any other way
			// keeps id 0.
			db.delete("Positions", "ID = ?", new String[] { String.valueOf(id) });
		} finally {
			db.close();
		}
	}
}
