/*
 * Keeps a SQLite record of the one payment in progress and an archive of abandoned QR payments,
 * both stored as JSON snapshot text. write and read replace or fetch the single active row.
 * abandonActive checks that the archive snapshot matches the active attempt, files it under its
 * reference and deletes the active row in one transaction, so the checkout is never released
 * without the archive entry. abandonedQr lists archived snapshots newest first.
 */
package sg.elvinix.inventoryposnative;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/** Crash-safe custody log and archive for uncertain payments. */
final class PaymentJournal extends SQLiteOpenHelper {
  /**
   * Schema version 2; the only upgrade handled is from version 1.
   */
  PaymentJournal(Context context) { super(context, "payment-journal.db", null, 2); }

  @Override public void onCreate(SQLiteDatabase db) {
    // CHECK(id=1) limits the table to one row, so at most one payment is active.
    db.execSQL("CREATE TABLE active_payment (" +
        "id INTEGER PRIMARY KEY CHECK(id=1), snapshot TEXT NOT NULL)");
    createAbandoned(db);
  }

  @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Any other version pair throws instead of guessing a migration, so opening the database
    // fails.
    if (oldVersion != 1 || newVersion != 2) {
      throw new IllegalStateException("Payment journal migration required");
    }
    createAbandoned(db);
  }

  private void createAbandoned(SQLiteDatabase db) {
    db.execSQL("CREATE TABLE abandoned_qr (reference TEXT PRIMARY KEY, snapshot TEXT NOT NULL)");
  }

  void archiveQr(JSONObject snapshot) {
    // Prefers archive_reference and falls back to approval_id; when both are absent or empty the
    // snapshot is refused. A second archive with the same reference replaces the first.
    String reference = snapshot.optString("archive_reference",
        snapshot.optString("approval_id"));
    if (reference.isEmpty()) throw new IllegalStateException("Missing payment reference");
    ContentValues values = new ContentValues();
    values.put("reference", reference);
    values.put("snapshot", snapshot.toString());
    if (getWritableDatabase().insertWithOnConflict("abandoned_qr", null, values,
        SQLiteDatabase.CONFLICT_REPLACE) < 0) {
      throw new IllegalStateException("Cannot retain abandoned QR");
    }
  }

  /** Atomically moves a known-abandoned QR to a reviewable list and clears custody. */
  void abandonActive(JSONObject archive) throws Exception {
    SQLiteDatabase db = getWritableDatabase();
    db.beginTransaction();
    try {
      // read and archiveQr use the same helper's database, so they take part in this transaction;
      // any throw skips setTransactionSuccessful and rolls both back.
      JSONObject active = read();
      if (active == null) {
        throw new IllegalStateException("No active payment to retain");
      }
      String current = active.optString("attempt_key");
      // Matches on attempt_key when the active record has one; otherwise the active approval_id
      // must be non-empty and equal to the archive's.
      boolean same = !current.isEmpty() ? current.equals(archive.optString("attempt_key"))
          : (!active.optString("approval_id").isEmpty()
              && active.optString("approval_id").equals(archive.optString("approval_id")));
      if (!same) {
        throw new IllegalStateException("Payment changed; review the current attempt");
      }
      archiveQr(archive);
      // Exactly one row must be removed, or the archive insert is rolled back too.
      if (db.delete("active_payment", "id=1", null) != 1) {
        throw new IllegalStateException("Cannot release checkout");
      }
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  JSONArray abandonedQr() throws Exception {
    JSONArray rows = new JSONArray();
    try (Cursor cursor = getReadableDatabase().rawQuery(
        "SELECT snapshot FROM abandoned_qr ORDER BY rowid DESC", null)) {
      while (cursor.moveToNext()) rows.put(new JSONObject(cursor.getString(0)));
    }
    return rows;
  }

  JSONObject read() throws Exception {
    try (Cursor cursor = getReadableDatabase().rawQuery(
        "SELECT snapshot FROM active_payment WHERE id=1", null)) {
      // Null means no payment is in custody.
      return cursor.moveToFirst() ? new JSONObject(cursor.getString(0)) : null;
    }
  }

  void write(JSONObject snapshot) {
    ContentValues values = new ContentValues();
    values.put("id", 1);
    values.put("snapshot", snapshot.toString());
    if (getWritableDatabase().insertWithOnConflict("active_payment", null, values,
        SQLiteDatabase.CONFLICT_REPLACE) < 0) {
      throw new IllegalStateException("Cannot save payment recovery record");
    }
  }

  void clear() { getWritableDatabase().delete("active_payment", "id=1", null); }
}
