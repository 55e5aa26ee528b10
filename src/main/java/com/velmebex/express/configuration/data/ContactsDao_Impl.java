/*
 * Stores and reads call-log rows in the tb_flash_call_log table through a Room database. The
 * constructor builds one reusable insert adapter and one shared delete statement, both tied to the
 * same database handle. addItem and clearItem wrap their single write in a transaction. The six
 * query methods each bind their filter values into a pooled query, run it, and map every cursor
 * row into a ContactItem using the same fourteen-column read sequence, newest start_time first.
 * Every pooled statement and cursor is released or closed in a finally block, so callers need no
 * cleanup.
 */
package com.velmebex.express.configuration.data;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

/**
 * Each interface method maps to one fixed SQL statement. An instance keeps no row data between
 * calls, only the database handle and the two reusable statement helpers.
 */
public final class ContactsDao_Impl implements ContactsDao {
  /**
   * All reads, writes and transactions go through this handle. The two helpers below are built on
   * it too, so they stay tied to this one database instance.
   */
  private final RoomDatabase __db;

  /**
   * Reused by every addItem call. It supplies the INSERT text and binds a ContactItem's fourteen
   * fields into it each time it is used.
   */
  private final EntityInsertionAdapter<ContactItem> __insertionAdapterOfContactItem;

  /**
   * Holds the delete-by-id statement so repeated clearItem calls reuse it. Every acquire on it
   * must be paired with a release, as clearItem does in its finally block.
   */
  private final SharedSQLiteStatement __preparedStmtOfClearItem;

