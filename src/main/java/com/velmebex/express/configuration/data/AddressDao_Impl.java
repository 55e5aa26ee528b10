/*
 * Runs the SQL behind AddressDao over the tb_address table, mapping each row's ten columns to and
 * from AddressTableItem. Writes go through an insertion adapter or a shared delete statement, each
 * wrapped in a transaction so that a failed batch leaves the table as it was. Reads acquire a
 * pooled RoomSQLiteQuery, bind nullable arguments and walk a Cursor, then close the cursor and
 * release the query in finally blocks. Single-row lookups return null when nothing matches, list
 * lookups return an empty list, and a null argument is bound as SQL NULL.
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

public final class AddressDao_Impl implements AddressDao {
  /**
   * Every method runs its statements against this database, which is set once in the constructor.
   */
  private final RoomDatabase __db;

  /**
   * Built once per DAO and reused by insertAll for every row.
   */
  private final EntityInsertionAdapter<AddressTableItem> __insertionAdapterOfAddressTableItem;

  /**
   * A pooled DELETE statement reused by clearAll; each acquire must be paired with a release.
   */
  private final SharedSQLiteStatement __preparedStmtOfClearAll;

  public AddressDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // The binding order must match the column list in createQuery: positions 1 to 9 are the nine
    // text fields in declaration order, and position 10 is id.
    this.__insertionAdapterOfAddressTableItem = new EntityInsertionAdapter<AddressTableItem>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint clash fail the statement with an exception instead of
        // replacing the existing row.
        return "INSERT OR ABORT INTO `tb_address`(`country_name`,`country_code`,`province_name`,`province_code`,`city_name`,`city_code`,`district_name`,`district_code`,`postal_code`,`id`) VALUES (?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AddressTableItem value) {
        // Each nullable field binds SQL NULL rather than passing null to bindString, which the
        // statement would reject.
        if (value.getCountry_name() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getCountry_name());
        }
        if (value.getCountry_code() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getCountry_code());
        }
        if (value.getProvince_name() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getProvince_name());
        }
        if (value.getProvince_code() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getProvince_code());
        }
        if (value.getCity_name() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getCity_name());
        }
        if (value.getCity_code() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getCity_code());
        }
        if (value.getDistrict_name() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getDistrict_name());
        }
        if (value.getDistrict_code() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getDistrict_code());
        }
        if (value.getPostal_code() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getPostal_code());
        }
        // id is an Integer written with bindLong, so a null id stores NULL and a non-null id is
        // widened to long.
        if (value.getId() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindLong(10, value.getId());
        }
      }
    };
    // The statement takes no arguments, so the single shared statement can be reused across calls
    // without rebinding.
    this.__preparedStmtOfClearAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "delete from tb_address";
        return _query;
      }
    };
  }

  @Override
  public void insertAll(final List<AddressTableItem> items) {
    // All rows go in one transaction. If any insert throws, setTransactionSuccessful is skipped
    // and endTransaction rolls back the rows already written, so the batch is all or nothing. An
    // empty list commits without change.
    __db.beginTransaction();
    try {
      __insertionAdapterOfAddressTableItem.insert(items);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void clearAll() {
    // The statement is released in finally after endTransaction, so the shared statement returns
    // to the pool even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearAll.acquire();
    __db.beginTransaction();
    try {
      // Removes every row; the returned count is discarded.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearAll.release(_stmt);
    }
  }

  @Override
  public List<AddressTableItem> queryAllItems() {
    final String _sql = "select * from tb_address";
    // There are zero placeholders, so the pooled query is acquired with size 0 and nothing is
    // bound.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column positions are looked up once by name before the loop. getColumnIndexOrThrow throws
      // if the result lacks a column, so a renamed column fails here instead of filling the wrong
      // fields.
      final int _cursorIndexOfCountryName = _cursor.getColumnIndexOrThrow("country_name");
      final int _cursorIndexOfCountryCode = _cursor.getColumnIndexOrThrow("country_code");
      final int _cursorIndexOfProvinceName = _cursor.getColumnIndexOrThrow("province_name");
      final int _cursorIndexOfProvinceCode = _cursor.getColumnIndexOrThrow("province_code");
      final int _cursorIndexOfCityName = _cursor.getColumnIndexOrThrow("city_name");
      final int _cursorIndexOfCityCode = _cursor.getColumnIndexOrThrow("city_code");
      final int _cursorIndexOfDistrictName = _cursor.getColumnIndexOrThrow("district_name");
      final int _cursorIndexOfDistrictCode = _cursor.getColumnIndexOrThrow("district_code");
      final int _cursorIndexOfPostalCode = _cursor.getColumnIndexOrThrow("postal_code");
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      // The list is presized to the row count; an empty table yields an empty list, never null.
      final List<AddressTableItem> _result = new ArrayList<AddressTableItem>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final AddressTableItem _item;
        final String _tmpCountry_name;
        // String cells are copied as they are, so a NULL cell becomes a null field.
        _tmpCountry_name = _cursor.getString(_cursorIndexOfCountryName);
        final String _tmpCountry_code;
        _tmpCountry_code = _cursor.getString(_cursorIndexOfCountryCode);
        final String _tmpProvince_name;
        _tmpProvince_name = _cursor.getString(_cursorIndexOfProvinceName);
        final String _tmpProvince_code;
        _tmpProvince_code = _cursor.getString(_cursorIndexOfProvinceCode);
        final String _tmpCity_name;
        _tmpCity_name = _cursor.getString(_cursorIndexOfCityName);
        final String _tmpCity_code;
        _tmpCity_code = _cursor.getString(_cursorIndexOfCityCode);
        final String _tmpDistrict_name;
        _tmpDistrict_name = _cursor.getString(_cursorIndexOfDistrictName);
        final String _tmpDistrict_code;
        _tmpDistrict_code = _cursor.getString(_cursorIndexOfDistrictCode);
        final String _tmpPostal_code;
        _tmpPostal_code = _cursor.getString(_cursorIndexOfPostalCode);
        final Integer _tmpId;
        // isNull is checked first because getInt on a NULL cell gives 0, which could not be told
        // apart from a real id of 0.
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getInt(_cursorIndexOfId);
        }
        _item = new AddressTableItem(_tmpCountry_name,_tmpCountry_code,_tmpProvince_name,_tmpProvince_code,_tmpCity_name,_tmpCity_code,_tmpDistrict_name,_tmpDistrict_code,_tmpPostal_code,_tmpId);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the query run even if mapping throws, which returns the
      // pooled RoomSQLiteQuery for reuse.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public AddressTableItem queryName(final String city_code) {
    // Binding null makes the condition city_code = NULL, which SQL never treats as true, so a null
    // code always returns null.
    final String _sql = "select * from tb_address where city_code = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (city_code == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, city_code);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfCountryName = _cursor.getColumnIndexOrThrow("country_name");
      final int _cursorIndexOfCountryCode = _cursor.getColumnIndexOrThrow("country_code");
      final int _cursorIndexOfProvinceName = _cursor.getColumnIndexOrThrow("province_name");
      final int _cursorIndexOfProvinceCode = _cursor.getColumnIndexOrThrow("province_code");
      final int _cursorIndexOfCityName = _cursor.getColumnIndexOrThrow("city_name");
      final int _cursorIndexOfCityCode = _cursor.getColumnIndexOrThrow("city_code");
      final int _cursorIndexOfDistrictName = _cursor.getColumnIndexOrThrow("district_name");
      final int _cursorIndexOfDistrictCode = _cursor.getColumnIndexOrThrow("district_code");
      final int _cursorIndexOfPostalCode = _cursor.getColumnIndexOrThrow("postal_code");
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final AddressTableItem _result;
      // Only the first matching row is read. When several rows share a city code, the query has no
      // ORDER BY, so SQLite decides which row comes first.
      if(_cursor.moveToFirst()) {
        final String _tmpCountry_name;
        _tmpCountry_name = _cursor.getString(_cursorIndexOfCountryName);
        final String _tmpCountry_code;
        _tmpCountry_code = _cursor.getString(_cursorIndexOfCountryCode);
        final String _tmpProvince_name;
        _tmpProvince_name = _cursor.getString(_cursorIndexOfProvinceName);
        final String _tmpProvince_code;
        _tmpProvince_code = _cursor.getString(_cursorIndexOfProvinceCode);
        final String _tmpCity_name;
        _tmpCity_name = _cursor.getString(_cursorIndexOfCityName);
        final String _tmpCity_code;
        _tmpCity_code = _cursor.getString(_cursorIndexOfCityCode);
        final String _tmpDistrict_name;
        _tmpDistrict_name = _cursor.getString(_cursorIndexOfDistrictName);
        final String _tmpDistrict_code;
        _tmpDistrict_code = _cursor.getString(_cursorIndexOfDistrictCode);
        final String _tmpPostal_code;
        _tmpPostal_code = _cursor.getString(_cursorIndexOfPostalCode);
        final Integer _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getInt(_cursorIndexOfId);
        }
        _result = new AddressTableItem(_tmpCountry_name,_tmpCountry_code,_tmpProvince_name,_tmpProvince_code,_tmpCity_name,_tmpCity_code,_tmpDistrict_name,_tmpDistrict_code,_tmpPostal_code,_tmpId);
      } else {
        // No match gives null rather than an exception, so callers must check for it.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public AddressTableItem queryByCode(final String postal_code, final String district_code) {
    // Both codes must match exactly. If either argument is null, no row can match, because an
    // equality with NULL is never true.
    final String _sql = "select * from tb_address where postal_code = ? and district_code = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (postal_code == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, postal_code);
    }
    // Placeholders are numbered from 1 in the order they appear in the SQL, so postal_code binds
    // to 1 and district_code to 2.
    _argIndex = 2;
    if (district_code == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, district_code);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfCountryName = _cursor.getColumnIndexOrThrow("country_name");
      final int _cursorIndexOfCountryCode = _cursor.getColumnIndexOrThrow("country_code");
      final int _cursorIndexOfProvinceName = _cursor.getColumnIndexOrThrow("province_name");
      final int _cursorIndexOfProvinceCode = _cursor.getColumnIndexOrThrow("province_code");
      final int _cursorIndexOfCityName = _cursor.getColumnIndexOrThrow("city_name");
      final int _cursorIndexOfCityCode = _cursor.getColumnIndexOrThrow("city_code");
      final int _cursorIndexOfDistrictName = _cursor.getColumnIndexOrThrow("district_name");
      final int _cursorIndexOfDistrictCode = _cursor.getColumnIndexOrThrow("district_code");
      final int _cursorIndexOfPostalCode = _cursor.getColumnIndexOrThrow("postal_code");
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final AddressTableItem _result;
      // As in queryName, only the first of several matching rows is mapped.
      if(_cursor.moveToFirst()) {
        final String _tmpCountry_name;
        _tmpCountry_name = _cursor.getString(_cursorIndexOfCountryName);
        final String _tmpCountry_code;
        _tmpCountry_code = _cursor.getString(_cursorIndexOfCountryCode);
        final String _tmpProvince_name;
        _tmpProvince_name = _cursor.getString(_cursorIndexOfProvinceName);
        final String _tmpProvince_code;
        _tmpProvince_code = _cursor.getString(_cursorIndexOfProvinceCode);
        final String _tmpCity_name;
        _tmpCity_name = _cursor.getString(_cursorIndexOfCityName);
        final String _tmpCity_code;
        _tmpCity_code = _cursor.getString(_cursorIndexOfCityCode);
        final String _tmpDistrict_name;
        _tmpDistrict_name = _cursor.getString(_cursorIndexOfDistrictName);
        final String _tmpDistrict_code;
        _tmpDistrict_code = _cursor.getString(_cursorIndexOfDistrictCode);
        final String _tmpPostal_code;
        _tmpPostal_code = _cursor.getString(_cursorIndexOfPostalCode);
        final Integer _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getInt(_cursorIndexOfId);
        }
        _result = new AddressTableItem(_tmpCountry_name,_tmpCountry_code,_tmpProvince_name,_tmpProvince_code,_tmpCity_name,_tmpCity_code,_tmpDistrict_name,_tmpDistrict_code,_tmpPostal_code,_tmpId);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<AddressTableItem> queryByCondition(final String s) {
    // A row matches when removing the keyword changes its combined address text, i.e. the text contains it.
    final String _sql = "select * from tb_address where replace(district_name||' '||city_name||' '||province_name||' '||postal_code,?,'')!=(district_name||' '||city_name||' '||province_name||' '||postal_code)";
    // Example: district North, city Port, province Bay and postal 1001 give "North Port Bay 1001".
    // With s = "Port", replace removes text, so the row matches; s = "port" does not match,
    // because replace is case-sensitive. A keyword can also span the separator spaces, as "h P"
    // does here.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // If any of the four columns is NULL, the concatenation is NULL and the comparison is not
    // true, so that row never matches. A null s makes replace return NULL and yields no rows. An
    // empty s leaves the text unchanged and also yields no rows.
    if (s == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, s);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfCountryName = _cursor.getColumnIndexOrThrow("country_name");
      final int _cursorIndexOfCountryCode = _cursor.getColumnIndexOrThrow("country_code");
      final int _cursorIndexOfProvinceName = _cursor.getColumnIndexOrThrow("province_name");
      final int _cursorIndexOfProvinceCode = _cursor.getColumnIndexOrThrow("province_code");
      final int _cursorIndexOfCityName = _cursor.getColumnIndexOrThrow("city_name");
      final int _cursorIndexOfCityCode = _cursor.getColumnIndexOrThrow("city_code");
      final int _cursorIndexOfDistrictName = _cursor.getColumnIndexOrThrow("district_name");
      final int _cursorIndexOfDistrictCode = _cursor.getColumnIndexOrThrow("district_code");
      final int _cursorIndexOfPostalCode = _cursor.getColumnIndexOrThrow("postal_code");
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      // Every matching row is returned, in no guaranteed order, and an empty list comes back when
      // none match.
      final List<AddressTableItem> _result = new ArrayList<AddressTableItem>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final AddressTableItem _item;
        final String _tmpCountry_name;
        _tmpCountry_name = _cursor.getString(_cursorIndexOfCountryName);
        final String _tmpCountry_code;
        _tmpCountry_code = _cursor.getString(_cursorIndexOfCountryCode);
        final String _tmpProvince_name;
        _tmpProvince_name = _cursor.getString(_cursorIndexOfProvinceName);
        final String _tmpProvince_code;
        _tmpProvince_code = _cursor.getString(_cursorIndexOfProvinceCode);
        final String _tmpCity_name;
        _tmpCity_name = _cursor.getString(_cursorIndexOfCityName);
        final String _tmpCity_code;
        _tmpCity_code = _cursor.getString(_cursorIndexOfCityCode);
        final String _tmpDistrict_name;
        _tmpDistrict_name = _cursor.getString(_cursorIndexOfDistrictName);
        final String _tmpDistrict_code;
        _tmpDistrict_code = _cursor.getString(_cursorIndexOfDistrictCode);
        final String _tmpPostal_code;
        _tmpPostal_code = _cursor.getString(_cursorIndexOfPostalCode);
        final Integer _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getInt(_cursorIndexOfId);
        }
        _item = new AddressTableItem(_tmpCountry_name,_tmpCountry_code,_tmpProvince_name,_tmpProvince_code,_tmpCity_name,_tmpCity_code,_tmpDistrict_name,_tmpDistrict_code,_tmpPostal_code,_tmpId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public String queryProvinceCode(final String postal_code) {
    // limit(1) stops after the first row whose postal_code matches, even when several rows share
    // that code.
    final String _sql = "select province_code from tb_address where postal_code = ? limit(1)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (postal_code == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, postal_code);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final String _result;
      if(_cursor.moveToFirst()) {
        final String _tmp;
        // Only one column is selected, so position 0 is province_code; a NULL value there is
        // returned as null.
        _tmp = _cursor.getString(0);
        _result = _tmp;
      } else {
        // A missing row also gives null, so a null result cannot distinguish a missing row from a
        // NULL province_code.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
