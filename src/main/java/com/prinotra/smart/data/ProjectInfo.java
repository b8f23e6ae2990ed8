package com.prinotra.smart.data;

import java.util.ArrayList;

/**
 * One example level: its name and, index for index, the folder and title of each project in it.
 */
public class ProjectInfo {
	public String levelName;
	public ArrayList<String> folderNameList = new ArrayList<String>();
	public ArrayList<String> titleNameList = new ArrayList<String>();

	public ProjectInfo(String levelName) {
		this.levelName = levelName;
	}
}