  /**
   * Both helpers capture __db here, so the DAO must be constructed with the same database its
   * methods will run against.
   */
  public ContactsDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfContactItem = new EntityInsertionAdapter<ContactItem>(__db) {
      @Override
      public String createQuery() {
        // Placeholder positions come from this column order: number is 1, id is 11 and hangup_type
        // is 14. OR ABORT means a constraint conflict, such as a duplicate primary key, makes
        // SQLite abort the statement and the insert throw. The row is then not written, and
        // addItem's transaction ends without being marked successful.
        return "INSERT OR ABORT INTO `tb_flash_call_log`(`number`,`start_time`,`end_time`,`duration`,`diabolo_duration`,`type`,`staff_info_id`,`position_category`,`pno`,`start_date`,`id`,`ticket_id`,`ticket_type`,`hangup_type`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Copies one item into the placeholders in the order that createQuery lists them. Nullable
      // fields go through bindNull so the column stores SQL NULL. start_time, end_time, duration,
      // diabolo_duration and type are bound with no null check.
      @Override
      public void bind(SupportSQLiteStatement stmt, ContactItem value) {
        if (value.getNumber() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getNumber());
        }
        stmt.bindLong(2, value.getStart_time());
        stmt.bindLong(3, value.getEnd_time());
        stmt.bindLong(4, value.getDuration());
        stmt.bindLong(5, value.getDiabolo_duration());
        // type is an int widened to long, because SupportSQLiteStatement offers only bindLong for
        // integer values.
        stmt.bindLong(6, (long) value.getType());
        if (value.getStaff_info_id() == null) {
          stmt.bindNull(7);
        } else {
          // The boxed staff_info_id is unboxed here. The null check just above is what keeps that
          // unboxing from throwing a NullPointerException; the same pattern guards every other
          // boxed field below.
          stmt.bindLong(7, value.getStaff_info_id());
        }
        if (value.getPosition_category() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, value.getPosition_category());
        }
        if (value.getPno() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getPno());
        }
        if (value.getStart_date() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getStart_date());
        }
        if (value.getId() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindLong(11, value.getId());
        }
        if (value.getTicket_id() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindLong(12, value.getTicket_id());
        }
        if (value.getTicket_type() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindLong(13, value.getTicket_type());
        }
        if (value.getHangup_type() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindLong(14, value.getHangup_type());
        }
      }
    };
    // Backs clearItem. acquire hands out the compiled DELETE and release gives it back, so the
    // same statement object is reused across calls.
    this.__preparedStmtOfClearItem = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The single placeholder takes the id. A value that matches no row deletes nothing and
        // raises no error.
        return "delete from tb_flash_call_log where id = ?";
      }
    };
  }

  @Override
  public void addItem(final ContactItem item) {
    // The one insert runs inside an explicit transaction. If insert throws,
    // setTransactionSuccessful is skipped and endTransaction rolls the write back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfContactItem.insert(item);
      __db.setTransactionSuccessful();
    } finally {
      // Runs on every path, so the transaction is closed even when insert throws. The exception
      // still reaches the caller.
      __db.endTransaction();
    }
  }

  @Override
  public void clearItem(final String id) {
    // The statement is acquired before the transaction opens, so the release in the finally block
    // always matches this acquire.
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearItem.acquire();
    __db.beginTransaction();
    try {
      // A null id binds SQL NULL. Since NULL = NULL is never true in SQL, such a call removes no
      // rows.
      if (id == null) {
        _stmt.bindNull(1);
      } else {
        // The id arrives as a String and is bound as text at position 1.
        _stmt.bindString(1, id);
      }
      // executeUpdateDelete returns the number of rows removed, but that count is not kept, so the
      // caller cannot tell whether anything was deleted.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      // The transaction is closed first and the statement released afterwards. The statement
      // therefore goes back for reuse only once the delete has been committed or rolled back.
      __db.endTransaction();
      __preparedStmtOfClearItem.release(_stmt);
    }
  }

  /**
   * Returns every row for the given pno whose start_time is at or after time, newest first.
   * Example: with time 1000 and matching rows at 999, 1000 and 1500, the result is [1500, 1000];
   * the 999 row is left out because the comparison is >=.
   */
  @Override
  public List<ContactItem> queryItems(final long time, final String pno) {
    final String _sql = "select * from tb_flash_call_log where start_time >= ? and pno = ? order by start_time desc";
    // Takes a pooled query object sized for two arguments. It must be released only after the
    // cursor is closed, which the finally block below does.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    // Arguments bind 1-based, in the order their placeholders appear in the SQL: time first, then
    // pno.
    int _argIndex = 1;
    _statement.bindLong(_argIndex, time);
    _argIndex = 2;
    // With a null pno the clause becomes pno = NULL, which SQL never treats as true. The result is
    // an empty list, not the rows whose pno is null.
    if (pno == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, pno);
    }
    // The query runs synchronously on the calling thread, and the returned cursor must be closed;
    // the finally block does this.
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column positions are looked up by name once per query, so the row loop does not depend on
      // the column order that select * produces. A missing column makes getColumnIndexOrThrow
      // throw before any row is read.
      final int _cursorIndexOfNumber = _cursor.getColumnIndexOrThrow("number");
      final int _cursorIndexOfStartTime = _cursor.getColumnIndexOrThrow("start_time");
      final int _cursorIndexOfEndTime = _cursor.getColumnIndexOrThrow("end_time");
      final int _cursorIndexOfDuration = _cursor.getColumnIndexOrThrow("duration");
      final int _cursorIndexOfDiaboloDuration = _cursor.getColumnIndexOrThrow("diabolo_duration");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfStaffInfoId = _cursor.getColumnIndexOrThrow("staff_info_id");
      final int _cursorIndexOfPositionCategory = _cursor.getColumnIndexOrThrow("position_category");
      final int _cursorIndexOfPno = _cursor.getColumnIndexOrThrow("pno");
      final int _cursorIndexOfStartDate = _cursor.getColumnIndexOrThrow("start_date");
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfTicketId = _cursor.getColumnIndexOrThrow("ticket_id");
      final int _cursorIndexOfTicketType = _cursor.getColumnIndexOrThrow("ticket_type");
      final int _cursorIndexOfHangupType = _cursor.getColumnIndexOrThrow("hangup_type");
      // getCount presizes the list to the number of matching rows. No match yields an empty list,
      // never null.
      final List<ContactItem> _result = new ArrayList<ContactItem>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final ContactItem _item;
        final String _tmpNumber;
        // number, pno and start_date are read with getString and no isNull check, and are passed
        // straight to the constructor.
        _tmpNumber = _cursor.getString(_cursorIndexOfNumber);
        final long _tmpStart_time;
        // start_time, end_time, duration, diabolo_duration and type are read as primitives with no
        // isNull check.
        _tmpStart_time = _cursor.getLong(_cursorIndexOfStartTime);
        final long _tmpEnd_time;
        _tmpEnd_time = _cursor.getLong(_cursorIndexOfEndTime);
        final long _tmpDuration;
        _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);
        final long _tmpDiabolo_duration;
        _tmpDiabolo_duration = _cursor.getLong(_cursorIndexOfDiaboloDuration);
        final int _tmpType;
        _tmpType = _cursor.getInt(_cursorIndexOfType);
        final Long _tmpStaff_info_id;
        // Each nullable numeric column is tested with isNull first, because getLong and getInt
        // cannot express NULL. A stored NULL therefore comes back as a null field rather than a
        // number.
        if (_cursor.isNull(_cursorIndexOfStaffInfoId)) {
          _tmpStaff_info_id = null;
        } else {
          _tmpStaff_info_id = _cursor.getLong(_cursorIndexOfStaffInfoId);
        }
        final Integer _tmpPosition_category;
        if (_cursor.isNull(_cursorIndexOfPositionCategory)) {
          _tmpPosition_category = null;
        } else {
          _tmpPosition_category = _cursor.getInt(_cursorIndexOfPositionCategory);
        }
        final String _tmpPno;
        _tmpPno = _cursor.getString(_cursorIndexOfPno);
        final String _tmpStart_date;
        _tmpStart_date = _cursor.getString(_cursorIndexOfStartDate);
        // staff_info_id is read as Long, while id, ticket_id, ticket_type, hangup_type and
        // position_category are read as Integer, matching the constructor's parameter types.
        final Integer _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getInt(_cursorIndexOfId);
        }
        final Integer _tmpTicket_id;
        if (_cursor.isNull(_cursorIndexOfTicketId)) {
          _tmpTicket_id = null;
        } else {
          _tmpTicket_id = _cursor.getInt(_cursorIndexOfTicketId);
        }
        final Integer _tmpTicket_type;
        if (_cursor.isNull(_cursorIndexOfTicketType)) {
          _tmpTicket_type = null;
        } else {
          _tmpTicket_type = _cursor.getInt(_cursorIndexOfTicketType);
        }
        final Integer _tmpHangup_type;
        if (_cursor.isNull(_cursorIndexOfHangupType)) {
          _tmpHangup_type = null;
        } else {
          _tmpHangup_type = _cursor.getInt(_cursorIndexOfHangupType);
        }
        // Arguments follow the same column order as the insert. Swapping two arguments of the same
        // type would still compile but would put values in the wrong fields.
        _item = new ContactItem(_tmpNumber,_tmpStart_time,_tmpEnd_time,_tmpDuration,_tmpDiabolo_duration,_tmpType,_tmpStaff_info_id,_tmpPosition_category,_tmpPno,_tmpStart_date,_tmpId,_tmpTicket_id,_tmpTicket_type,_tmpHangup_type);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor close and the statement release run even if mapping throws, so the cursor is
      // not leaked and the pooled query is returned for reuse.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns all rows with the given pno, newest first, with no lower time bound. A null pno
   * matches nothing and gives an empty list.
   */
  @Override
  public List<ContactItem> queryItemsByPno(final String pno) {
    final String _sql = "select * from tb_flash_call_log where pno = ? order by start_time desc";
    // One argument slot is acquired because the SQL has a single placeholder. The count passed to
    // acquire must match the number of placeholders bound below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (pno == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, pno);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfNumber = _cursor.getColumnIndexOrThrow("number");
      final int _cursorIndexOfStartTime = _cursor.getColumnIndexOrThrow("start_time");
      final int _cursorIndexOfEndTime = _cursor.getColumnIndexOrThrow("end_time");
      final int _cursorIndexOfDuration = _cursor.getColumnIndexOrThrow("duration");
      final int _cursorIndexOfDiaboloDuration = _cursor.getColumnIndexOrThrow("diabolo_duration");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfStaffInfoId = _cursor.getColumnIndexOrThrow("staff_info_id");
      final int _cursorIndexOfPositionCategory = _cursor.getColumnIndexOrThrow("position_category");
      final int _cursorIndexOfPno = _cursor.getColumnIndexOrThrow("pno");
      final int _cursorIndexOfStartDate = _cursor.getColumnIndexOrThrow("start_date");
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfTicketId = _cursor.getColumnIndexOrThrow("ticket_id");
      final int _cursorIndexOfTicketType = _cursor.getColumnIndexOrThrow("ticket_type");
      final int _cursorIndexOfHangupType = _cursor.getColumnIndexOrThrow("hangup_type");
      // Rows are mapped exactly as in queryItems. A change to the table's columns has to be
      // repeated in every query method of this class.
      final List<ContactItem> _result = new ArrayList<ContactItem>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final ContactItem _item;
        final String _tmpNumber;
        _tmpNumber = _cursor.getString(_cursorIndexOfNumber);
        final long _tmpStart_time;
        _tmpStart_time = _cursor.getLong(_cursorIndexOfStartTime);
        final long _tmpEnd_time;
        _tmpEnd_time = _cursor.getLong(_cursorIndexOfEndTime);
        final long _tmpDuration;
        _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);
        final long _tmpDiabolo_duration;
        _tmpDiabolo_duration = _cursor.getLong(_cursorIndexOfDiaboloDuration);
        final int _tmpType;
        _tmpType = _cursor.getInt(_cursorIndexOfType);
        final Long _tmpStaff_info_id;
        if (_cursor.isNull(_cursorIndexOfStaffInfoId)) {
          _tmpStaff_info_id = null;
        } else {
          _tmpStaff_info_id = _cursor.getLong(_cursorIndexOfStaffInfoId);
        }
        final Integer _tmpPosition_category;
        if (_cursor.isNull(_cursorIndexOfPositionCategory)) {
          _tmpPosition_category = null;
        } else {
          _tmpPosition_category = _cursor.getInt(_cursorIndexOfPositionCategory);
        }
        final String _tmpPno;
        _tmpPno = _cursor.getString(_cursorIndexOfPno);
        final String _tmpStart_date;
        _tmpStart_date = _cursor.getString(_cursorIndexOfStartDate);
        final Integer _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getInt(_cursorIndexOfId);
        }
        final Integer _tmpTicket_id;
        if (_cursor.isNull(_cursorIndexOfTicketId)) {
          _tmpTicket_id = null;
        } else {
          _tmpTicket_id = _cursor.getInt(_cursorIndexOfTicketId);
        }
        final Integer _tmpTicket_type;
        if (_cursor.isNull(_cursorIndexOfTicketType)) {
          _tmpTicket_type = null;
        } else {
          _tmpTicket_type = _cursor.getInt(_cursorIndexOfTicketType);
        }
        final Integer _tmpHangup_type;
        if (_cursor.isNull(_cursorIndexOfHangupType)) {
          _tmpHangup_type = null;
        } else {
          _tmpHangup_type = _cursor.getInt(_cursorIndexOfHangupType);
        }
        _item = new ContactItem(_tmpNumber,_tmpStart_time,_tmpEnd_time,_tmpDuration,_tmpDiabolo_duration,_tmpType,_tmpStaff_info_id,_tmpPosition_category,_tmpPno,_tmpStart_date,_tmpId,_tmpTicket_id,_tmpTicket_type,_tmpHangup_type);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Same cleanup order as the other queries: close the cursor, then hand back the pooled
      // statement.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Filters on ticket_id instead of pno: returns rows starting at or after time with the given
   * ticketId, newest first.
   */
  @Override
  public List<ContactItem> queryItemsByTicketId(final long time, final Integer ticketId) {
    final String _sql = "select * from tb_flash_call_log where start_time >= ? and ticket_id = ? order by start_time desc";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, time);
    _argIndex = 2;
    // ticketId is boxed. A null binds SQL NULL and matches no rows; a non-null value is unboxed
    // and bound as a number.
    if (ticketId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, ticketId);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfNumber = _cursor.getColumnIndexOrThrow("number");
      final int _cursorIndexOfStartTime = _cursor.getColumnIndexOrThrow("start_time");
      final int _cursorIndexOfEndTime = _cursor.getColumnIndexOrThrow("end_time");
      final int _cursorIndexOfDuration = _cursor.getColumnIndexOrThrow("duration");
      final int _cursorIndexOfDiaboloDuration = _cursor.getColumnIndexOrThrow("diabolo_duration");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfStaffInfoId = _cursor.getColumnIndexOrThrow("staff_info_id");
      final int _cursorIndexOfPositionCategory = _cursor.getColumnIndexOrThrow("position_category");
      final int _cursorIndexOfPno = _cursor.getColumnIndexOrThrow("pno");
      final int _cursorIndexOfStartDate = _cursor.getColumnIndexOrThrow("start_date");
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfTicketId = _cursor.getColumnIndexOrThrow("ticket_id");
      final int _cursorIndexOfTicketType = _cursor.getColumnIndexOrThrow("ticket_type");
      final int _cursorIndexOfHangupType = _cursor.getColumnIndexOrThrow("hangup_type");
      // Mapping is identical to the other queries. The filter column ticket_id is read back as
      // Integer, the same type the ticketId parameter uses.
      final List<ContactItem> _result = new ArrayList<ContactItem>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final ContactItem _item;
        final String _tmpNumber;
        _tmpNumber = _cursor.getString(_cursorIndexOfNumber);
        final long _tmpStart_time;
        _tmpStart_time = _cursor.getLong(_cursorIndexOfStartTime);
        final long _tmpEnd_time;
        _tmpEnd_time = _cursor.getLong(_cursorIndexOfEndTime);
        final long _tmpDuration;
        _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);
        final long _tmpDiabolo_duration;
        _tmpDiabolo_duration = _cursor.getLong(_cursorIndexOfDiaboloDuration);
        final int _tmpType;
        _tmpType = _cursor.getInt(_cursorIndexOfType);
        final Long _tmpStaff_info_id;
        if (_cursor.isNull(_cursorIndexOfStaffInfoId)) {
          _tmpStaff_info_id = null;
        } else {
          _tmpStaff_info_id = _cursor.getLong(_cursorIndexOfStaffInfoId);
        }
        final Integer _tmpPosition_category;
        if (_cursor.isNull(_cursorIndexOfPositionCategory)) {
          _tmpPosition_category = null;
        } else {
          _tmpPosition_category = _cursor.getInt(_cursorIndexOfPositionCategory);
        }
        final String _tmpPno;
        _tmpPno = _cursor.getString(_cursorIndexOfPno);
        final String _tmpStart_date;
        _tmpStart_date = _cursor.getString(_cursorIndexOfStartDate);
        final Integer _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getInt(_cursorIndexOfId);
        }
        final Integer _tmpTicket_id;
        if (_cursor.isNull(_cursorIndexOfTicketId)) {
          _tmpTicket_id = null;
        } else {
          _tmpTicket_id = _cursor.getInt(_cursorIndexOfTicketId);
        }
        final Integer _tmpTicket_type;
        if (_cursor.isNull(_cursorIndexOfTicketType)) {
          _tmpTicket_type = null;
        } else {
          _tmpTicket_type = _cursor.getInt(_cursorIndexOfTicketType);
        }
        final Integer _tmpHangup_type;
        if (_cursor.isNull(_cursorIndexOfHangupType)) {
          _tmpHangup_type = null;
        } else {
          _tmpHangup_type = _cursor.getInt(_cursorIndexOfHangupType);
        }
        _item = new ContactItem(_tmpNumber,_tmpStart_time,_tmpEnd_time,_tmpDuration,_tmpDiabolo_duration,_tmpType,_tmpStaff_info_id,_tmpPosition_category,_tmpPno,_tmpStart_date,_tmpId,_tmpTicket_id,_tmpTicket_type,_tmpHangup_type);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Looks up the most recent row at or after time for the given number and type. Because of limit
   * 1 the list holds at most one item, and an empty list means no such row exists.
   */
  @Override
  public List<ContactItem> queryNumberLatest(final long time, final String number, final int type) {
    // Sorting by start_time desc before limit 1 is what selects the newest row. Example: if rows
    // at 2000 and 3000 both match, only the 3000 row is returned. When two rows tie on start_time,
    // SQL does not fix which of them comes first.
    final String _sql = "select * from tb_flash_call_log where start_time >= ? and number = ? and type = ? order by start_time desc limit 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, time);
    _argIndex = 2;
    if (number == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, number);
    }
    // type is a primitive int, so it is always bound as a number and has no null path.
    _argIndex = 3;
    _statement.bindLong(_argIndex, type);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfNumber = _cursor.getColumnIndexOrThrow("number");
      final int _cursorIndexOfStartTime = _cursor.getColumnIndexOrThrow("start_time");
      final int _cursorIndexOfEndTime = _cursor.getColumnIndexOrThrow("end_time");
      final int _cursorIndexOfDuration = _cursor.getColumnIndexOrThrow("duration");
      final int _cursorIndexOfDiaboloDuration = _cursor.getColumnIndexOrThrow("diabolo_duration");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfStaffInfoId = _cursor.getColumnIndexOrThrow("staff_info_id");
      final int _cursorIndexOfPositionCategory = _cursor.getColumnIndexOrThrow("position_category");
      final int _cursorIndexOfPno = _cursor.getColumnIndexOrThrow("pno");
      final int _cursorIndexOfStartDate = _cursor.getColumnIndexOrThrow("start_date");
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfTicketId = _cursor.getColumnIndexOrThrow("ticket_id");
      final int _cursorIndexOfTicketType = _cursor.getColumnIndexOrThrow("ticket_type");
      final int _cursorIndexOfHangupType = _cursor.getColumnIndexOrThrow("hangup_type");
      // With limit 1 in the SQL, getCount here is 0 or 1, so this list never holds more than one
      // item.
      final List<ContactItem> _result = new ArrayList<ContactItem>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final ContactItem _item;
        final String _tmpNumber;
        _tmpNumber = _cursor.getString(_cursorIndexOfNumber);
        final long _tmpStart_time;
        _tmpStart_time = _cursor.getLong(_cursorIndexOfStartTime);
        final long _tmpEnd_time;
        _tmpEnd_time = _cursor.getLong(_cursorIndexOfEndTime);
        final long _tmpDuration;
        _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);
        final long _tmpDiabolo_duration;
        _tmpDiabolo_duration = _cursor.getLong(_cursorIndexOfDiaboloDuration);
        final int _tmpType;
        _tmpType = _cursor.getInt(_cursorIndexOfType);
        final Long _tmpStaff_info_id;
        if (_cursor.isNull(_cursorIndexOfStaffInfoId)) {
          _tmpStaff_info_id = null;
        } else {
          _tmpStaff_info_id = _cursor.getLong(_cursorIndexOfStaffInfoId);
        }
        final Integer _tmpPosition_category;
        if (_cursor.isNull(_cursorIndexOfPositionCategory)) {
          _tmpPosition_category = null;
        } else {
          _tmpPosition_category = _cursor.getInt(_cursorIndexOfPositionCategory);
        }
        final String _tmpPno;
        _tmpPno = _cursor.getString(_cursorIndexOfPno);
        final String _tmpStart_date;
        _tmpStart_date = _cursor.getString(_cursorIndexOfStartDate);
        final Integer _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getInt(_cursorIndexOfId);
        }
        final Integer _tmpTicket_id;
        if (_cursor.isNull(_cursorIndexOfTicketId)) {
          _tmpTicket_id = null;
        } else {
          _tmpTicket_id = _cursor.getInt(_cursorIndexOfTicketId);
        }
        final Integer _tmpTicket_type;
        if (_cursor.isNull(_cursorIndexOfTicketType)) {
          _tmpTicket_type = null;
        } else {
          _tmpTicket_type = _cursor.getInt(_cursorIndexOfTicketType);
        }
        final Integer _tmpHangup_type;
        if (_cursor.isNull(_cursorIndexOfHangupType)) {
          _tmpHangup_type = null;
        } else {
          _tmpHangup_type = _cursor.getInt(_cursorIndexOfHangupType);
        }
        _item = new ContactItem(_tmpNumber,_tmpStart_time,_tmpEnd_time,_tmpDuration,_tmpDiabolo_duration,_tmpType,_tmpStaff_info_id,_tmpPosition_category,_tmpPno,_tmpStart_date,_tmpId,_tmpTicket_id,_tmpTicket_type,_tmpHangup_type);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * This overload of queryItems also requires type to match, and keeps the same time and pno
   * rules, including an empty result for a null pno.
   */
  @Override
  public List<ContactItem> queryItems(final long time, final String pno, final int type) {
    final String _sql = "select * from tb_flash_call_log where start_time >= ? and pno = ? and type = ? order by start_time desc";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, time);
    _argIndex = 2;
    if (pno == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, pno);
    }
    _argIndex = 3;
    // type fills the third placeholder, after time and pno.
    _statement.bindLong(_argIndex, type);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfNumber = _cursor.getColumnIndexOrThrow("number");
      final int _cursorIndexOfStartTime = _cursor.getColumnIndexOrThrow("start_time");
      final int _cursorIndexOfEndTime = _cursor.getColumnIndexOrThrow("end_time");
      final int _cursorIndexOfDuration = _cursor.getColumnIndexOrThrow("duration");
      final int _cursorIndexOfDiaboloDuration = _cursor.getColumnIndexOrThrow("diabolo_duration");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfStaffInfoId = _cursor.getColumnIndexOrThrow("staff_info_id");
      final int _cursorIndexOfPositionCategory = _cursor.getColumnIndexOrThrow("position_category");
      final int _cursorIndexOfPno = _cursor.getColumnIndexOrThrow("pno");
      final int _cursorIndexOfStartDate = _cursor.getColumnIndexOrThrow("start_date");
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfTicketId = _cursor.getColumnIndexOrThrow("ticket_id");
      final int _cursorIndexOfTicketType = _cursor.getColumnIndexOrThrow("ticket_type");
      final int _cursorIndexOfHangupType = _cursor.getColumnIndexOrThrow("hangup_type");
      // Rows are mapped the same way as in the other queries; only the filter differs.
      final List<ContactItem> _result = new ArrayList<ContactItem>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final ContactItem _item;
        final String _tmpNumber;
        _tmpNumber = _cursor.getString(_cursorIndexOfNumber);
        final long _tmpStart_time;
        _tmpStart_time = _cursor.getLong(_cursorIndexOfStartTime);
        final long _tmpEnd_time;
        _tmpEnd_time = _cursor.getLong(_cursorIndexOfEndTime);
        final long _tmpDuration;
        _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);
        final long _tmpDiabolo_duration;
        _tmpDiabolo_duration = _cursor.getLong(_cursorIndexOfDiaboloDuration);
        final int _tmpType;
        _tmpType = _cursor.getInt(_cursorIndexOfType);
        final Long _tmpStaff_info_id;
        if (_cursor.isNull(_cursorIndexOfStaffInfoId)) {
          _tmpStaff_info_id = null;
        } else {
          _tmpStaff_info_id = _cursor.getLong(_cursorIndexOfStaffInfoId);
        }
        final Integer _tmpPosition_category;
        if (_cursor.isNull(_cursorIndexOfPositionCategory)) {
          _tmpPosition_category = null;
        } else {
          _tmpPosition_category = _cursor.getInt(_cursorIndexOfPositionCategory);
        }
        final String _tmpPno;
        _tmpPno = _cursor.getString(_cursorIndexOfPno);
        final String _tmpStart_date;
        _tmpStart_date = _cursor.getString(_cursorIndexOfStartDate);
        final Integer _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getInt(_cursorIndexOfId);
        }
        final Integer _tmpTicket_id;
        if (_cursor.isNull(_cursorIndexOfTicketId)) {
          _tmpTicket_id = null;
        } else {
          _tmpTicket_id = _cursor.getInt(_cursorIndexOfTicketId);
        }
        final Integer _tmpTicket_type;
        if (_cursor.isNull(_cursorIndexOfTicketType)) {
          _tmpTicket_type = null;
        } else {
          _tmpTicket_type = _cursor.getInt(_cursorIndexOfTicketType);
        }
        final Integer _tmpHangup_type;
        if (_cursor.isNull(_cursorIndexOfHangupType)) {
          _tmpHangup_type = null;
        } else {
          _tmpHangup_type = _cursor.getInt(_cursorIndexOfHangupType);
        }
        _item = new ContactItem(_tmpNumber,_tmpStart_time,_tmpEnd_time,_tmpDuration,_tmpDiabolo_duration,_tmpType,_tmpStaff_info_id,_tmpPosition_category,_tmpPno,_tmpStart_date,_tmpId,_tmpTicket_id,_tmpTicket_type,_tmpHangup_type);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Unlike the three-argument overload, this one has no type filter and no limit. It returns every
   * row for the number at or after time, newest first. A caller that wants only the latest row
   * takes index 0 after checking that the list is not empty.
   */
  @Override
  public List<ContactItem> queryNumberLatest(final long time, final String number) {
    final String _sql = "select * from tb_flash_call_log where start_time >= ? and number = ? order by start_time desc";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, time);
    _argIndex = 2;
    // A null number binds SQL NULL and matches no rows, giving an empty list.
    if (number == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, number);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfNumber = _cursor.getColumnIndexOrThrow("number");
      final int _cursorIndexOfStartTime = _cursor.getColumnIndexOrThrow("start_time");
      final int _cursorIndexOfEndTime = _cursor.getColumnIndexOrThrow("end_time");
      final int _cursorIndexOfDuration = _cursor.getColumnIndexOrThrow("duration");
      final int _cursorIndexOfDiaboloDuration = _cursor.getColumnIndexOrThrow("diabolo_duration");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfStaffInfoId = _cursor.getColumnIndexOrThrow("staff_info_id");
      final int _cursorIndexOfPositionCategory = _cursor.getColumnIndexOrThrow("position_category");
      final int _cursorIndexOfPno = _cursor.getColumnIndexOrThrow("pno");
      final int _cursorIndexOfStartDate = _cursor.getColumnIndexOrThrow("start_date");
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfTicketId = _cursor.getColumnIndexOrThrow("ticket_id");
      final int _cursorIndexOfTicketType = _cursor.getColumnIndexOrThrow("ticket_type");
      final int _cursorIndexOfHangupType = _cursor.getColumnIndexOrThrow("hangup_type");
      // With no limit, the list can hold many entries for a busy number. Its first element is the
      // one with the largest start_time.
      final List<ContactItem> _result = new ArrayList<ContactItem>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final ContactItem _item;
        final String _tmpNumber;
        _tmpNumber = _cursor.getString(_cursorIndexOfNumber);
        final long _tmpStart_time;
        _tmpStart_time = _cursor.getLong(_cursorIndexOfStartTime);
        final long _tmpEnd_time;
        _tmpEnd_time = _cursor.getLong(_cursorIndexOfEndTime);
        final long _tmpDuration;
        _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);
        final long _tmpDiabolo_duration;
        _tmpDiabolo_duration = _cursor.getLong(_cursorIndexOfDiaboloDuration);
        final int _tmpType;
        _tmpType = _cursor.getInt(_cursorIndexOfType);
        final Long _tmpStaff_info_id;
        if (_cursor.isNull(_cursorIndexOfStaffInfoId)) {
          _tmpStaff_info_id = null;
        } else {
          _tmpStaff_info_id = _cursor.getLong(_cursorIndexOfStaffInfoId);
        }
        final Integer _tmpPosition_category;
        if (_cursor.isNull(_cursorIndexOfPositionCategory)) {
          _tmpPosition_category = null;
        } else {
          _tmpPosition_category = _cursor.getInt(_cursorIndexOfPositionCategory);
        }
        final String _tmpPno;
        _tmpPno = _cursor.getString(_cursorIndexOfPno);
        final String _tmpStart_date;
        _tmpStart_date = _cursor.getString(_cursorIndexOfStartDate);
        final Integer _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getInt(_cursorIndexOfId);
        }
        final Integer _tmpTicket_id;
        if (_cursor.isNull(_cursorIndexOfTicketId)) {
          _tmpTicket_id = null;
        } else {
          _tmpTicket_id = _cursor.getInt(_cursorIndexOfTicketId);
        }
        final Integer _tmpTicket_type;
        if (_cursor.isNull(_cursorIndexOfTicketType)) {
          _tmpTicket_type = null;
        } else {
          _tmpTicket_type = _cursor.getInt(_cursorIndexOfTicketType);
        }
        final Integer _tmpHangup_type;
        if (_cursor.isNull(_cursorIndexOfHangupType)) {
          _tmpHangup_type = null;
        } else {
          _tmpHangup_type = _cursor.getInt(_cursorIndexOfHangupType);
        }
        _item = new ContactItem(_tmpNumber,_tmpStart_time,_tmpEnd_time,_tmpDuration,_tmpDiabolo_duration,_tmpType,_tmpStaff_info_id,_tmpPosition_category,_tmpPno,_tmpStart_date,_tmpId,_tmpTicket_id,_tmpTicket_type,_tmpHangup_type);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Releases the cursor and the pooled query on every path, including when a column lookup or
      // row read throws.
      _cursor.close();
      _statement.release();
    }
  }
}
