/*
 * Keeps purchases that await server confirmation in a per-user SQLite file. Its single table is
 * keyed by order id and also holds the product id, the state ordinal and the purchase time.
 * PPYBilling inserts a row on each reported state change, deletes it when the server accepts it,
 * and reads all rows back to resend them. The methods that check _db log SQL failures instead of
 * throwing.
 */
package com.jalvedex.billing;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.jalvedex.Papaya;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;

public class PPYBillingDatabase 
{
	/**
	 * Opened by the constructor; close does not reset it to null.
	 */
	SQLiteDatabase _db;
	private int userid;
	private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "papaya_inappbilling";
    private static final String PURCHASE_HISTORY_TABLE_NAME = "papaya_inappbilling_history";
    
    static final String HISTORY_ORDER_ID_COL = "_id";                          // primary key
    static final String HISTORY_PRODUCT_ID_COL = "productId";
    /**
     * Holds the state's ordinal, read back through Consts.PurchaseState.valueOf(int).
     */
    static final String HISTORY_STATE_COL = "state";// ORDINAL
    static final String HISTORY_PURCHASE_TIME_COL = "purchaseTime";
    
    protected PPYBillingDatabase(int uid) {
    	userid = uid;
  		// Mode 0 is Context.MODE_PRIVATE, so the file is private to the application.
  		_db = Papaya.getApplicationContext().openOrCreateDatabase(getDBname(), 0, null);
  		createInitialTables();
    }
    
    private String getDBname ()
	{
		// The md5 is of a fixed name, so it is the same for every user; only the id makes the file
		// differ.
		String md5 = IOUtils.md5(DATABASE_NAME);
		// Example: user 42 gives "inappbilling.42.<md5>.db".
		String fn = LangUtils.format("inappbilling.%d.%s.db", userid, md5);
		return fn;
	}
    
	@SuppressWarnings("unused")
	void createInitialTables()
	{
  		// "if not exists" keeps existing rows when the table creation runs on every open.
  		String[] createSQLs = new String[]
		{
  			"create table if not exists "+PURCHASE_HISTORY_TABLE_NAME+" ("+HISTORY_ORDER_ID_COL+" text, "+HISTORY_PRODUCT_ID_COL+" text, "+HISTORY_STATE_COL+" integer,"+HISTORY_PURCHASE_TIME_COL+" integer,"+
      				"primary key("+HISTORY_ORDER_ID_COL+"))"
		};
		boolean ret = false;
		for (String sql : createSQLs)
			ret = createTable(sql);
	}

	public synchronized boolean createTable (String sql)
	{
		boolean ret = false;
		if (_db != null)
			try {
				_db.execSQL(sql);
				ret = true;
			} catch (SQLException e) {
				LogUtils.e(e, "Failed to create table with sql %s", sql);
			}
		return ret;
	}
	
	/**
	 * REPLACE keyed on order id means a later state for the same order, such as a refund,
	 * overwrites the earlier row rather than adding one.
	 */
	public void insertPurchase(PPYPurchase purchase) {
		
		LogUtils.d("insert purchase  ",
		LangUtils.format("REPLACE INTO %s (%s, %s, %s, %s) VALUES (?, ?, ?, ?)",
			PURCHASE_HISTORY_TABLE_NAME,
			HISTORY_ORDER_ID_COL, HISTORY_PRODUCT_ID_COL, HISTORY_STATE_COL, HISTORY_PURCHASE_TIME_COL));
		// The state is stored through ordinal() and the time as a long; any exception is logged
		// and the purchase stays unsaved.
		if (_db != null) try {
			String sql = LangUtils.format("REPLACE INTO %s (%s, %s, %s, %s) VALUES (?, ?, ?, ?)", 
				PURCHASE_HISTORY_TABLE_NAME, HISTORY_ORDER_ID_COL, HISTORY_PRODUCT_ID_COL, HISTORY_STATE_COL, HISTORY_PURCHASE_TIME_COL);
			_db.execSQL(sql, new Object[]{purchase.getOrderId(), purchase.getItemId(), purchase.getState().ordinal(), purchase.getPurchaseTime()});
		} catch (Exception e) {
			LogUtils.e("Failed to save (%s, %s), %s, %d", purchase.getOrderId(), purchase.getItemId(), purchase.getState(), purchase.getPurchaseTime());
		}
	}

    /**
     * Returns true when the statement ran, even if no row matched the order id.
     */
    public boolean deletePurchase(String key){
        String sql = LangUtils.format( "delete from %s where %s=?", PURCHASE_HISTORY_TABLE_NAME, HISTORY_ORDER_ID_COL);
        LogUtils.d(sql);
        return update(sql, key);
    }

    public PPYPurchase[] getPurchaseList() {
        PPYPurchase[] ret    = null;

        // The selected column order is order id, state, product id, time, which is what the
        // numeric indexes below rely on.
        Cursor cursor = _db.query(PURCHASE_HISTORY_TABLE_NAME, new String[]{
                HISTORY_ORDER_ID_COL, HISTORY_STATE_COL, HISTORY_PRODUCT_ID_COL, HISTORY_PURCHASE_TIME_COL},
                null, null, null, null, null);

        if (cursor != null) {

            try {
                // The array is sized to the row count before iteration; a null cursor makes the
                // method return null.
                ret = new PPYPurchase[cursor.getCount()];
                for (int i=0;cursor.moveToNext();) {
                    // Constructor order is state, item id, order id, time, so columns 1, 2, 0, 3
                    // are passed.
                    ret[i] = new PPYPurchase(Consts.PurchaseState.valueOf(cursor.getInt(1)),
                            cursor.getString(2), cursor.getString(0), cursor.getLong(3)
                    );
                    i++;
                }
            } catch (Exception e) {
                LogUtils.e(e, "Failed to get purchase lists.");
            }finally {
                // The cursor is closed on both the success and the exception path.
                cursor.close();
            }

        }
        return ret;
    }
	
	
    public synchronized boolean update(String sql, Object... args)
	{
		boolean ret = false;
		if (_db != null)
			try {
				// A null varargs array is replaced with an empty one before execSQL.
				if (args == null)
					args = new Object[0];
				_db.execSQL(sql, args);
				
				ret = true;
			} catch (SQLException e) {
				LogUtils.e(e, "failed to update %s, args %s", sql, LangUtils.toString(args));
			}
		return ret;
	}
    
    public void close(){
    	if(_db!=null)
    		_db.close();
    }
}
