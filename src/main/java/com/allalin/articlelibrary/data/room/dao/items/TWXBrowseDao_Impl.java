/*
 * Reads content items marked show_in_browse from a Room-backed SQLite database and returns them as
 * TWXContentItemWithRelation objects, each bundled with an item style list and a collection list.
 * getCount returns only the number of matching items. getItems and getContentItemWithRelation each
 * run one main query inside a transaction and collect the distinct cell_style_id and
 * target_collection_id values in a first pass over the cursor. They then load the matching
 * item_styles and collections rows through the two private fetch helpers, rewind, and build the
 * results in a second pass. The helpers fill lists held in ArrayMaps that the callers attach to
 * each result, so rows sharing a key receive the same list instance.
 */
package com.allalin.articlelibrary.data.room.dao.items;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.collection.ArrayMap;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.RelationUtil;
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

import kotlin.Unit;

/**
 * Silences unchecked and deprecation warnings for the whole class, so new warnings of those two
 * kinds added here will not be reported either.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class TWXBrowseDao_Impl implements TWXBrowseDao {
  // The one database every query in the class runs against, including the relation lookups. It is
  // fixed at construction and never replaced.
  private final RoomDatabase __db;

  // Takes the RoomDatabase to query; the class does not open or close it, so its lifetime belongs
  // to the caller.
  public TWXBrowseDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
  }

  // Counts browsable items whose collection_id equals the argument. A null argument is bound as
  // SQL NULL, and because collection_id = NULL is never true in SQL, the count for null is 0.
  @Override
  public int getCount(final String collectionId) {
    final String _sql = "SELECT count(id) FROM content_items WHERE show_in_browse=1 AND collection_id=?";
    // Takes a pooled statement sized for exactly one bind argument; the finally block below must
    // release it back to the pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (collectionId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, collectionId);
    }
    // Room check that throws if this blocking call is made while a suspending transaction is in
    // progress, instead of letting the query run outside that transaction.
    __db.assertNotSuspendingTransaction();
    // No cancellation signal is passed, so the query cannot be cancelled once started.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // An aggregate count always yields one row, so the else branch is only a fallback that
      // reports 0 for an empty cursor.
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      // The cursor is closed before the statement is released, on both the normal and the
      // exception path.
      _cursor.close();
      _statement.release();
    }
  }

  // Returns browsable items of one collection in ascending sort_order, each with its item style
  // list and its target collection list. Because the SELECT lists columns explicitly, this method
  // reads the cursor by fixed position: 18 is target_collection_id and 21 is cell_style_id.
  // Reordering the column list therefore breaks every index below.
  @Override
  public List<TWXContentItemWithRelation> getItems(final String collectionId) {
    // The inner join to collections drops any item whose collection_id has no matching row in
    // collections, so such items are never returned even if show_in_browse is 1.
    final String _sql = "SELECT i.id,i.name,i.title,i.article_url,i.sharing_text,i.target_content_item_id,i.is_free,i.is_most_recent,i.product_identifier,i.content_size,i.last_visit,i.show_in_toc,i.show_in_browse,i.show_in_detail,i.has_content,i.content_data,i.content_url_string,i.content_type,i.target_collection_id,i.content_template,i.project_id,i.cell_style_id,i.collection_id,i.content_version,i.disk_usage,i.sort_order,i.purchase_title,i.purchase_info,i.text_library,i.image_library,i.preview_image_library,i.published_on FROM content_items i Join collections c ON c.id=i.collection_id WHERE show_in_browse=1 AND i.collection_id=? ORDER BY i.sort_order ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (collectionId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, collectionId);
    }
    __db.assertNotSuspendingTransaction();
    // The main query and both relation queries run in one transaction, so the items and the styles
    // and collections attached to them come from the same database state.
    __db.beginTransaction();
    try {
      // Passing true lets Room copy the result into memory when needed, which the two full passes
      // over this cursor depend on.
      final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
      try {
        // Maps each distinct cell_style_id to the list the style helper will fill. Keys are added
        // in the first pass and values in the fetch call.
        final ArrayMap<String, ArrayList<TWXItemStyle>> _collItemStylesMap = new ArrayMap<String, ArrayList<TWXItemStyle>>();
        // Maps each distinct target_collection_id to the list the collection helper will fill.
        final ArrayMap<String, ArrayList<TWXCollection>> _itemCollectionsMap = new ArrayMap<String, ArrayList<TWXCollection>>();
        // First pass: only gathers keys, so the relation tables are queried once per batch rather
        // than once per row.
        while (_cursor.moveToNext()) {
          final String _tmpKey;
          if (_cursor.isNull(21)) {
            _tmpKey = null;
          } else {
            _tmpKey = _cursor.getString(21);
          }
          // Null keys are left out, and an existing key keeps its list. For three rows with
          // cell_style_id "a", "a", null, the map ends with one entry for "a".
          if (_tmpKey != null && !_collItemStylesMap.containsKey(_tmpKey)) {
            _collItemStylesMap.put(_tmpKey, new ArrayList<TWXItemStyle>());
          }
          final String _tmpKey_1;
          if (_cursor.isNull(18)) {
            _tmpKey_1 = null;
          } else {
            _tmpKey_1 = _cursor.getString(18);
          }
          if (_tmpKey_1 != null && !_itemCollectionsMap.containsKey(_tmpKey_1)) {
            _itemCollectionsMap.put(_tmpKey_1, new ArrayList<TWXCollection>());
          }
        }
        // Rewinds to before the first row so the second loop's first moveToNext lands on row 0
        // again.
        _cursor.moveToPosition(-1);
        // Both fetches must run before the second pass, because that pass only reads the lists
        // these calls fill.
        __fetchRelationshipitemStylesAscomAllalinArticlelibraryDataRoomModelsTWXItemStyle(_collItemStylesMap);
        __fetchRelationshipcollectionsAscomAllalinArticlelibraryDataRoomModelsTWXCollection(_itemCollectionsMap);
        // Presizes the result to the row count; one result is added per cursor row.
        final List<TWXContentItemWithRelation> _result = new ArrayList<TWXContentItemWithRelation>(_cursor.getCount());
        while (_cursor.moveToNext()) {
          final TWXContentItem _tmpItem;
          // The item is left null only when all 32 columns are NULL. Otherwise every field is read
          // below, with NULL strings kept as null.
          if (_cursor.isNull(0) && _cursor.isNull(1) && _cursor.isNull(2) && _cursor.isNull(3) && _cursor.isNull(4) && _cursor.isNull(5) && _cursor.isNull(6) && _cursor.isNull(7) && _cursor.isNull(8) && _cursor.isNull(9) && _cursor.isNull(10) && _cursor.isNull(11) && _cursor.isNull(12) && _cursor.isNull(13) && _cursor.isNull(14) && _cursor.isNull(15) && _cursor.isNull(16) && _cursor.isNull(17) && _cursor.isNull(18) && _cursor.isNull(19) && _cursor.isNull(20) && _cursor.isNull(21) && _cursor.isNull(22) && _cursor.isNull(23) && _cursor.isNull(24) && _cursor.isNull(25) && _cursor.isNull(26) && _cursor.isNull(27) && _cursor.isNull(28) && _cursor.isNull(29) && _cursor.isNull(30) && _cursor.isNull(31)) {
            _tmpItem = null;
          } else {
            final String _tmpId;
            if (_cursor.isNull(0)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getString(0);
            }
            final String _tmpName;
            if (_cursor.isNull(1)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(1);
            }
            final String _tmpTitle;
            if (_cursor.isNull(2)) {
              _tmpTitle = null;
            } else {
              _tmpTitle = _cursor.getString(2);
            }
            final String _tmpArticleUrl;
            if (_cursor.isNull(3)) {
              _tmpArticleUrl = null;
            } else {
              _tmpArticleUrl = _cursor.getString(3);
            }
            final String _tmpSharingText;
            if (_cursor.isNull(4)) {
              _tmpSharingText = null;
            } else {
              _tmpSharingText = _cursor.getString(4);
            }
            final String _tmpTargetContentItemId;
            if (_cursor.isNull(5)) {
              _tmpTargetContentItemId = null;
            } else {
              _tmpTargetContentItemId = _cursor.getString(5);
            }
            // Booleans are stored as integers: any nonzero value, such as 1 or 2, becomes true,
            // and 0 becomes false.
            final boolean _tmpIsFree;
            final int _tmp;
            _tmp = _cursor.getInt(6);
            _tmpIsFree = _tmp != 0;
            final boolean _tmpIsMostRecent;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(7);
            _tmpIsMostRecent = _tmp_1 != 0;
            final String _tmpProductIdentifier;
            if (_cursor.isNull(8)) {
              _tmpProductIdentifier = null;
            } else {
              _tmpProductIdentifier = _cursor.getString(8);
            }
            // Read as a primitive long, so a stored NULL yields 0 rather than null.
            final long _tmpContentSize;
            _tmpContentSize = _cursor.getLong(9);
            // last_visit is read as a nullable Long and handed to DateTypeConverter, so the stored
            // number is never interpreted here.
            final Date _tmpLastVisit;
            final Long _tmp_2;
            if (_cursor.isNull(10)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getLong(10);
            }
            _tmpLastVisit = DateTypeConverter.INSTANCE.toDate(_tmp_2);
            final boolean _tmpShowInToc;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(11);
            _tmpShowInToc = _tmp_3 != 0;
            final boolean _tmpShowInBrowse;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(12);
            _tmpShowInBrowse = _tmp_4 != 0;
            final boolean _tmpShowInDetail;
            final int _tmp_5;
            _tmp_5 = _cursor.getInt(13);
            _tmpShowInDetail = _tmp_5 != 0;
            final boolean _tmpHasContent;
            final int _tmp_6;
            _tmp_6 = _cursor.getInt(14);
            _tmpHasContent = _tmp_6 != 0;
            final String _tmpContentData;
            if (_cursor.isNull(15)) {
              _tmpContentData = null;
            } else {
              _tmpContentData = _cursor.getString(15);
            }
            final String _tmpContentUrlString;
            if (_cursor.isNull(16)) {
              _tmpContentUrlString = null;
            } else {
              _tmpContentUrlString = _cursor.getString(16);
            }
            final String _tmpContentType;
            if (_cursor.isNull(17)) {
              _tmpContentType = null;
            } else {
              _tmpContentType = _cursor.getString(17);
            }
            final String _tmpTargetCollectionId;
            if (_cursor.isNull(18)) {
              _tmpTargetCollectionId = null;
            } else {
              _tmpTargetCollectionId = _cursor.getString(18);
            }
            final String _tmpContentTemplate;
            if (_cursor.isNull(19)) {
              _tmpContentTemplate = null;
            } else {
              _tmpContentTemplate = _cursor.getString(19);
            }
            final String _tmpProjectId;
            if (_cursor.isNull(20)) {
              _tmpProjectId = null;
            } else {
              _tmpProjectId = _cursor.getString(20);
            }
            final String _tmpCellStyleId;
            if (_cursor.isNull(21)) {
              _tmpCellStyleId = null;
            } else {
              _tmpCellStyleId = _cursor.getString(21);
            }
            final String _tmpCollectionId;
            if (_cursor.isNull(22)) {
              _tmpCollectionId = null;
            } else {
              _tmpCollectionId = _cursor.getString(22);
            }
            final long _tmpContentVersion;
            _tmpContentVersion = _cursor.getLong(23);
            final long _tmpDiskUsage;
            _tmpDiskUsage = _cursor.getLong(24);
            final long _tmpSortOrder;
            _tmpSortOrder = _cursor.getLong(25);
            final String _tmpPurchaseTitle;
            if (_cursor.isNull(26)) {
              _tmpPurchaseTitle = null;
            } else {
              _tmpPurchaseTitle = _cursor.getString(26);
            }
            final String _tmpPurchaseInfo;
            if (_cursor.isNull(27)) {
              _tmpPurchaseInfo = null;
            } else {
              _tmpPurchaseInfo = _cursor.getString(27);
            }
            // text_library, image_library and preview_image_library are stored as text and turned
            // into maps by StringMapConverter, including when the stored value is null.
            final Map<String, String> _tmpTextLibrary;
            final String _tmp_7;
            if (_cursor.isNull(28)) {
              _tmp_7 = null;
            } else {
              _tmp_7 = _cursor.getString(28);
            }
            _tmpTextLibrary = StringMapConverter.INSTANCE.toMap(_tmp_7);
            final Map<String, String> _tmpImageLibrary;
            final String _tmp_8;
            if (_cursor.isNull(29)) {
              _tmp_8 = null;
            } else {
              _tmp_8 = _cursor.getString(29);
            }
            _tmpImageLibrary = StringMapConverter.INSTANCE.toMap(_tmp_8);
            final Map<String, String> _tmpPreviewImageLibrary;
            final String _tmp_9;
            if (_cursor.isNull(30)) {
              _tmp_9 = null;
            } else {
              _tmp_9 = _cursor.getString(30);
            }
            _tmpPreviewImageLibrary = StringMapConverter.INSTANCE.toMap(_tmp_9);
            // published_on stays nullable; NULL maps to a null Integer, unlike the primitive long
            // columns above.
            final Integer _tmpPublishedOn;
            if (_cursor.isNull(31)) {
              _tmpPublishedOn = null;
            } else {
              _tmpPublishedOn = _cursor.getInt(31);
            }
            // The constructor's parameter order differs from the column order; for example,
            // project_id comes from column 20 but is the second argument. Any change to
            // TWXContentItem's constructor must be mirrored here by position.
            _tmpItem = new TWXContentItem(_tmpId,_tmpProjectId,_tmpCollectionId,_tmpCellStyleId,_tmpTargetContentItemId,_tmpTargetCollectionId,_tmpName,_tmpTitle,_tmpArticleUrl,_tmpSharingText,_tmpIsFree,_tmpIsMostRecent,_tmpProductIdentifier,_tmpContentSize,_tmpContentVersion,_tmpLastVisit,_tmpShowInToc,_tmpShowInBrowse,_tmpShowInDetail,_tmpHasContent,_tmpContentData,_tmpContentUrlString,_tmpContentType,_tmpContentTemplate,_tmpTextLibrary,_tmpImageLibrary,_tmpPreviewImageLibrary,_tmpDiskUsage,_tmpSortOrder,_tmpPurchaseTitle,_tmpPurchaseInfo,_tmpPublishedOn);
          }
          // The style list is looked up again from cell_style_id in column 21, the same column the
          // first pass used as the key.
          final ArrayList<TWXItemStyle> _tmpItemStylesCollection;
          final String _tmpKey_2;
          if (_cursor.isNull(21)) {
            _tmpKey_2 = null;
          } else {
            _tmpKey_2 = _cursor.getString(21);
          }
          // A non-null key always finds a list, since the first pass added every non-null key. The
          // list may be empty if item_styles has no row with that id. A null key gets a fresh
          // empty list that no other result shares.
          if (_tmpKey_2 != null) {
            _tmpItemStylesCollection = _collItemStylesMap.get(_tmpKey_2);
          } else {
            _tmpItemStylesCollection = new ArrayList<TWXItemStyle>();
          }
          // The collection list is keyed by target_collection_id in column 18, matching the first
          // pass.
          final ArrayList<TWXCollection> _tmpCollectionsCollection;
          final String _tmpKey_3;
          if (_cursor.isNull(18)) {
            _tmpKey_3 = null;
          } else {
            _tmpKey_3 = _cursor.getString(18);
          }
          // Rows with the same target_collection_id receive the very same ArrayList, so changing
          // one result's collections list changes it for the others too.
          if (_tmpKey_3 != null) {
            _tmpCollectionsCollection = _itemCollectionsMap.get(_tmpKey_3);
          } else {
            _tmpCollectionsCollection = new ArrayList<TWXCollection>();
          }
          // The result holds the possibly null item plus both relation lists, set through setters.
          final TWXContentItemWithRelation _item = new TWXContentItemWithRelation();
          _item.setItem(_tmpItem);
          _item.setItemStyle(_tmpItemStylesCollection);
          _item.setCollections(_tmpCollectionsCollection);
          _result.add(_item);
        }
        // Marks the transaction successful only after every row is built. If anything before this
        // throws, endTransaction rolls back instead.
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        // The cursor is closed and the statement released before the outer finally ends the
        // transaction.
        _cursor.close();
        _statement.release();
      }
    } finally {
      // Runs last in both success and failure, committing if setTransactionSuccessful was reached
      // and rolling back otherwise.
      __db.endTransaction();
    }
  }

  // Returns browsable items whose target_collection_id equals the argument, each with its item
  // style list and collection list. There is no join and no ORDER BY, so result order is whatever
  // SQLite returns. A null argument matches no rows and yields an empty list.
  @Override
  public List<TWXContentItemWithRelation> getContentItemWithRelation(final String collectionId) {
    // SELECT * means column positions are not fixed here, so every column is located by name
    // below.
    final String _sql = "SELECT * FROM content_items WHERE show_in_browse=1 AND target_collection_id=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (collectionId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, collectionId);
    }
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Same transaction, cursor copying and two-pass layout as getItems.
      final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
      try {
        // getColumnIndexOrThrow throws if the named column is absent, so a schema change that
        // renames or removes any of these columns fails here before any row is read.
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
        final int _cursorIndexOfPreviewImageLibrary = CursorUtil.getColumnIndexOrThrow(_cursor, "preview_image_library");
        final int _cursorIndexOfDiskUsage = CursorUtil.getColumnIndexOrThrow(_cursor, "disk_usage");
        final int _cursorIndexOfSortOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "sort_order");
        final int _cursorIndexOfPurchaseTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "purchase_title");
        final int _cursorIndexOfPurchaseInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "purchase_info");
        final int _cursorIndexOfPublishedOn = CursorUtil.getColumnIndexOrThrow(_cursor, "published_on");
        // Key maps for the relation helpers, filled the same way as in getItems.
        final ArrayMap<String, ArrayList<TWXItemStyle>> _collItemStylesMap = new ArrayMap<String, ArrayList<TWXItemStyle>>();
        final ArrayMap<String, ArrayList<TWXCollection>> _itemCollectionsMap = new ArrayMap<String, ArrayList<TWXCollection>>();
        // First pass gathers distinct non-null cell_style_id and target_collection_id values.
        // Because the WHERE clause fixes target_collection_id to the argument, the collection map
        // ends up with one key at most.
        while (_cursor.moveToNext()) {
          final String _tmpKey;
          if (_cursor.isNull(_cursorIndexOfCellStyleId)) {
            _tmpKey = null;
          } else {
            _tmpKey = _cursor.getString(_cursorIndexOfCellStyleId);
          }
          if (_tmpKey != null && !_collItemStylesMap.containsKey(_tmpKey)) {
            _collItemStylesMap.put(_tmpKey, new ArrayList<TWXItemStyle>());
          }
          final String _tmpKey_1;
          if (_cursor.isNull(_cursorIndexOfTargetCollectionId)) {
            _tmpKey_1 = null;
          } else {
            _tmpKey_1 = _cursor.getString(_cursorIndexOfTargetCollectionId);
          }
          if (_tmpKey_1 != null && !_itemCollectionsMap.containsKey(_tmpKey_1)) {
            _itemCollectionsMap.put(_tmpKey_1, new ArrayList<TWXCollection>());
          }
        }
        // Rewinds so the second pass starts again at the first row.
        _cursor.moveToPosition(-1);
        // Must run before the second pass, because that pass only reads the lists these two calls
        // fill.
        __fetchRelationshipitemStylesAscomAllalinArticlelibraryDataRoomModelsTWXItemStyle(_collItemStylesMap);
        __fetchRelationshipcollectionsAscomAllalinArticlelibraryDataRoomModelsTWXCollection(_itemCollectionsMap);
        // One result per row, presized to the row count.
        final List<TWXContentItemWithRelation> _result = new ArrayList<TWXContentItemWithRelation>(_cursor.getCount());
        // Second pass builds one result per row, in cursor order.
        while (_cursor.moveToNext()) {
          final TWXContentItem _tmpItem;
          // Null item only when every one of the 32 columns is NULL; otherwise each field is read
          // with the same NULL handling as in getItems.
          if (_cursor.isNull(_cursorIndexOfId) && _cursor.isNull(_cursorIndexOfProjectId) && _cursor.isNull(_cursorIndexOfCollectionId) && _cursor.isNull(_cursorIndexOfCellStyleId) && _cursor.isNull(_cursorIndexOfTargetContentItemId) && _cursor.isNull(_cursorIndexOfTargetCollectionId) && _cursor.isNull(_cursorIndexOfName) && _cursor.isNull(_cursorIndexOfTitle) && _cursor.isNull(_cursorIndexOfArticleUrl) && _cursor.isNull(_cursorIndexOfSharingText) && _cursor.isNull(_cursorIndexOfIsFree) && _cursor.isNull(_cursorIndexOfIsMostRecent) && _cursor.isNull(_cursorIndexOfProductIdentifier) && _cursor.isNull(_cursorIndexOfContentSize) && _cursor.isNull(_cursorIndexOfContentVersion) && _cursor.isNull(_cursorIndexOfLastVisit) && _cursor.isNull(_cursorIndexOfShowInToc) && _cursor.isNull(_cursorIndexOfShowInBrowse) && _cursor.isNull(_cursorIndexOfShowInDetail) && _cursor.isNull(_cursorIndexOfHasContent) && _cursor.isNull(_cursorIndexOfContentData) && _cursor.isNull(_cursorIndexOfContentUrlString) && _cursor.isNull(_cursorIndexOfContentType) && _cursor.isNull(_cursorIndexOfContentTemplate) && _cursor.isNull(_cursorIndexOfTextLibrary) && _cursor.isNull(_cursorIndexOfImageLibrary) && _cursor.isNull(_cursorIndexOfPreviewImageLibrary) && _cursor.isNull(_cursorIndexOfDiskUsage) && _cursor.isNull(_cursorIndexOfSortOrder) && _cursor.isNull(_cursorIndexOfPurchaseTitle) && _cursor.isNull(_cursorIndexOfPurchaseInfo) && _cursor.isNull(_cursorIndexOfPublishedOn)) {
            _tmpItem = null;
          } else {
            final String _tmpId;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getString(_cursorIndexOfId);
            }
            final String _tmpProjectId;
            if (_cursor.isNull(_cursorIndexOfProjectId)) {
              _tmpProjectId = null;
            } else {
              _tmpProjectId = _cursor.getString(_cursorIndexOfProjectId);
            }
            final String _tmpCollectionId;
            if (_cursor.isNull(_cursorIndexOfCollectionId)) {
              _tmpCollectionId = null;
            } else {
              _tmpCollectionId = _cursor.getString(_cursorIndexOfCollectionId);
            }
            final String _tmpCellStyleId;
            if (_cursor.isNull(_cursorIndexOfCellStyleId)) {
              _tmpCellStyleId = null;
            } else {
              _tmpCellStyleId = _cursor.getString(_cursorIndexOfCellStyleId);
            }
            final String _tmpTargetContentItemId;
            if (_cursor.isNull(_cursorIndexOfTargetContentItemId)) {
              _tmpTargetContentItemId = null;
            } else {
              _tmpTargetContentItemId = _cursor.getString(_cursorIndexOfTargetContentItemId);
            }
            final String _tmpTargetCollectionId;
            if (_cursor.isNull(_cursorIndexOfTargetCollectionId)) {
              _tmpTargetCollectionId = null;
            } else {
              _tmpTargetCollectionId = _cursor.getString(_cursorIndexOfTargetCollectionId);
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
            final String _tmpArticleUrl;
            if (_cursor.isNull(_cursorIndexOfArticleUrl)) {
              _tmpArticleUrl = null;
            } else {
              _tmpArticleUrl = _cursor.getString(_cursorIndexOfArticleUrl);
            }
            final String _tmpSharingText;
            if (_cursor.isNull(_cursorIndexOfSharingText)) {
              _tmpSharingText = null;
            } else {
              _tmpSharingText = _cursor.getString(_cursorIndexOfSharingText);
            }
            // Boolean flags use primitive getInt, so a NULL flag reads as false.
            final boolean _tmpIsFree;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsFree);
            _tmpIsFree = _tmp != 0;
            final boolean _tmpIsMostRecent;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsMostRecent);
            _tmpIsMostRecent = _tmp_1 != 0;
            final String _tmpProductIdentifier;
            if (_cursor.isNull(_cursorIndexOfProductIdentifier)) {
              _tmpProductIdentifier = null;
            } else {
              _tmpProductIdentifier = _cursor.getString(_cursorIndexOfProductIdentifier);
            }
            final long _tmpContentSize;
            _tmpContentSize = _cursor.getLong(_cursorIndexOfContentSize);
            final long _tmpContentVersion;
            _tmpContentVersion = _cursor.getLong(_cursorIndexOfContentVersion);
            final Date _tmpLastVisit;
            final Long _tmp_2;
            if (_cursor.isNull(_cursorIndexOfLastVisit)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getLong(_cursorIndexOfLastVisit);
            }
            // Same Date conversion as in getItems, through the shared DateTypeConverter instance.
            _tmpLastVisit = DateTypeConverter.INSTANCE.toDate(_tmp_2);
            final boolean _tmpShowInToc;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfShowInToc);
            _tmpShowInToc = _tmp_3 != 0;
            final boolean _tmpShowInBrowse;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfShowInBrowse);
            _tmpShowInBrowse = _tmp_4 != 0;
            final boolean _tmpShowInDetail;
            final int _tmp_5;
            _tmp_5 = _cursor.getInt(_cursorIndexOfShowInDetail);
            _tmpShowInDetail = _tmp_5 != 0;
            final boolean _tmpHasContent;
            final int _tmp_6;
            _tmp_6 = _cursor.getInt(_cursorIndexOfHasContent);
            _tmpHasContent = _tmp_6 != 0;
            final String _tmpContentData;
            if (_cursor.isNull(_cursorIndexOfContentData)) {
              _tmpContentData = null;
            } else {
              _tmpContentData = _cursor.getString(_cursorIndexOfContentData);
            }
            final String _tmpContentUrlString;
            if (_cursor.isNull(_cursorIndexOfContentUrlString)) {
              _tmpContentUrlString = null;
            } else {
              _tmpContentUrlString = _cursor.getString(_cursorIndexOfContentUrlString);
            }
            final String _tmpContentType;
            if (_cursor.isNull(_cursorIndexOfContentType)) {
              _tmpContentType = null;
            } else {
              _tmpContentType = _cursor.getString(_cursorIndexOfContentType);
            }
            final String _tmpContentTemplate;
            if (_cursor.isNull(_cursorIndexOfContentTemplate)) {
              _tmpContentTemplate = null;
            } else {
              _tmpContentTemplate = _cursor.getString(_cursorIndexOfContentTemplate);
            }
            final Map<String, String> _tmpTextLibrary;
            final String _tmp_7;
            if (_cursor.isNull(_cursorIndexOfTextLibrary)) {
              _tmp_7 = null;
            } else {
              _tmp_7 = _cursor.getString(_cursorIndexOfTextLibrary);
            }
            // Map-valued columns are decoded through the same StringMapConverter as in getItems.
            _tmpTextLibrary = StringMapConverter.INSTANCE.toMap(_tmp_7);
            final Map<String, String> _tmpImageLibrary;
            final String _tmp_8;
            if (_cursor.isNull(_cursorIndexOfImageLibrary)) {
              _tmp_8 = null;
            } else {
              _tmp_8 = _cursor.getString(_cursorIndexOfImageLibrary);
            }
            _tmpImageLibrary = StringMapConverter.INSTANCE.toMap(_tmp_8);
            final Map<String, String> _tmpPreviewImageLibrary;
            final String _tmp_9;
            if (_cursor.isNull(_cursorIndexOfPreviewImageLibrary)) {
              _tmp_9 = null;
            } else {
              _tmp_9 = _cursor.getString(_cursorIndexOfPreviewImageLibrary);
            }
            _tmpPreviewImageLibrary = StringMapConverter.INSTANCE.toMap(_tmp_9);
            final long _tmpDiskUsage;
            _tmpDiskUsage = _cursor.getLong(_cursorIndexOfDiskUsage);
            final long _tmpSortOrder;
            _tmpSortOrder = _cursor.getLong(_cursorIndexOfSortOrder);
            final String _tmpPurchaseTitle;
            if (_cursor.isNull(_cursorIndexOfPurchaseTitle)) {
              _tmpPurchaseTitle = null;
            } else {
              _tmpPurchaseTitle = _cursor.getString(_cursorIndexOfPurchaseTitle);
            }
            final String _tmpPurchaseInfo;
            if (_cursor.isNull(_cursorIndexOfPurchaseInfo)) {
              _tmpPurchaseInfo = null;
            } else {
              _tmpPurchaseInfo = _cursor.getString(_cursorIndexOfPurchaseInfo);
            }
            final Integer _tmpPublishedOn;
            if (_cursor.isNull(_cursorIndexOfPublishedOn)) {
              _tmpPublishedOn = null;
            } else {
              _tmpPublishedOn = _cursor.getInt(_cursorIndexOfPublishedOn);
            }
            // Same constructor and argument order as in getItems; it must stay in step with
            // TWXContentItem.
            _tmpItem = new TWXContentItem(_tmpId,_tmpProjectId,_tmpCollectionId,_tmpCellStyleId,_tmpTargetContentItemId,_tmpTargetCollectionId,_tmpName,_tmpTitle,_tmpArticleUrl,_tmpSharingText,_tmpIsFree,_tmpIsMostRecent,_tmpProductIdentifier,_tmpContentSize,_tmpContentVersion,_tmpLastVisit,_tmpShowInToc,_tmpShowInBrowse,_tmpShowInDetail,_tmpHasContent,_tmpContentData,_tmpContentUrlString,_tmpContentType,_tmpContentTemplate,_tmpTextLibrary,_tmpImageLibrary,_tmpPreviewImageLibrary,_tmpDiskUsage,_tmpSortOrder,_tmpPurchaseTitle,_tmpPurchaseInfo,_tmpPublishedOn);
          }
          // Style list lookup mirrors getItems: a shared list for a non-null key, a fresh empty
          // list for a null key.
          final ArrayList<TWXItemStyle> _tmpItemStylesCollection;
          final String _tmpKey_2;
          if (_cursor.isNull(_cursorIndexOfCellStyleId)) {
            _tmpKey_2 = null;
          } else {
            _tmpKey_2 = _cursor.getString(_cursorIndexOfCellStyleId);
          }
          if (_tmpKey_2 != null) {
            _tmpItemStylesCollection = _collItemStylesMap.get(_tmpKey_2);
          } else {
            _tmpItemStylesCollection = new ArrayList<TWXItemStyle>();
          }
          // Every returned row has the same target_collection_id, namely the argument, so all
          // results share one collections list instance.
          final ArrayList<TWXCollection> _tmpCollectionsCollection;
          final String _tmpKey_3;
          if (_cursor.isNull(_cursorIndexOfTargetCollectionId)) {
            _tmpKey_3 = null;
          } else {
            _tmpKey_3 = _cursor.getString(_cursorIndexOfTargetCollectionId);
          }
          // The key was registered in the first pass, so get returns that shared list, which is
          // empty if no collections row has this id.
          if (_tmpKey_3 != null) {
            _tmpCollectionsCollection = _itemCollectionsMap.get(_tmpKey_3);
          } else {
            _tmpCollectionsCollection = new ArrayList<TWXCollection>();
          }
          final TWXContentItemWithRelation _item = new TWXContentItemWithRelation();
          _item.setItem(_tmpItem);
          _item.setItemStyle(_tmpItemStylesCollection);
          _item.setCollections(_tmpCollectionsCollection);
          _result.add(_item);
        }
        // Marked successful only after all rows are built, so a failure part way through rolls
        // back.
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        _cursor.close();
        _statement.release();
      }
    } finally {
      // Ends the transaction after the cursor is closed, committing or rolling back as marked.
      __db.endTransaction();
    }
  }

  // Reports that no type converter instances need to be supplied for this class; the converters it
  // calls are reached through their INSTANCE fields.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  // Fills each list in the map with the item_styles rows whose id equals that list's key. Keys
  // with no matching row keep an empty list. It returns nothing, because the results live in the
  // lists the caller already holds.
  private void __fetchRelationshipitemStylesAscomAllalinArticlelibraryDataRoomModelsTWXItemStyle(
      @NonNull final ArrayMap<String, ArrayList<TWXItemStyle>> _map) {
    final Set<String> __mapKeySet = _map.keySet();
    // With no keys there is nothing to look up, and an IN clause with no placeholders would not be
    // valid SQL.
    if (__mapKeySet.isEmpty()) {
      return;
    }
    // SQLite limits how many bind parameters one statement may take. Above
    // RoomDatabase.MAX_BIND_PARAMETER_CNT keys, RelationUtil splits the map into smaller maps and
    // calls this method again for each one. For example, 2,500 keys are handled in several
    // batches, each small enough to bind.
    if (_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
      RelationUtil.recursiveFetchArrayMap(_map, true, (map) -> {
        __fetchRelationshipitemStylesAscomAllalinArticlelibraryDataRoomModelsTWXItemStyle(map);
        return Unit.INSTANCE;
      });
      return;
    }
    // Builds the IN clause with one placeholder per key, so the SQL text varies with the batch
    // size.
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT `id`,`coll_span`,`project_id`,`row_span`,`row_height`,`background_color`,`image_layers`,`text_layers`,`line_layers`,`status_layers`,`toc_style` FROM `item_styles` WHERE `id` IN (");
    final int _inputSize = __mapKeySet.size();
    // Appends comma-separated question marks; for 3 keys the query ends with IN (?,?,?).
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // One bind argument per key; there are no other parameters in the query.
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Binds keys in key-set iteration order. The order does not matter, since IN tests membership
    // only.
    for (String _item : __mapKeySet) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    // No copying is requested because this cursor is read in a single pass.
    final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
    try {
      // Returns early, leaving every list empty, if the result has no id column.
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "id");
      if (_itemKeyIndex == -1) {
        return;
      }
      // Fixed positions that match the order of the SELECT list above; reordering that list
      // requires changing these.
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
      // One item_styles row may be added to at most one list, the one whose key equals its id.
      while (_cursor.moveToNext()) {
        final String _tmpKey;
        if (_cursor.isNull(_itemKeyIndex)) {
          _tmpKey = null;
        } else {
          _tmpKey = _cursor.getString(_itemKeyIndex);
        }
        // A row whose id is null, or is not a key in this map, is skipped.
        if (_tmpKey != null) {
          final ArrayList<TWXItemStyle> _tmpRelation = _map.get(_tmpKey);
          if (_tmpRelation != null) {
            final TWXItemStyle _item_1;
            final String _tmpId;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getString(_cursorIndexOfId);
            }
            // TWXItemStyle is filled through setters after a no-argument constructor, unlike
            // TWXContentItem and TWXCollection.
            _item_1 = new TWXItemStyle();
            _item_1.setId(_tmpId);
            final double _tmpColSpan;
            // col_span, row_span and row_height use getDouble, so a stored NULL becomes 0.0.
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
            final String _tmp;
            if (_cursor.isNull(_cursorIndexOfBackgroundColor)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfBackgroundColor);
            }
            // The background color string is passed to ColorStyleConverter even when it is null,
            // leaving null handling to the converter.
            _item_1.setBackgroundColor(ColorStyleConverter.INSTANCE.toTWXColor(_tmp));
            final String _tmp_1;
            if (_cursor.isNull(_cursorIndexOfImageLayers)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getString(_cursorIndexOfImageLayers);
            }
            // Each layer column holds text that a list converter decodes; the value is passed on
            // even when null.
            _item_1.setImageLayers(ImageListLayerConverter.INSTANCE.toList(_tmp_1));
            final String _tmp_2;
            if (_cursor.isNull(_cursorIndexOfTextLayers)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getString(_cursorIndexOfTextLayers);
            }
            _item_1.setTextLayers(ListTextLayerConverter.INSTANCE.toList(_tmp_2));
            final String _tmp_3;
            if (_cursor.isNull(_cursorIndexOfLineLayers)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getString(_cursorIndexOfLineLayers);
            }
            _item_1.setLineLayers(ListLineLayerConverter.INSTANCE.toList(_tmp_3));
            final String _tmp_4;
            if (_cursor.isNull(_cursorIndexOfStatusLayers)) {
              _tmp_4 = null;
            } else {
              _tmp_4 = _cursor.getString(_cursorIndexOfStatusLayers);
            }
            // status_layers is decoded with ListTextLayerConverter, the same converter used for
            // text_layers.
            _item_1.setStatusLayers(ListTextLayerConverter.INSTANCE.toList(_tmp_4));
            final String _tmp_5;
            if (_cursor.isNull(_cursorIndexOfTocStyle)) {
              _tmp_5 = null;
            } else {
              _tmp_5 = _cursor.getString(_cursorIndexOfTocStyle);
            }
            // toc_style text is converted by TocStyleConverter, null included.
            _item_1.setTocStyle(TocStyleConverter.INSTANCE.toTocStyle(_tmp_5));
            // Adds to the list the caller holds, so every content item that referenced this style
            // id sees the new entry.
            _tmpRelation.add(_item_1);
          }
        }
      }
    } finally {
      _cursor.close();
    }
  }

  // Fills each list in the map with the collections rows whose id equals that list's key. Keys
  // with no match keep an empty list. Batching, binding and early returns work as in the item
  // style helper.
  private void __fetchRelationshipcollectionsAscomAllalinArticlelibraryDataRoomModelsTWXCollection(
      @NonNull final ArrayMap<String, ArrayList<TWXCollection>> _map) {
    final Set<String> __mapKeySet = _map.keySet();
    // An empty key set means no query at all, since an empty IN list is invalid.
    if (__mapKeySet.isEmpty()) {
      return;
    }
    // Maps larger than the bind parameter limit are split by RelationUtil, and this method runs
    // once per smaller map.
    if (_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
      RelationUtil.recursiveFetchArrayMap(_map, true, (map) -> {
        __fetchRelationshipcollectionsAscomAllalinArticlelibraryDataRoomModelsTWXCollection(map);
        return Unit.INSTANCE;
      });
      return;
    }
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // The column order here fixes the constant indices declared below.
    _stringBuilder.append("SELECT `id`,`paid_collection_id`,`preview_collection_id`,`collection_style_id`,`project_id`,`name`,`title`,`is_free`,`is_most_recent`,`is_root`,`requires_entitlements`,`product_identifier`,`sort_mode`,`open_collection_as`,`previous_open_collection_as`,`sort_order`,`purchase_title`,`purchase_info`,`is_offline`,`is_atomic`,`published_on`,`created_on`,`is_hamburger_menu` FROM `collections` WHERE `id` IN (");
    final int _inputSize = __mapKeySet.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // Exactly one bind argument per distinct key.
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Null keys would bind as NULL, but callers only insert non-null keys.
    for (String _item : __mapKeySet) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
    try {
      // Without an id column no row can be matched to a key, so the lists stay empty.
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "id");
      if (_itemKeyIndex == -1) {
        return;
      }
      // Positions 0 to 22 follow the SELECT list order; keep them in step with it.
      final int _cursorIndexOfId = 0;
      final int _cursorIndexOfPaidCollectionId = 1;
      final int _cursorIndexOfPreviewCollectionId = 2;
      final int _cursorIndexOfCollectionStyleId = 3;
      final int _cursorIndexOfProjectId = 4;
      final int _cursorIndexOfName = 5;
      final int _cursorIndexOfTitle = 6;
      final int _cursorIndexOfIsFree = 7;
      final int _cursorIndexOfIsMostRecent = 8;
      final int _cursorIndexOfIsRoot = 9;
      final int _cursorIndexOfRequiresEntitlements = 10;
      final int _cursorIndexOfProductIdentifier = 11;
      final int _cursorIndexOfSortMode = 12;
      final int _cursorIndexOfOpenCollectionAs = 13;
      final int _cursorIndexOfPreviousOpenCollectionAs = 14;
      final int _cursorIndexOfSortOrder = 15;
      final int _cursorIndexOfPurchaseTitle = 16;
      final int _cursorIndexOfPurchaseInfo = 17;
      final int _cursorIndexOfIsOffline = 18;
      final int _cursorIndexOfIsAtomic = 19;
      final int _cursorIndexOfPublishedOn = 20;
      final int _cursorIndexOfCreatedOn = 21;
      final int _cursorIndexOfIsHamburgerMenu = 22;
      // Each result row goes to the list for its id, if that id is a key in the map.
      while (_cursor.moveToNext()) {
        final String _tmpKey;
        if (_cursor.isNull(_itemKeyIndex)) {
          _tmpKey = null;
        } else {
          _tmpKey = _cursor.getString(_itemKeyIndex);
        }
        if (_tmpKey != null) {
          final ArrayList<TWXCollection> _tmpRelation = _map.get(_tmpKey);
          // Rows whose id is not a key are skipped rather than creating a new entry.
          if (_tmpRelation != null) {
            final TWXCollection _item_1;
            final String _tmpId;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getString(_cursorIndexOfId);
            }
            final String _tmpPaidCollectionId;
            if (_cursor.isNull(_cursorIndexOfPaidCollectionId)) {
              _tmpPaidCollectionId = null;
            } else {
              _tmpPaidCollectionId = _cursor.getString(_cursorIndexOfPaidCollectionId);
            }
            final String _tmpPreviewCollectionId;
            if (_cursor.isNull(_cursorIndexOfPreviewCollectionId)) {
              _tmpPreviewCollectionId = null;
            } else {
              _tmpPreviewCollectionId = _cursor.getString(_cursorIndexOfPreviewCollectionId);
            }
            final String _tmpCollectionStyleId;
            if (_cursor.isNull(_cursorIndexOfCollectionStyleId)) {
              _tmpCollectionStyleId = null;
            } else {
              _tmpCollectionStyleId = _cursor.getString(_cursorIndexOfCollectionStyleId);
            }
            final String _tmpProjectId;
            if (_cursor.isNull(_cursorIndexOfProjectId)) {
              _tmpProjectId = null;
            } else {
              _tmpProjectId = _cursor.getString(_cursorIndexOfProjectId);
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
            // is_free here is a nullable Boolean: NULL stays null, 0 becomes false and any other
            // value becomes true. Content items instead read their is_free as a primitive.
            final Boolean _tmpIsFree;
            final Integer _tmp;
            if (_cursor.isNull(_cursorIndexOfIsFree)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(_cursorIndexOfIsFree);
            }
            // Boxing keeps the three states apart; for a stored 5 this yields true, for NULL it
            // yields null.
            _tmpIsFree = _tmp == null ? null : _tmp != 0;
            // The remaining flags are primitive, so NULL reads as 0 and becomes false.
            final boolean _tmpIsMostRecent;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsMostRecent);
            _tmpIsMostRecent = _tmp_1 != 0;
            final boolean _tmpIsRoot;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfIsRoot);
            _tmpIsRoot = _tmp_2 != 0;
            final boolean _tmpRequiresEntitlements;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfRequiresEntitlements);
            _tmpRequiresEntitlements = _tmp_3 != 0;
            final String _tmpProductIdentifier;
            if (_cursor.isNull(_cursorIndexOfProductIdentifier)) {
              _tmpProductIdentifier = null;
            } else {
              _tmpProductIdentifier = _cursor.getString(_cursorIndexOfProductIdentifier);
            }
            final String _tmpSortMode;
            if (_cursor.isNull(_cursorIndexOfSortMode)) {
              _tmpSortMode = null;
            } else {
              _tmpSortMode = _cursor.getString(_cursorIndexOfSortMode);
            }
            final String _tmpOpenCollectionAs;
            if (_cursor.isNull(_cursorIndexOfOpenCollectionAs)) {
              _tmpOpenCollectionAs = null;
            } else {
              _tmpOpenCollectionAs = _cursor.getString(_cursorIndexOfOpenCollectionAs);
            }
            final String _tmpPreviousOpenCollectionAs;
            if (_cursor.isNull(_cursorIndexOfPreviousOpenCollectionAs)) {
              _tmpPreviousOpenCollectionAs = null;
            } else {
              _tmpPreviousOpenCollectionAs = _cursor.getString(_cursorIndexOfPreviousOpenCollectionAs);
            }
            final long _tmpSortOrder;
            _tmpSortOrder = _cursor.getLong(_cursorIndexOfSortOrder);
            final String _tmpPurchaseTitle;
            if (_cursor.isNull(_cursorIndexOfPurchaseTitle)) {
              _tmpPurchaseTitle = null;
            } else {
              _tmpPurchaseTitle = _cursor.getString(_cursorIndexOfPurchaseTitle);
            }
            final String _tmpPurchaseInfo;
            if (_cursor.isNull(_cursorIndexOfPurchaseInfo)) {
              _tmpPurchaseInfo = null;
            } else {
              _tmpPurchaseInfo = _cursor.getString(_cursorIndexOfPurchaseInfo);
            }
            final boolean _tmpIsOffline;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfIsOffline);
            _tmpIsOffline = _tmp_4 != 0;
            final boolean _tmpIsAtomic;
            final int _tmp_5;
            _tmp_5 = _cursor.getInt(_cursorIndexOfIsAtomic);
            _tmpIsAtomic = _tmp_5 != 0;
            final Integer _tmpPublishedOn;
            if (_cursor.isNull(_cursorIndexOfPublishedOn)) {
              _tmpPublishedOn = null;
            } else {
              _tmpPublishedOn = _cursor.getInt(_cursorIndexOfPublishedOn);
            }
            final Integer _tmpCreatedOn;
            if (_cursor.isNull(_cursorIndexOfCreatedOn)) {
              _tmpCreatedOn = null;
            } else {
              _tmpCreatedOn = _cursor.getInt(_cursorIndexOfCreatedOn);
            }
            final boolean _tmpIsHamburgerMenu;
            final int _tmp_6;
            _tmp_6 = _cursor.getInt(_cursorIndexOfIsHamburgerMenu);
            _tmpIsHamburgerMenu = _tmp_6 != 0;
            // Arguments follow the same order as the SELECT list and the index constants.
            _item_1 = new TWXCollection(_tmpId,_tmpPaidCollectionId,_tmpPreviewCollectionId,_tmpCollectionStyleId,_tmpProjectId,_tmpName,_tmpTitle,_tmpIsFree,_tmpIsMostRecent,_tmpIsRoot,_tmpRequiresEntitlements,_tmpProductIdentifier,_tmpSortMode,_tmpOpenCollectionAs,_tmpPreviousOpenCollectionAs,_tmpSortOrder,_tmpPurchaseTitle,_tmpPurchaseInfo,_tmpIsOffline,_tmpIsAtomic,_tmpPublishedOn,_tmpCreatedOn,_tmpIsHamburgerMenu);
            // The list is shared by every content item with this target_collection_id, so all of
            // them see the collection.
            _tmpRelation.add(_item_1);
          }
        }
      }
    } finally {
      // Only the cursor is closed here; the statement is not returned to the pool in this method.
      _cursor.close();
    }
  }
}
