/*
 * Maps a row of the Frame table through ORMLite: a generated id, the number of cells the frame
 * holds, an XML path and an icon name. Collage queries and sorts frames by the cell_count column,
 * so that column name must stay in step with those queries.
 */
package com.lorreria.vidgrid.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class Frame {

	@DatabaseField(generatedId = true, columnName = "id")
	private int id;
	
	@DatabaseField(columnName = "cell_count")
	private int cellCount;
	
	@DatabaseField(columnName = "xml_path")
	private String xmlPath;
	
	@DatabaseField(columnName = "icon_name")
	private String iconName;
	
	public Frame() {
		
	}

	/**
	 * Copies the id as well, so the copy refers to the same row.
	 */
	public Frame(Frame item) {
		if(item != null) {
			this.id = item.id;
			this.cellCount = item.cellCount;
			this.xmlPath = item.xmlPath;
			this.iconName = item.iconName;
		}
	}

	public int getId() {
		return id;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	public int getCellCount() {
		return cellCount;
	}
	
	public void setCellCount(int cellCount) {
		this.cellCount = cellCount;
	}
	
	public String getXmlPath() {
		return xmlPath;
	}
	
	public void setXmlPath(String xmlPath) {
		this.xmlPath = xmlPath;
	}
	
	public String getIconName() {
		return iconName;
	}
	
	public void setIconName(String iconName) {
		this.iconName = iconName;
	}
}
