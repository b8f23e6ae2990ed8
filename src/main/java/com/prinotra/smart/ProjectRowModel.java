/*
 * Holds one list row whose label is a slash-separated name: the first segment becomes groupName,
 * the second projectName, and the third is parsed as the canAdd flag. Missing segments leave these
 * fields null or false instead of throwing. Rows sort by label, ignoring case, through compareTo.
 */
package com.prinotra.smart;

public class ProjectRowModel implements Comparable<Object> {

    public int resid;
    public boolean show;
    public boolean canDelete;
    public boolean canAdd;
    public String label;
    public String projectName;
    public String groupName;
    public String exampleName;

    public ProjectRowModel( int res, String name, boolean delete, boolean showing )
    {
        resid = res;
        label = name;
        try {
            // A null name makes split throw, which is caught here, so groupName and projectName
            // stay null; for "Music/Piano/true" this yields group "Music", project "Piano" and
            // canAdd true.
            groupName = name.split("/")[0];
        } catch ( Exception e ) {}
        try {
            projectName = name.split("/")[1];
        } catch ( Exception e ) {}
        try {
            // With fewer than three segments the index is out of range and canAdd falls back to
            // false; a third segment other than "true" in any case also gives false.
            canAdd = Boolean.parseBoolean( name.split("/")[2] );
        } catch ( Exception e ) {
            canAdd = false;
        }
        canDelete = delete;
        show = showing;
    }

    /**
     * example 추가를 위한 생성자
     */
    public ProjectRowModel( int res, String name, String exampleName, boolean delete, boolean showing )
    {
        resid = res;
        label = name;
        try {
            groupName = name.split("/")[0];
        } catch ( Exception e ) {}
        try {
            projectName = name.split("/")[1];
        } catch ( Exception e ) {}
        this.exampleName = exampleName;
        try {
            canAdd = Boolean.parseBoolean( name.split("/")[2] );
        } catch ( Exception e ) {
            canAdd = false;
        }
        canDelete = delete;
        show = showing;
    }

    @Override
    public int compareTo( Object obj ) {
        // "%3s" left-pads labels shorter than three characters with spaces, so "ab" becomes " ab"
        // and sorts before "abc"; a null label formats as "null".
        String str1 = String.format("%3s",label);
        String str2 = String.format("%3s",((ProjectRowModel)obj).label);
        return str1.compareToIgnoreCase( str2 );
    }

}
