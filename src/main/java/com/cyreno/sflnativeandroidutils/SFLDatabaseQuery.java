/*
 * Runs a raw SQL query on a named app database through SFLDatabaseHelper and flattens every row
 * into one string; it can also delete a database by name. Errors are logged rather than thrown.
 */
package com.cyreno.sflnativeandroidutils;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class SFLDatabaseQuery {

		public static final String TAG = "SFLDatabaseQuery";

		public static String GetDatabaseQueryData(String theDatabase,String theQuery){
			StringBuilder strBuilder = new StringBuilder();
			SQLiteDatabase myDB = null;
			Cursor c=null;
			SFLDatabaseHelper mSFLDatabaseHelper = null;
		    try {
		    	
		    	// Create helper to help us interact with database
				mSFLDatabaseHelper = new SFLDatabaseHelper(SFLUtils.GetContext(), theDatabase);

		        // open database for reading
		        myDB = mSFLDatabaseHelper.getReadableDatabase();

		    	c = myDB.rawQuery(theQuery, null);
				
				if (c.moveToFirst()) {
					do {
						for (int i=0;i<c.getColumnCount();i++) {
							// Every column is read with getInt, and rows get no separator. For
							// example, rows (1,2) and (3,4) give "1 2 3 4 ", with a trailing
							// space.
							strBuilder.append(c.getInt(i));
							strBuilder.append(' ');
						}
				    } while (c.moveToNext());
				}
		        
		    } catch (Throwable t) {
		    	// After an error, the text built so far is still returned, possibly empty, so
		    	// callers cannot tell a failure from an empty result.
		    	Log.w(TAG, "GetDatabaseQueryData exception. Database="+theDatabase+"\nQuery="+theQuery, t);
		    }
		    finally
		    {
		    	// Cursor, database and helper are closed in that order. Each is null-checked
		    	// because the failure may have come before it was opened.
		    	try {
			        //close cursor
					if (c != null) c.close();
			        //close db
					if (myDB != null) myDB.close();
			    	// close helper
					if (mSFLDatabaseHelper != null) mSFLDatabaseHelper.close();
			    }
			    catch (Throwable t)
			    {
			    	Log.w(TAG, "GetDatabaseQueryData exception while closing. Database="+theDatabase+"\nQuery="+theQuery, t);
			    }
		    }
		    
			return strBuilder.toString();
		}
		
		public static void DeleteDatabase(String theDatabase)
		{
			SFLUtils.GetContext().deleteDatabase(theDatabase);
		}
}
