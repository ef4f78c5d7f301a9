/*
 * Reads content items flagged for browse display from a Room-managed SQLite database and pairs
 * each one with its item styles and target collections. getCount returns a single aggregate count.
 * getContentItemWithRelation and getItems each run their main query inside a transaction and walk
 * the cursor once to gather the distinct cell_style_id and target_collection_id keys. They pass
 * those key maps to the two private fetch helpers, then walk the cursor again to build one
 * TWXContentItemWithRelation per row. The helpers fill the maps' lists in place, so they must
 * finish before the second pass hands those lists out. All methods share the one database handle
 * given to the constructor.
 */
package com.allalin.articlelibrary.data.room.dao.items;

import android.database.Cursor;

import androidx.collection.ArrayMap;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;

import com.allalin.articlelibrary.data.room.converter.ColorStyleConverter;
import com.allalin.articlelibrary.data.room.converter.DateTypeConverter;
import com.allalin.articlelibrary.data.room.converter.ImageListLayerConverter;
import com.allalin.articlelibrary.data.room.converter.ListLineLayerConverter;
import com.allalin.articlelibrary.data.room.converter.ListTextLayerConverter;
import com.allalin.articlelibrary.data.room.converter.StringMapConverter;
import com.allalin.articlelibrary.data.room.converter.TocStyleConverter;
import com.allalin.articlelibrary.data.room.models.TWXCollection;
import com.allalin.articlelibrary.data.room.models.TWXContentItem;
import com.allalin.articlelibrary.data.room.models.TWXItemStyle;
import com.allalin.articlelibrary.data.room.models.relation.TWXContentItemWithRelation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements TWXBrowseDao over a single RoomDatabase and keeps no other state, so nothing is
 * cached between calls and each method opens and closes its own cursor.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class TWXBrowseDao_Impl implements TWXBrowseDao {
  // Database that every query, cursor and transaction in this class goes through; it is fixed at
  // construction and never reassigned.
  private final RoomDatabase __db;

  // Only stores the handle; no query runs until a DAO method is called.
  public TWXBrowseDao_Impl(RoomDatabase __db) {
    this.__db = __db;
  }

  // Counts content_items rows with show_in_browse=1 whose collection_id equals the argument, and
  // returns the one aggregate value.
  @Override
  public int getCount(String collectionId) {
    // The single ? placeholder is filled at bind index 1, because SQLite bind indexes start at 1
    // rather than 0.
    final String _sql = "SELECT count(id) FROM content_items WHERE show_in_browse=1 AND collection_id=?";
    // Takes a statement object sized for one argument from Room's pool; it has to be handed back
    // through release, which the finally block does.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null id is bound as SQL NULL, and collection_id=NULL is never true in SQL. A null argument
    // therefore yields 0 instead of counting rows that have no collection.
    if (collectionId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, collectionId);
    }
    // Room's check that this blocking query is not being run in the middle of a coroutine-style
    // transaction, done before the database is touched.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // An aggregate count without GROUP BY always produces exactly one row, so the else branch
      // only guards against an empty cursor. Either way the result is a non-negative int.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      // Closing the cursor and returning the statement to the pool both happen even when reading
      // throws.
      _cursor.close();
      _statement.release();
    }
  }

  // Returns browse-visible items whose target_collection_id, not collection_id as in getCount,
  // matches the argument, each wrapped with its item styles and target collections. Rows come back
  // in whatever order SQLite yields because the query has no ORDER BY. A null argument binds NULL,
  // matches nothing and gives an empty list.
  @Override
  public List<TWXContentItemWithRelation> getContentItemWithRelation(String collectionId) {
    // SELECT * leaves the column order to the table definition, which is why the indexes below are
    // looked up by name instead of being fixed numbers.
    final String _sql = "SELECT * FROM content_items WHERE show_in_browse=1 AND target_collection_id=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (collectionId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, collectionId);
    }
    __db.assertNotSuspendingTransaction();
    // The main query and both relation queries run in one transaction, so items and the styles and
    // collections attached to them come from the same database state. Only reads happen, so
    // committing or rolling back changes no data.
    __db.beginTransaction();
    try {
      final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
      try {
        // Each lookup throws if the column is absent from the result. A renamed or dropped
        // content_items column therefore fails here at read time instead of silently mixing up
        // fields.
        final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
        final int _cursorIndexOfProjectId = CursorUtil.getColumnIndexOrThrow(_cursor, "project_id");
        final int _cursorIndexOfCollectionId = CursorUtil.getColumnIndexOrThrow(_cursor, "collection_id");
        final int _cursorIndexOfCellStyleId = CursorUtil.getColumnIndexOrThrow(_cursor, "cell_style_id");
        final int _cursorIndexOfTargetContentItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "target_content_item_id");
        final int _cursorIndexOfTargetCollectionId = CursorUtil.getColumnIndexOrThrow(_cursor, "target_collection_id");
        final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
        final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
        final int _cursorIndexOfArticleUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "article_url");
        final int _cursorIndexOfSharingText = CursorUtil.getColumnIndexOrThrow(_cursor, "sharing_text");
        final int _cursorIndexOfIsFree = CursorUtil.getColumnIndexOrThrow(_cursor, "is_free");
        final int _cursorIndexOfIsMostRecent = CursorUtil.getColumnIndexOrThrow(_cursor, "is_most_recent");
        final int _cursorIndexOfProductIdentifier = CursorUtil.getColumnIndexOrThrow(_cursor, "product_identifier");
        final int _cursorIndexOfContentSize = CursorUtil.getColumnIndexOrThrow(_cursor, "content_size");
        final int _cursorIndexOfContentVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "content_version");
        final int _cursorIndexOfLastVisit = CursorUtil.getColumnIndexOrThrow(_cursor, "last_visit");
        final int _cursorIndexOfShowInToc = CursorUtil.getColumnIndexOrThrow(_cursor, "show_in_toc");
        final int _cursorIndexOfShowInBrowse = CursorUtil.getColumnIndexOrThrow(_cursor, "show_in_browse");
        final int _cursorIndexOfShowInDetail = CursorUtil.getColumnIndexOrThrow(_cursor, "show_in_detail");
        final int _cursorIndexOfHasContent = CursorUtil.getColumnIndexOrThrow(_cursor, "has_content");
        final int _cursorIndexOfContentData = CursorUtil.getColumnIndexOrThrow(_cursor, "content_data");
        final int _cursorIndexOfContentUrlString = CursorUtil.getColumnIndexOrThrow(_cursor, "content_url_string");
        final int _cursorIndexOfContentType = CursorUtil.getColumnIndexOrThrow(_cursor, "content_type");
        final int _cursorIndexOfContentTemplate = CursorUtil.getColumnIndexOrThrow(_cursor, "content_template");
        final int _cursorIndexOfTextLibrary = CursorUtil.getColumnIndexOrThrow(_cursor, "text_library");
        final int _cursorIndexOfImageLibrary = CursorUtil.getColumnIndexOrThrow(_cursor, "image_library");
        final int _cursorIndexOfDiskUsage = CursorUtil.getColumnIndexOrThrow(_cursor, "disk_usage");
        final int _cursorIndexOfSortOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "sort_order");
        final int _cursorIndexOfPurchaseTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "purchase_title");
        final int _cursorIndexOfPurchaseInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "purchase_info");
        final int _cursorIndexOfPublishedOn = CursorUtil.getColumnIndexOrThrow(_cursor, "published_on");
        // Map keyed by cell_style_id. Its empty lists are created during the first pass and filled
        // later by the item-style helper. ArrayMap stores entries by index, which the helper's
        // chunking loop relies on through keyAt and valueAt.
        final ArrayMap<String, ArrayList<TWXItemStyle>> _collectionItemStyles = new ArrayMap<String, ArrayList<TWXItemStyle>>();
        // Same scheme keyed by target_collection_id, filled by the collections helper.
        final ArrayMap<String, ArrayList<TWXCollection>> _collectionCollections = new ArrayMap<String, ArrayList<TWXCollection>>();
        // The first pass only gathers distinct keys. Example: three rows with cell_style_id a, a
        // and b leave two keys, a and b, so the helper later binds two placeholders instead of
        // three.
        while (_cursor.moveToNext()) {
          // A row with a null cell_style_id adds no key and will receive a fresh empty style list
          // in the second pass.
          if (!_cursor.isNull(_cursorIndexOfCellStyleId)) {
            final String _tmpKey = _cursor.getString(_cursorIndexOfCellStyleId);
            ArrayList<TWXItemStyle> _tmpItemStylesRelation = _collectionItemStyles.get(_tmpKey);
            // Only the first occurrence of a key creates a list. Later rows with the same key
            // reuse it, so every row sharing a style id ends up holding the very same list object.
            if (_tmpItemStylesRelation == null) {
              _tmpItemStylesRelation = new ArrayList<TWXItemStyle>();
              _collectionItemStyles.put(_tmpKey, _tmpItemStylesRelation);
            }
          }
          if (!_cursor.isNull(_cursorIndexOfTargetCollectionId)) {
            final String _tmpKey_1 = _cursor.getString(_cursorIndexOfTargetCollectionId);
            ArrayList<TWXCollection> _tmpCollectionsRelation = _collectionCollections.get(_tmpKey_1);
            if (_tmpCollectionsRelation == null) {
              _tmpCollectionsRelation = new ArrayList<TWXCollection>();
              _collectionCollections.put(_tmpKey_1, _tmpCollectionsRelation);
            }
          }
        }
        // Rewinds to before the first row so the second loop, which starts with moveToNext, begins
        // again at row 0; without it that loop would see no rows at all.
        _cursor.moveToPosition(-1);
        // Both helpers must run before the second pass, because that pass hands out the map's
        // lists as they stand and never looks them up again afterwards.
        __fetchRelationshipitemStylesAscomAllalinArticlelibraryDataRoomModelsTWXItemStyle(_collectionItemStyles);
        __fetchRelationshipcollectionsAscomAllalinArticlelibraryDataRoomModelsTWXCollection(_collectionCollections);
        // Pre-sized to the row count; the list ends with exactly one wrapper per cursor row, in
        // cursor order.
        final List<TWXContentItemWithRelation> _result = new ArrayList<TWXContentItemWithRelation>(_cursor.getCount());
        while(_cursor.moveToNext()) {
          final TWXContentItemWithRelation _item;
          TWXContentItem _tmpTWXContentItem;
          // The item is left null only when every selected column of the row is null. Any single
          // non-null column, even just one flag, produces a full TWXContentItem.
          if (! (_cursor.isNull(_cursorIndexOfId) && _cursor.isNull(_cursorIndexOfProjectId) && _cursor.isNull(_cursorIndexOfCollectionId) && _cursor.isNull(_cursorIndexOfCellStyleId) && _cursor.isNull(_cursorIndexOfTargetContentItemId) && _cursor.isNull(_cursorIndexOfTargetCollectionId) && _cursor.isNull(_cursorIndexOfName) && _cursor.isNull(_cursorIndexOfTitle) && _cursor.isNull(_cursorIndexOfArticleUrl) && _cursor.isNull(_cursorIndexOfSharingText) && _cursor.isNull(_cursorIndexOfIsFree) && _cursor.isNull(_cursorIndexOfIsMostRecent) && _cursor.isNull(_cursorIndexOfProductIdentifier) && _cursor.isNull(_cursorIndexOfContentSize) && _cursor.isNull(_cursorIndexOfContentVersion) && _cursor.isNull(_cursorIndexOfLastVisit) && _cursor.isNull(_cursorIndexOfShowInToc) && _cursor.isNull(_cursorIndexOfShowInBrowse) && _cursor.isNull(_cursorIndexOfShowInDetail) && _cursor.isNull(_cursorIndexOfHasContent) && _cursor.isNull(_cursorIndexOfContentData) && _cursor.isNull(_cursorIndexOfContentUrlString) && _cursor.isNull(_cursorIndexOfContentType) && _cursor.isNull(_cursorIndexOfContentTemplate) && _cursor.isNull(_cursorIndexOfTextLibrary) && _cursor.isNull(_cursorIndexOfImageLibrary) && _cursor.isNull(_cursorIndexOfDiskUsage) && _cursor.isNull(_cursorIndexOfSortOrder) && _cursor.isNull(_cursorIndexOfPurchaseTitle) && _cursor.isNull(_cursorIndexOfPurchaseInfo) && _cursor.isNull(_cursorIndexOfPublishedOn))) {
            final String _tmpId;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getString(_cursorIndexOfId);
            }
            final String _tmpName;
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName);
            }
            final String _tmpTitle;
            if (_cursor.isNull(_cursorIndexOfTitle)) {
              _tmpTitle = null;
            } else {
              _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            }
            final String _tmpArticle_url;
            if (_cursor.isNull(_cursorIndexOfArticleUrl)) {
              _tmpArticle_url = null;
            } else {
              _tmpArticle_url = _cursor.getString(_cursorIndexOfArticleUrl);
            }
            final String _tmpSharing_text;
            if (_cursor.isNull(_cursorIndexOfSharingText)) {
              _tmpSharing_text = null;
            } else {
              _tmpSharing_text = _cursor.getString(_cursorIndexOfSharingText);
            }
            final String _tmpTarget_content_item_id;
            if (_cursor.isNull(_cursorIndexOfTargetContentItemId)) {
              _tmpTarget_content_item_id = null;
            } else {
              _tmpTarget_content_item_id = _cursor.getString(_cursorIndexOfTargetContentItemId);
            }
            // Flag columns are stored as integers; any nonzero value, for example 1 or 2, reads as
            // true, and 0 reads as false.
            final boolean _tmpIs_free;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsFree);
            _tmpIs_free = _tmp != 0;
            final boolean _tmpIs_most_recent;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsMostRecent);
            _tmpIs_most_recent = _tmp_1 != 0;
            final String _tmpProduct_identifier;
            if (_cursor.isNull(_cursorIndexOfProductIdentifier)) {
              _tmpProduct_identifier = null;
            } else {
              _tmpProduct_identifier = _cursor.getString(_cursorIndexOfProductIdentifier);
            }
            // content_size is read as a primitive long with no null check, unlike the nullable
            // text columns around it.
            final long _tmpContent_size;
            _tmpContent_size = _cursor.getLong(_cursorIndexOfContentSize);
            // last_visit stays a nullable Long so that a NULL column is passed on as null.
            // DateTypeConverter then turns it into the Date given to the constructor.
            final Long _tmpLast_visit;
            if (_cursor.isNull(_cursorIndexOfLastVisit)) {
              _tmpLast_visit = null;
            } else {
              _tmpLast_visit = _cursor.getLong(_cursorIndexOfLastVisit);
            }
            final Date _tmp_2;
            _tmp_2 = DateTypeConverter.INSTANCE.toDate(_tmpLast_visit);
            final boolean _tmpShow_in_toc;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfShowInToc);
            _tmpShow_in_toc = _tmp_3 != 0;
            final boolean _tmpShow_in_browse;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfShowInBrowse);
            _tmpShow_in_browse = _tmp_4 != 0;
            final boolean _tmpShow_in_detail;
            final int _tmp_5;
            _tmp_5 = _cursor.getInt(_cursorIndexOfShowInDetail);
            _tmpShow_in_detail = _tmp_5 != 0;
            final boolean _tmpHasContent;
            final int _tmp_6;
            _tmp_6 = _cursor.getInt(_cursorIndexOfHasContent);
            _tmpHasContent = _tmp_6 != 0;
            final String _tmpContent_data;
            if (_cursor.isNull(_cursorIndexOfContentData)) {
              _tmpContent_data = null;
            } else {
              _tmpContent_data = _cursor.getString(_cursorIndexOfContentData);
            }
            final String _tmpContent_url_string;
            if (_cursor.isNull(_cursorIndexOfContentUrlString)) {
              _tmpContent_url_string = null;
            } else {
              _tmpContent_url_string = _cursor.getString(_cursorIndexOfContentUrlString);
            }
            final String _tmpContent_type;
            if (_cursor.isNull(_cursorIndexOfContentType)) {
              _tmpContent_type = null;
            } else {
              _tmpContent_type = _cursor.getString(_cursorIndexOfContentType);
            }
            final String _tmpTarget_collection_id;
            if (_cursor.isNull(_cursorIndexOfTargetCollectionId)) {
              _tmpTarget_collection_id = null;
            } else {
              _tmpTarget_collection_id = _cursor.getString(_cursorIndexOfTargetCollectionId);
            }
            final String _tmpContent_template;
            if (_cursor.isNull(_cursorIndexOfContentTemplate)) {
              _tmpContent_template = null;
            } else {
              _tmpContent_template = _cursor.getString(_cursorIndexOfContentTemplate);
            }
            final String _tmpProject_id;
            if (_cursor.isNull(_cursorIndexOfProjectId)) {
              _tmpProject_id = null;
            } else {
              _tmpProject_id = _cursor.getString(_cursorIndexOfProjectId);
            }
            final String _tmpCell_style_id;
            if (_cursor.isNull(_cursorIndexOfCellStyleId)) {
              _tmpCell_style_id = null;
            } else {
              _tmpCell_style_id = _cursor.getString(_cursorIndexOfCellStyleId);
            }
            final String _tmpCollection_id;
            if (_cursor.isNull(_cursorIndexOfCollectionId)) {
              _tmpCollection_id = null;
            } else {
              _tmpCollection_id = _cursor.getString(_cursorIndexOfCollectionId);
            }
            // content_version, disk_usage and sort_order are read as primitive longs without null
            // checks.
            final long _tmpContent_version;
            _tmpContent_version = _cursor.getLong(_cursorIndexOfContentVersion);
            final long _tmpDisk_usage;
            _tmpDisk_usage = _cursor.getLong(_cursorIndexOfDiskUsage);
            final long _tmpSort_order;
            _tmpSort_order = _cursor.getLong(_cursorIndexOfSortOrder);
            final String _tmpPurchase_title;
            if (_cursor.isNull(_cursorIndexOfPurchaseTitle)) {
              _tmpPurchase_title = null;
            } else {
              _tmpPurchase_title = _cursor.getString(_cursorIndexOfPurchaseTitle);
            }
            final String _tmpPurchase_info;
            if (_cursor.isNull(_cursorIndexOfPurchaseInfo)) {
              _tmpPurchase_info = null;
            } else {
              _tmpPurchase_info = _cursor.getString(_cursorIndexOfPurchaseInfo);
            }
            // text_library is stored as one string and decoded into a string-to-string map by
            // StringMapConverter; image_library below goes through the same converter.
            final String _tmpTextLibrary;
            if (_cursor.isNull(_cursorIndexOfTextLibrary)) {
              _tmpTextLibrary = null;
            } else {
              _tmpTextLibrary = _cursor.getString(_cursorIndexOfTextLibrary);
            }
            final Map<String, String> _tmpText_library;
            _tmpText_library = StringMapConverter.INSTANCE.toMap(_tmpTextLibrary);
            final String _tmpImageLibrary;
            if (_cursor.isNull(_cursorIndexOfImageLibrary)) {
              _tmpImageLibrary = null;
            } else {
              _tmpImageLibrary = _cursor.getString(_cursorIndexOfImageLibrary);
            }
            final Map<String, String> _tmpImage_library;
            _tmpImage_library = StringMapConverter.INSTANCE.toMap(_tmpImageLibrary);
            // published_on is read as a 32-bit int and boxed, so a NULL column stays null instead
            // of becoming 0.
            final Integer _tmpPublished_on;
            if (_cursor.isNull(_cursorIndexOfPublishedOn)) {
              _tmpPublished_on = null;
            } else {
              _tmpPublished_on = _cursor.getInt(_cursorIndexOfPublishedOn);
            }
            // Arguments are positional and follow the constructor's parameter order, not the order
            // the columns were read above. Moving a value in this call assigns it to a different
            // field.
            _tmpTWXContentItem = new TWXContentItem(_tmpId,_tmpProject_id,_tmpCollection_id,_tmpCell_style_id,_tmpTarget_content_item_id,_tmpTarget_collection_id,_tmpName,_tmpTitle,_tmpArticle_url,_tmpSharing_text,_tmpIs_free,_tmpIs_most_recent,_tmpProduct_identifier,_tmpContent_size,_tmpContent_version,_tmp_2,_tmpShow_in_toc,_tmpShow_in_browse,_tmpShow_in_detail,_tmpHasContent,_tmpContent_data,_tmpContent_url_string,_tmpContent_type,_tmpContent_template,_tmpText_library,_tmpImage_library,_tmpDisk_usage,_tmpSort_order,_tmpPurchase_title,_tmpPurchase_info,_tmpPublished_on);
          }  else  {
            _tmpTWXContentItem = null;
          }
          // The list comes from the map filled by the style helper. It is empty when the row's
          // cell_style_id is null or when no item_styles row has that id.
          ArrayList<TWXItemStyle> _tmpItemStylesCollection = null;
          if (!_cursor.isNull(_cursorIndexOfCellStyleId)) {
            _tmpItemStylesCollection = _collectionItemStyles.get(_cursor.getString(_cursorIndexOfCellStyleId));
          }
          // Guarantees a non-null style list for every wrapper, so callers never need a null check
          // on styles.
          if (_tmpItemStylesCollection == null) {
            _tmpItemStylesCollection = new ArrayList<TWXItemStyle>();
          }
          // Collections are attached the same way, keyed by target_collection_id.
          ArrayList<TWXCollection> _tmpCollectionsCollection = null;
          if (!_cursor.isNull(_cursorIndexOfTargetCollectionId)) {
            _tmpCollectionsCollection = _collectionCollections.get(_cursor.getString(_cursorIndexOfTargetCollectionId));
          }
          if (_tmpCollectionsCollection == null) {
            _tmpCollectionsCollection = new ArrayList<TWXCollection>();
          }
          // The wrapper is filled through setters. The item may be null after the all-null check
          // above, but both relation lists are always non-null.
          _item = new TWXContentItemWithRelation();
          _item.setItem(_tmpTWXContentItem);
          _item.setItemStyle(_tmpItemStylesCollection);
          _item.setCollections(_tmpCollectionsCollection);
          _result.add(_item);
        }
        // Marks the transaction for commit. The commit only happens when endTransaction runs in
        // the outer finally, after the cursor is closed.
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        _cursor.close();
        _statement.release();
      }
    } finally {
      // Ends the transaction even when reading throws. If setTransactionSuccessful was not
      // reached, the transaction is rolled back, which for these reads discards nothing.
      __db.endTransaction();
    }
  }

  // Returns browse-visible items that belong to the given collection through collection_id, sorted
  // by sort_order ascending, with the same style and collection relations as
  // getContentItemWithRelation. The inner join keeps only items whose collection_id matches an
  // existing collections row. An item pointing at an absent collection is dropped even when it is
  // flagged for browse.
  @Override
  public List<TWXContentItemWithRelation> getItems(String collectionId) {
    // The explicit column list fixes each column's position, so the index constants below are
    // plain numbers. Reordering or adding a column in this SELECT requires renumbering them.
    // Example: i.cell_style_id is the 22nd entry and so sits at index 21.
    final String _sql = "SELECT i.id,i.name,i.title,i.article_url,i.sharing_text,i.target_content_item_id,i.is_free,i.is_most_recent,i.product_identifier,i.content_size,i.last_visit,i.show_in_toc,i.show_in_browse,i.show_in_detail,i.has_content,i.content_data,i.content_url_string,i.content_type,i.target_collection_id,i.content_template,i.project_id,i.cell_style_id,i.collection_id,i.content_version,i.disk_usage,i.sort_order,i.purchase_title,i.purchase_info,i.text_library,i.image_library,i.published_on FROM content_items i Join collections c ON c.id=i.collection_id WHERE show_in_browse=1 AND i.collection_id=? ORDER BY i.sort_order ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // As in getCount, a null argument binds NULL, matches no rows and gives an empty list.
    if (collectionId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, collectionId);
    }
    __db.assertNotSuspendingTransaction();
    // One transaction covers the joined query and both relation queries, so all of them read the
    // same database state.
    __db.beginTransaction();
    try {
      final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
      try {
        // Zero-based positions matching the SELECT list entry by entry.
        final int _cursorIndexOfId = 0;
        final int _cursorIndexOfName = 1;
        final int _cursorIndexOfTitle = 2;
        final int _cursorIndexOfArticleUrl = 3;
        final int _cursorIndexOfSharingText = 4;
        final int _cursorIndexOfTargetContentItemId = 5;
        final int _cursorIndexOfIsFree = 6;
        final int _cursorIndexOfIsMostRecent = 7;
        final int _cursorIndexOfProductIdentifier = 8;
        final int _cursorIndexOfContentSize = 9;
        final int _cursorIndexOfLastVisit = 10;
        final int _cursorIndexOfShowInToc = 11;
        final int _cursorIndexOfShowInBrowse = 12;
        final int _cursorIndexOfShowInDetail = 13;
        final int _cursorIndexOfHasContent = 14;
        final int _cursorIndexOfContentData = 15;
        final int _cursorIndexOfContentUrlString = 16;
        final int _cursorIndexOfContentType = 17;
        final int _cursorIndexOfTargetCollectionId = 18;
        final int _cursorIndexOfContentTemplate = 19;
        final int _cursorIndexOfProjectId = 20;
        final int _cursorIndexOfCellStyleId = 21;
        final int _cursorIndexOfCollectionId = 22;
        final int _cursorIndexOfContentVersion = 23;
        final int _cursorIndexOfDiskUsage = 24;
        final int _cursorIndexOfSortOrder = 25;
        final int _cursorIndexOfPurchaseTitle = 26;
        final int _cursorIndexOfPurchaseInfo = 27;
        final int _cursorIndexOfTextLibrary = 28;
        final int _cursorIndexOfImageLibrary = 29;
        final int _cursorIndexOfPublishedOn = 30;
        // Key maps for the relation helpers, collected exactly as in getContentItemWithRelation.
        final ArrayMap<String, ArrayList<TWXItemStyle>> _collectionItemStyles = new ArrayMap<String, ArrayList<TWXItemStyle>>();
        final ArrayMap<String, ArrayList<TWXCollection>> _collectionCollections = new ArrayMap<String, ArrayList<TWXCollection>>();
        // First pass collecting distinct keys; the sort order does not change which keys are
        // gathered, only when each is first seen.
        while (_cursor.moveToNext()) {
          if (!_cursor.isNull(_cursorIndexOfCellStyleId)) {
            final String _tmpKey = _cursor.getString(_cursorIndexOfCellStyleId);
            ArrayList<TWXItemStyle> _tmpItemStylesRelation = _collectionItemStyles.get(_tmpKey);
            if (_tmpItemStylesRelation == null) {
              _tmpItemStylesRelation = new ArrayList<TWXItemStyle>();
              _collectionItemStyles.put(_tmpKey, _tmpItemStylesRelation);
            }
          }
          if (!_cursor.isNull(_cursorIndexOfTargetCollectionId)) {
            final String _tmpKey_1 = _cursor.getString(_cursorIndexOfTargetCollectionId);
            ArrayList<TWXCollection> _tmpCollectionsRelation = _collectionCollections.get(_tmpKey_1);
            if (_tmpCollectionsRelation == null) {
              _tmpCollectionsRelation = new ArrayList<TWXCollection>();
              _collectionCollections.put(_tmpKey_1, _tmpCollectionsRelation);
            }
          }
        }
        // Rewinds so the building pass sees every row again, in sort_order order.
        _cursor.moveToPosition(-1);
        __fetchRelationshipitemStylesAscomAllalinArticlelibraryDataRoomModelsTWXItemStyle(_collectionItemStyles);
        __fetchRelationshipcollectionsAscomAllalinArticlelibraryDataRoomModelsTWXCollection(_collectionCollections);
        // Rows are appended in cursor order, so the returned list keeps the query's ascending
        // sort_order.
        final List<TWXContentItemWithRelation> _result = new ArrayList<TWXContentItemWithRelation>(_cursor.getCount());
        while(_cursor.moveToNext()) {
          final TWXContentItemWithRelation _item;
          TWXContentItem _tmpTWXContentItem;
          // The item is null only when all 31 selected columns are null.
          if (! (_cursor.isNull(_cursorIndexOfId) && _cursor.isNull(_cursorIndexOfName) && _cursor.isNull(_cursorIndexOfTitle) && _cursor.isNull(_cursorIndexOfArticleUrl) && _cursor.isNull(_cursorIndexOfSharingText) && _cursor.isNull(_cursorIndexOfTargetContentItemId) && _cursor.isNull(_cursorIndexOfIsFree) && _cursor.isNull(_cursorIndexOfIsMostRecent) && _cursor.isNull(_cursorIndexOfProductIdentifier) && _cursor.isNull(_cursorIndexOfContentSize) && _cursor.isNull(_cursorIndexOfLastVisit) && _cursor.isNull(_cursorIndexOfShowInToc) && _cursor.isNull(_cursorIndexOfShowInBrowse) && _cursor.isNull(_cursorIndexOfShowInDetail) && _cursor.isNull(_cursorIndexOfHasContent) && _cursor.isNull(_cursorIndexOfContentData) && _cursor.isNull(_cursorIndexOfContentUrlString) && _cursor.isNull(_cursorIndexOfContentType) && _cursor.isNull(_cursorIndexOfTargetCollectionId) && _cursor.isNull(_cursorIndexOfContentTemplate) && _cursor.isNull(_cursorIndexOfProjectId) && _cursor.isNull(_cursorIndexOfCellStyleId) && _cursor.isNull(_cursorIndexOfCollectionId) && _cursor.isNull(_cursorIndexOfContentVersion) && _cursor.isNull(_cursorIndexOfDiskUsage) && _cursor.isNull(_cursorIndexOfSortOrder) && _cursor.isNull(_cursorIndexOfPurchaseTitle) && _cursor.isNull(_cursorIndexOfPurchaseInfo) && _cursor.isNull(_cursorIndexOfTextLibrary) && _cursor.isNull(_cursorIndexOfImageLibrary) && _cursor.isNull(_cursorIndexOfPublishedOn))) {
            final String _tmpId;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getString(_cursorIndexOfId);
            }
            final String _tmpName;
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName);
            }
            final String _tmpTitle;
            if (_cursor.isNull(_cursorIndexOfTitle)) {
              _tmpTitle = null;
            } else {
              _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            }
            final String _tmpArticle_url;
            if (_cursor.isNull(_cursorIndexOfArticleUrl)) {
              _tmpArticle_url = null;
            } else {
              _tmpArticle_url = _cursor.getString(_cursorIndexOfArticleUrl);
            }
            final String _tmpSharing_text;
            if (_cursor.isNull(_cursorIndexOfSharingText)) {
              _tmpSharing_text = null;
            } else {
              _tmpSharing_text = _cursor.getString(_cursorIndexOfSharingText);
            }
            final String _tmpTarget_content_item_id;
            if (_cursor.isNull(_cursorIndexOfTargetContentItemId)) {
              _tmpTarget_content_item_id = null;
            } else {
              _tmpTarget_content_item_id = _cursor.getString(_cursorIndexOfTargetContentItemId);
            }
            // Nonzero integers read as true, zero as false.
            final boolean _tmpIs_free;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsFree);
            _tmpIs_free = _tmp != 0;
            final boolean _tmpIs_most_recent;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsMostRecent);
            _tmpIs_most_recent = _tmp_1 != 0;
            final String _tmpProduct_identifier;
            if (_cursor.isNull(_cursorIndexOfProductIdentifier)) {
              _tmpProduct_identifier = null;
            } else {
              _tmpProduct_identifier = _cursor.getString(_cursorIndexOfProductIdentifier);
            }
            final long _tmpContent_size;
            _tmpContent_size = _cursor.getLong(_cursorIndexOfContentSize);
            final Long _tmpLast_visit;
            if (_cursor.isNull(_cursorIndexOfLastVisit)) {
              _tmpLast_visit = null;
            } else {
              _tmpLast_visit = _cursor.getLong(_cursorIndexOfLastVisit);
            }
            // Same nullable last_visit to Date conversion as in getContentItemWithRelation.
            final Date _tmp_2;
            _tmp_2 = DateTypeConverter.INSTANCE.toDate(_tmpLast_visit);
            final boolean _tmpShow_in_toc;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfShowInToc);
            _tmpShow_in_toc = _tmp_3 != 0;
            final boolean _tmpShow_in_browse;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfShowInBrowse);
            _tmpShow_in_browse = _tmp_4 != 0;
            final boolean _tmpShow_in_detail;
            final int _tmp_5;
            _tmp_5 = _cursor.getInt(_cursorIndexOfShowInDetail);
            _tmpShow_in_detail = _tmp_5 != 0;
            final boolean _tmpHasContent;
            final int _tmp_6;
            _tmp_6 = _cursor.getInt(_cursorIndexOfHasContent);
            _tmpHasContent = _tmp_6 != 0;
            final String _tmpContent_data;
            if (_cursor.isNull(_cursorIndexOfContentData)) {
              _tmpContent_data = null;
            } else {
              _tmpContent_data = _cursor.getString(_cursorIndexOfContentData);
            }
            final String _tmpContent_url_string;
            if (_cursor.isNull(_cursorIndexOfContentUrlString)) {
              _tmpContent_url_string = null;
            } else {
              _tmpContent_url_string = _cursor.getString(_cursorIndexOfContentUrlString);
            }
            final String _tmpContent_type;
            if (_cursor.isNull(_cursorIndexOfContentType)) {
              _tmpContent_type = null;
            } else {
              _tmpContent_type = _cursor.getString(_cursorIndexOfContentType);
            }
            final String _tmpTarget_collection_id;
            if (_cursor.isNull(_cursorIndexOfTargetCollectionId)) {
              _tmpTarget_collection_id = null;
            } else {
              _tmpTarget_collection_id = _cursor.getString(_cursorIndexOfTargetCollectionId);
            }
            final String _tmpContent_template;
            if (_cursor.isNull(_cursorIndexOfContentTemplate)) {
              _tmpContent_template = null;
            } else {
              _tmpContent_template = _cursor.getString(_cursorIndexOfContentTemplate);
            }
            final String _tmpProject_id;
            if (_cursor.isNull(_cursorIndexOfProjectId)) {
              _tmpProject_id = null;
            } else {
              _tmpProject_id = _cursor.getString(_cursorIndexOfProjectId);
            }
            final String _tmpCell_style_id;
            if (_cursor.isNull(_cursorIndexOfCellStyleId)) {
              _tmpCell_style_id = null;
            } else {
              _tmpCell_style_id = _cursor.getString(_cursorIndexOfCellStyleId);
            }
            final String _tmpCollection_id;
            if (_cursor.isNull(_cursorIndexOfCollectionId)) {
              _tmpCollection_id = null;
            } else {
              _tmpCollection_id = _cursor.getString(_cursorIndexOfCollectionId);
            }
            final long _tmpContent_version;
            _tmpContent_version = _cursor.getLong(_cursorIndexOfContentVersion);
            final long _tmpDisk_usage;
            _tmpDisk_usage = _cursor.getLong(_cursorIndexOfDiskUsage);
            final long _tmpSort_order;
            _tmpSort_order = _cursor.getLong(_cursorIndexOfSortOrder);
            final String _tmpPurchase_title;
            if (_cursor.isNull(_cursorIndexOfPurchaseTitle)) {
              _tmpPurchase_title = null;
            } else {
              _tmpPurchase_title = _cursor.getString(_cursorIndexOfPurchaseTitle);
            }
            final String _tmpPurchase_info;
            if (_cursor.isNull(_cursorIndexOfPurchaseInfo)) {
              _tmpPurchase_info = null;
            } else {
              _tmpPurchase_info = _cursor.getString(_cursorIndexOfPurchaseInfo);
            }
            // The library strings are decoded into maps exactly as in the other query.
            final String _tmpTextLibrary;
            if (_cursor.isNull(_cursorIndexOfTextLibrary)) {
              _tmpTextLibrary = null;
            } else {
              _tmpTextLibrary = _cursor.getString(_cursorIndexOfTextLibrary);
            }
            final Map<String, String> _tmpText_library;
            _tmpText_library = StringMapConverter.INSTANCE.toMap(_tmpTextLibrary);
            final String _tmpImageLibrary;
            if (_cursor.isNull(_cursorIndexOfImageLibrary)) {
              _tmpImageLibrary = null;
            } else {
              _tmpImageLibrary = _cursor.getString(_cursorIndexOfImageLibrary);
            }
            final Map<String, String> _tmpImage_library;
            _tmpImage_library = StringMapConverter.INSTANCE.toMap(_tmpImageLibrary);
            final Integer _tmpPublished_on;
            if (_cursor.isNull(_cursorIndexOfPublishedOn)) {
              _tmpPublished_on = null;
            } else {
              _tmpPublished_on = _cursor.getInt(_cursorIndexOfPublishedOn);
            }
            // Same positional constructor call as in the other query. Each value above is taken by
            // its index constant, so only this argument order has to match the constructor.
            _tmpTWXContentItem = new TWXContentItem(_tmpId,_tmpProject_id,_tmpCollection_id,_tmpCell_style_id,_tmpTarget_content_item_id,_tmpTarget_collection_id,_tmpName,_tmpTitle,_tmpArticle_url,_tmpSharing_text,_tmpIs_free,_tmpIs_most_recent,_tmpProduct_identifier,_tmpContent_size,_tmpContent_version,_tmp_2,_tmpShow_in_toc,_tmpShow_in_browse,_tmpShow_in_detail,_tmpHasContent,_tmpContent_data,_tmpContent_url_string,_tmpContent_type,_tmpContent_template,_tmpText_library,_tmpImage_library,_tmpDisk_usage,_tmpSort_order,_tmpPurchase_title,_tmpPurchase_info,_tmpPublished_on);
          }  else  {
            _tmpTWXContentItem = null;
          }
          // Shared style list for this row's cell_style_id, or a fresh empty list when the id is
          // null or unmatched.
          ArrayList<TWXItemStyle> _tmpItemStylesCollection = null;
          if (!_cursor.isNull(_cursorIndexOfCellStyleId)) {
            _tmpItemStylesCollection = _collectionItemStyles.get(_cursor.getString(_cursorIndexOfCellStyleId));
          }
          if (_tmpItemStylesCollection == null) {
            _tmpItemStylesCollection = new ArrayList<TWXItemStyle>();
          }
          // Collection list keyed by target_collection_id, which is a different column from the
          // collection_id this query filters and joins on.
          ArrayList<TWXCollection> _tmpCollectionsCollection = null;
          if (!_cursor.isNull(_cursorIndexOfTargetCollectionId)) {
            _tmpCollectionsCollection = _collectionCollections.get(_cursor.getString(_cursorIndexOfTargetCollectionId));
          }
          if (_tmpCollectionsCollection == null) {
            _tmpCollectionsCollection = new ArrayList<TWXCollection>();
          }
          _item = new TWXContentItemWithRelation();
          _item.setItem(_tmpTWXContentItem);
          _item.setItemStyle(_tmpItemStylesCollection);
          _item.setCollections(_tmpCollectionsCollection);
          _result.add(_item);
        }
        // The commit flag is set only after every row is built; an exception before this leaves
        // endTransaction to roll the transaction back.
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        _cursor.close();
        _statement.release();
      }
    } finally {
      __db.endTransaction();
    }
  }

  // Reports no converter classes that the database must supply; every converter call in this class
  // goes through a static INSTANCE field instead.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  // Fills each list in the map with the item_styles rows whose id equals that list's key, using
  // one IN query per call. The lists are changed in place and nothing is returned, so callers read
  // the results from the map they passed.
  private void __fetchRelationshipitemStylesAscomAllalinArticlelibraryDataRoomModelsTWXItemStyle(
      final ArrayMap<String, ArrayList<TWXItemStyle>> _map) {
    final Set<String> __mapKeySet = _map.keySet();
    // An empty key set returns before any SQL is built, because an IN clause with no placeholders
    // would not be valid. Both callers reach this when no row carried a non-null cell_style_id.
    if (__mapKeySet.isEmpty()) {
      return;
    }
    // Large key sets are fetched in chunks of 999 bound arguments
    if (_map.size() > 999) {
      ArrayMap<String, ArrayList<TWXItemStyle>> _tmpInnerMap = new ArrayMap<String, ArrayList<TWXItemStyle>>(999);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      final int _limit = _map.size();
      while (_mapIndex < _limit) {
        // The sub-map holds the same list objects as the outer map, so styles added during a
        // chunk's call land in the caller's lists.
        _tmpInnerMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
        _mapIndex++;
        _tmpIndex++;
        // A full sub-map is flushed and replaced with a new one. Dropping the old map loses
        // nothing, because its lists are still referenced by the outer map.
        if (_tmpIndex == 999) {
          __fetchRelationshipitemStylesAscomAllalinArticlelibraryDataRoomModelsTWXItemStyle(_tmpInnerMap);
          _tmpInnerMap = new ArrayMap<String, ArrayList<TWXItemStyle>>(999);
          _tmpIndex = 0;
        }
      }
      // Flushes the final partial chunk. When the size is an exact multiple of 999, the counter
      // was just reset to 0 and this is skipped.
      if (_tmpIndex > 0) {
        __fetchRelationshipitemStylesAscomAllalinArticlelibraryDataRoomModelsTWXItemStyle(_tmpInnerMap);
      }
      // Returns here so the oversized key set itself is never bound in a single statement.
      return;
    }
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // Explicit column list; the fixed index constants below depend on this order.
    _stringBuilder.append("SELECT `id`,`coll_span`,`project_id`,`row_span`,`row_height`,`background_color`,`image_layers`,`text_layers`,`line_layers`,`status_layers`,`toc_style` FROM `item_styles` WHERE `id` IN (");
    final int _inputSize = __mapKeySet.size();
    // Appends one ? per key, separated by commas; for example, three keys give ?,?,? inside the
    // parentheses.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // One bound argument per key, starting at index 1.
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Keys are bound in key-set iteration order. The order of the returned rows does not matter,
    // because each row is matched back to its list by id. A null key would bind NULL, which IN
    // never matches.
    for (String _item : __mapKeySet) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    // Opens no transaction of its own; when called from the DAO queries above, it runs on the same
    // thread inside the transaction they opened.
    final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
    try {
      // Finds the key column by name; if it could not be found, the method would return with every
      // list still empty.
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "id");
      if (_itemKeyIndex == -1) {
        return;
      }
      // Positions of the columns in the SELECT above.
      final int _cursorIndexOfId = 0;
      final int _cursorIndexOfColSpan = 1;
      final int _cursorIndexOfProjectId = 2;
      final int _cursorIndexOfRowSpan = 3;
      final int _cursorIndexOfRowHeight = 4;
      final int _cursorIndexOfBackgroundColor = 5;
      final int _cursorIndexOfImageLayers = 6;
      final int _cursorIndexOfTextLayers = 7;
      final int _cursorIndexOfLineLayers = 8;
      final int _cursorIndexOfStatusLayers = 9;
      final int _cursorIndexOfTocStyle = 10;
      // Each row is appended to the list for its id; rows whose id is null or not a key in this
      // map are skipped.
      while (_cursor.moveToNext()) {
        if (!_cursor.isNull(_itemKeyIndex)) {
          final String _tmpKey = _cursor.getString(_itemKeyIndex);
          final ArrayList<TWXItemStyle> _tmpRelation = _map.get(_tmpKey);
          if (_tmpRelation != null) {
            final TWXItemStyle _item_1;
            // TWXItemStyle is built empty and filled through setters, unlike TWXCollection in the
            // other helper, which takes constructor arguments.
            _item_1 = new TWXItemStyle();
            final String _tmpId;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getString(_cursorIndexOfId);
            }
            _item_1.setId(_tmpId);
            // Span and height columns are read as doubles with no null check.
            final double _tmpColSpan;
            _tmpColSpan = _cursor.getDouble(_cursorIndexOfColSpan);
            _item_1.setColSpan(_tmpColSpan);
            final String _tmpProjectId;
            if (_cursor.isNull(_cursorIndexOfProjectId)) {
              _tmpProjectId = null;
            } else {
              _tmpProjectId = _cursor.getString(_cursorIndexOfProjectId);
            }
            _item_1.setProjectId(_tmpProjectId);
            final double _tmpRowSpan;
            _tmpRowSpan = _cursor.getDouble(_cursorIndexOfRowSpan);
            _item_1.setRowSpan(_tmpRowSpan);
            final double _tmpRowHeight;
            _tmpRowHeight = _cursor.getDouble(_cursorIndexOfRowHeight);
            _item_1.setRowHeight(_tmpRowHeight);
            final String _tmpBackgroundColor;
            if (_cursor.isNull(_cursorIndexOfBackgroundColor)) {
              _tmpBackgroundColor = null;
            } else {
              _tmpBackgroundColor = _cursor.getString(_cursorIndexOfBackgroundColor);
            }
            // The background_color text is turned into a colour object by ColorStyleConverter
            // before it is set.
            _item_1.setBackgroundColor(ColorStyleConverter.INSTANCE.toTWXColor(_tmpBackgroundColor));
            final String _tmpImageLayers;
            if (_cursor.isNull(_cursorIndexOfImageLayers)) {
              _tmpImageLayers = null;
            } else {
              _tmpImageLayers = _cursor.getString(_cursorIndexOfImageLayers);
            }
            // Each layer column is a single string that its converter decodes into a list.
            _item_1.setImageLayers(ImageListLayerConverter.INSTANCE.toList(_tmpImageLayers));
            final String _tmpTextLayers;
            if (_cursor.isNull(_cursorIndexOfTextLayers)) {
              _tmpTextLayers = null;
            } else {
              _tmpTextLayers = _cursor.getString(_cursorIndexOfTextLayers);
            }
            _item_1.setTextLayers(ListTextLayerConverter.INSTANCE.toList(_tmpTextLayers));
            final String _tmpLineLayers;
            if (_cursor.isNull(_cursorIndexOfLineLayers)) {
              _tmpLineLayers = null;
            } else {
              _tmpLineLayers = _cursor.getString(_cursorIndexOfLineLayers);
            }
            _item_1.setLineLayers(ListLineLayerConverter.INSTANCE.toList(_tmpLineLayers));
            final String _tmpStatusLayers;
            if (_cursor.isNull(_cursorIndexOfStatusLayers)) {
              _tmpStatusLayers = null;
            } else {
              _tmpStatusLayers = _cursor.getString(_cursorIndexOfStatusLayers);
            }
            // status_layers is decoded with the same converter as text_layers.
            _item_1.setStatusLayers(ListTextLayerConverter.INSTANCE.toList(_tmpStatusLayers));
            final String _tmpTocStyle;
            if (_cursor.isNull(_cursorIndexOfTocStyle)) {
              _tmpTocStyle = null;
            } else {
              _tmpTocStyle = _cursor.getString(_cursorIndexOfTocStyle);
            }
            // The toc_style text is decoded by TocStyleConverter.
            _item_1.setTocStyle(TocStyleConverter.INSTANCE.toTocStyle(_tmpTocStyle));
            // Adding to the shared list makes this style visible to every content item that
            // carries the same cell_style_id.
            _tmpRelation.add(_item_1);
          }
        }
      }
    } finally {
      // The cursor is closed on every path, including the early return when the id column is not
      // found.
      _cursor.close();
    }
  }

  // Does for collections what the style helper does for item styles. It fills each list in the map
  // with the collections rows whose id equals its key, and splits more than 999 keys into sub-maps
  // that share the outer map's lists.
  private void __fetchRelationshipcollectionsAscomAllalinArticlelibraryDataRoomModelsTWXCollection(
      final ArrayMap<String, ArrayList<TWXCollection>> _map) {
    final Set<String> __mapKeySet = _map.keySet();
    // No query is run when no content item carried a target_collection_id.
    if (__mapKeySet.isEmpty()) {
      return;
    }
    // Large key sets are fetched in chunks of 999 bound arguments
    if (_map.size() > 999) {
      ArrayMap<String, ArrayList<TWXCollection>> _tmpInnerMap = new ArrayMap<String, ArrayList<TWXCollection>>(999);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      final int _limit = _map.size();
      while (_mapIndex < _limit) {
        // The sub-map holds the outer map's own lists, so the collections found reach the caller.
        _tmpInnerMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
        _mapIndex++;
        _tmpIndex++;
        if (_tmpIndex == 999) {
          __fetchRelationshipcollectionsAscomAllalinArticlelibraryDataRoomModelsTWXCollection(_tmpInnerMap);
          _tmpInnerMap = new ArrayMap<String, ArrayList<TWXCollection>>(999);
          _tmpIndex = 0;
        }
      }
      // Flushes the leftover keys of the last partial chunk.
      if (_tmpIndex > 0) {
        __fetchRelationshipcollectionsAscomAllalinArticlelibraryDataRoomModelsTWXCollection(_tmpInnerMap);
      }
      return;
    }
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // The column order here fixes the index constants below.
    _stringBuilder.append("SELECT `id`,`collection_style_id`,`project_id`,`name`,`title`,`is_free`,`is_most_recent`,`is_root`,`requires_entitlements`,`product_identifier`,`sort_mode`,`open_collection_as`,`previous_open_collection_as`,`sort_order`,`purchase_title`,`purchase_info`,`is_offline`,`is_atomic`,`published_on`,`created_on`,`is_hamburger_menu` FROM `collections` WHERE `id` IN (");
    final int _inputSize = __mapKeySet.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Binds each key in turn; matching rows are paired with their lists by id, so the row order is
    // irrelevant.
    for (String _item : __mapKeySet) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    // Runs inside the calling transaction when invoked from the DAO queries above.
    final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
    try {
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "id");
      // Without an id column nothing can be matched, so the lists stay empty.
      if (_itemKeyIndex == -1) {
        return;
      }
      final int _cursorIndexOfId = 0;
      final int _cursorIndexOfCollectionStyleId = 1;
      final int _cursorIndexOfProjectId = 2;
      final int _cursorIndexOfName = 3;
      final int _cursorIndexOfTitle = 4;
      final int _cursorIndexOfIsFree = 5;
      final int _cursorIndexOfIsMostRecent = 6;
      final int _cursorIndexOfIsRoot = 7;
      final int _cursorIndexOfRequiresEntitlements = 8;
      final int _cursorIndexOfProductIdentifier = 9;
      final int _cursorIndexOfSortMode = 10;
      final int _cursorIndexOfOpenCollectionAs = 11;
      final int _cursorIndexOfPreviousOpenCollectionAs = 12;
      final int _cursorIndexOfSortOrder = 13;
      final int _cursorIndexOfPurchaseTitle = 14;
      final int _cursorIndexOfPurchaseInfo = 15;
      final int _cursorIndexOfIsOffline = 16;
      final int _cursorIndexOfIsAtomic = 17;
      final int _cursorIndexOfPublishedOn = 18;
      final int _cursorIndexOfCreatedOn = 19;
      final int _cursorIndexOfIsHamburgerMenu = 20;
      // Each matching row adds one TWXCollection to the list for its key.
      while (_cursor.moveToNext()) {
        if (!_cursor.isNull(_itemKeyIndex)) {
          final String _tmpKey = _cursor.getString(_itemKeyIndex);
          final ArrayList<TWXCollection> _tmpRelation = _map.get(_tmpKey);
          if (_tmpRelation != null) {
            final TWXCollection _item_1;
            final String _tmpId;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getString(_cursorIndexOfId);
            }
            final String _tmpCollection_style_id;
            if (_cursor.isNull(_cursorIndexOfCollectionStyleId)) {
              _tmpCollection_style_id = null;
            } else {
              _tmpCollection_style_id = _cursor.getString(_cursorIndexOfCollectionStyleId);
            }
            final String _tmpProject_id;
            if (_cursor.isNull(_cursorIndexOfProjectId)) {
              _tmpProject_id = null;
            } else {
              _tmpProject_id = _cursor.getString(_cursorIndexOfProjectId);
            }
            final String _tmpName;
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName);
            }
            final String _tmpTitle;
            if (_cursor.isNull(_cursorIndexOfTitle)) {
              _tmpTitle = null;
            } else {
              _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            }
            // is_free is kept as a nullable Boolean here, so NULL stays null, whereas the content
            // item's is_free is a primitive boolean.
            final Boolean _tmpIs_free;
            final Integer _tmp;
            if (_cursor.isNull(_cursorIndexOfIsFree)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(_cursorIndexOfIsFree);
            }
            _tmpIs_free = _tmp == null ? null : _tmp != 0;
            // The other flag columns are primitive: any nonzero integer is true.
            final boolean _tmpIs_most_recent;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsMostRecent);
            _tmpIs_most_recent = _tmp_1 != 0;
            final boolean _tmpIs_root;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfIsRoot);
            _tmpIs_root = _tmp_2 != 0;
            final boolean _tmpRequires_entitlements;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfRequiresEntitlements);
            _tmpRequires_entitlements = _tmp_3 != 0;
            final String _tmpProduct_identifier;
            if (_cursor.isNull(_cursorIndexOfProductIdentifier)) {
              _tmpProduct_identifier = null;
            } else {
              _tmpProduct_identifier = _cursor.getString(_cursorIndexOfProductIdentifier);
            }
            final String _tmpSort_mode;
            if (_cursor.isNull(_cursorIndexOfSortMode)) {
              _tmpSort_mode = null;
            } else {
              _tmpSort_mode = _cursor.getString(_cursorIndexOfSortMode);
            }
            final String _tmpOpen_collection_as;
            if (_cursor.isNull(_cursorIndexOfOpenCollectionAs)) {
              _tmpOpen_collection_as = null;
            } else {
              _tmpOpen_collection_as = _cursor.getString(_cursorIndexOfOpenCollectionAs);
            }
            final String _tmpPrevious_open_collection_as;
            if (_cursor.isNull(_cursorIndexOfPreviousOpenCollectionAs)) {
              _tmpPrevious_open_collection_as = null;
            } else {
              _tmpPrevious_open_collection_as = _cursor.getString(_cursorIndexOfPreviousOpenCollectionAs);
            }
            // sort_order is read as a primitive long without a null check.
            final long _tmpSort_order;
            _tmpSort_order = _cursor.getLong(_cursorIndexOfSortOrder);
            final String _tmpPurchase_title;
            if (_cursor.isNull(_cursorIndexOfPurchaseTitle)) {
              _tmpPurchase_title = null;
            } else {
              _tmpPurchase_title = _cursor.getString(_cursorIndexOfPurchaseTitle);
            }
            final String _tmpPurchase_info;
            if (_cursor.isNull(_cursorIndexOfPurchaseInfo)) {
              _tmpPurchase_info = null;
            } else {
              _tmpPurchase_info = _cursor.getString(_cursorIndexOfPurchaseInfo);
            }
            final boolean _tmpIs_offline;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfIsOffline);
            _tmpIs_offline = _tmp_4 != 0;
            final boolean _tmpIsAtomic;
            final int _tmp_5;
            _tmp_5 = _cursor.getInt(_cursorIndexOfIsAtomic);
            _tmpIsAtomic = _tmp_5 != 0;
            // published_on and created_on are nullable Integers read as 32-bit ints.
            final Integer _tmpPublished_on;
            if (_cursor.isNull(_cursorIndexOfPublishedOn)) {
              _tmpPublished_on = null;
            } else {
              _tmpPublished_on = _cursor.getInt(_cursorIndexOfPublishedOn);
            }
            final Integer _tmpCreated_on;
            if (_cursor.isNull(_cursorIndexOfCreatedOn)) {
              _tmpCreated_on = null;
            } else {
              _tmpCreated_on = _cursor.getInt(_cursorIndexOfCreatedOn);
            }
            final boolean _tmpIsHamburgerMenu;
            final int _tmp_6;
            _tmp_6 = _cursor.getInt(_cursorIndexOfIsHamburgerMenu);
            _tmpIsHamburgerMenu = _tmp_6 != 0;
            // Positional constructor call; the argument order must match TWXCollection's
            // parameters.
            _item_1 = new TWXCollection(_tmpId,_tmpCollection_style_id,_tmpProject_id,_tmpName,_tmpTitle,_tmpIs_free,_tmpIs_most_recent,_tmpIs_root,_tmpRequires_entitlements,_tmpProduct_identifier,_tmpSort_mode,_tmpOpen_collection_as,_tmpPrevious_open_collection_as,_tmpSort_order,_tmpPurchase_title,_tmpPurchase_info,_tmpIs_offline,_tmpIsAtomic,_tmpPublished_on,_tmpCreated_on,_tmpIsHamburgerMenu);
            // Shared list: every content item whose target_collection_id equals this id sees the
            // added collection.
            _tmpRelation.add(_item_1);
          }
        }
      }
    } finally {
      // Closes the cursor on every path, including the early return.
      _cursor.close();
    }
  }
}
