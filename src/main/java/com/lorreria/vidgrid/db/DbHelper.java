/*
 * Creates the Frame table when the database is first made and fills it with one row per file in
 * the collages asset folder. onCreate makes the table, then fillTables parses each file as XML,
 * reads the root element's Count and Icon attributes, and builds a Frame holding the cell count,
 * icon name and asset path. The whole list goes to updateObjects from the base helper in one call.
 * A file that cannot be opened or parsed as XML is only logged and skipped, while a failure to
 * list the folder or store the rows makes onCreate throw.
 */
package com.lorreria.vidgrid.db;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.lorreria.vidgrid.app.TheApp;
import com.lorreria.vidgrid.model.Frame;
import com.belveno.dev.common.db.BaseDbHelper;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class DbHelper extends BaseDbHelper {
	private static final String TAG = DbHelper.class.getSimpleName();
		
	private static final String COLLAGES_PATH="collages";
	private static final String ATTR_COUNT="Count";
	private static final String ATTR_ICON="Icon";
	
	public DbHelper(Context context) {
		super(context);
	}

	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource cs) {
		super.onCreate(db, cs);
        try {
            TableUtils.createTable(cs, Frame.class);
            fillTables();
        } catch (SQLException e) {
        	Log.e(TAG, e.getMessage());
            // Wrapped as unchecked so the error can leave onCreate, whose signature declares no
            // checked exceptions; database creation then fails instead of finishing with an empty
            // Frame table.
            throw new RuntimeException(e);
        } catch (IOException e) {
			Log.e(TAG, e.getMessage());
            throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource cs, int oldVersion,	int newVersion) {				
	}

	private void fillTables() throws IOException, SQLException{
		//COLLAGES
		AssetManager mgr = TheApp.getApp().getAssets();
		// list returns names relative to the folder, so each path is rebuilt as collages/<name>
		// below; an empty folder stores an empty list.
		String[] files=mgr.list(COLLAGES_PATH);
		List<Frame> frames=new ArrayList<Frame>();
		DocumentBuilderFactory dbf;
		DocumentBuilder builder;
		InputStream is;
		Document doc;
		for (String file : files) {
			try {
				String xmlPath=String.format("%s/%s", COLLAGES_PATH, file);
				dbf = DocumentBuilderFactory.newInstance();
				builder = dbf.newDocumentBuilder();		
				is = mgr.open(xmlPath);
				doc = builder.parse(is);
				is.close();
				doc.getDocumentElement().normalize();
				
				// getAttribute gives an empty string when Count is absent, and parseInt then
				// throws NumberFormatException, which none of the catches below handle.
				int count = Integer.parseInt(doc.getDocumentElement().getAttribute(ATTR_COUNT));
				String icon = doc.getDocumentElement().getAttribute(ATTR_ICON);				
				Frame frame = new Frame();
				frame.setCellCount(count);
				frame.setIconName(icon);
				// The stored asset path is what CollageMaker.buildLayout later passes to
				// CollageLayout.build to lay out the cells.
				frame.setXmlPath(xmlPath);				
				frames.add(frame);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			}			
		}
		updateObjects(Frame.class, frames);
	}
}
