/*
 * Holds an image resource id and a "group/function/flag" label, split into its parts; rows sort by
 * label ignoring case.
 */
package com.prinotra.smart;

public class FunctionRowModel implements Comparable<Object> {

	public int resid;//이미지 리소스
	public String label;//전체 라벨
	public String groupName;//그룹명
	public String functionName;//함수이름
	public boolean canAdd;

	public FunctionRowModel(int resid, String label) {
		this.resid = resid;
		this.label = label;
		try {
			this.groupName = this.label.split("/")[0];
		} catch (Exception e) {
		}

		try {
			this.functionName = this.label.split("/")[1];
		} catch (Exception e) {
		}

		// Missing parts leave groupName or functionName null and canAdd false; e.g. "Move/Walk"
		// gives canAdd false, and "Move/Walk/true" gives true.
		try {
			this.canAdd = Boolean.parseBoolean(this.label.split("/")[2]);
		} catch (Exception e) {
			canAdd = false;
		}
	}

	public int compareTo(Object other) {
		int compareValue = String.valueOf(label).compareToIgnoreCase(
				String.valueOf(((FunctionRowModel) other).label));
		return compareValue;
	}

}
