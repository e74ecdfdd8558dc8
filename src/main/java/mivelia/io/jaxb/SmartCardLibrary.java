/*
 * JAXB mapping of one smart-card library whose name, path and os are XML attributes. It also
 * offers index-based access through getValue, setValue and getColumnName, so the entry can be
 * handled as a row of three columns.
 */
package mivelia.io.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SmartCardLibrary")
public class SmartCardLibrary {

    /*
     * No tostring; override in subclass to get stringification
     */

    @XmlAttribute
    protected String name;

    @XmlAttribute
    protected String path;

    @XmlAttribute
    protected String os;

    /**
     * These indices must match the ordinal order of FieldNames, because getColumnName looks names
     * up by ordinal.
     */
    private static final int NAME = 0;
    private static final int PATH = 1;
    private static final int OS = 2;
  
    public static int getNumFields() {
	    return FieldNames.values().length;
    }

    /**
     * An index outside 0..2 returns null. setValue ignores such an index.
     */
    public String getValue(int idx) {
       switch (idx) {
           case NAME: return getName();
           case PATH: return getPath();
           case OS: return getOs();
       }
       return null;
    }

    public void setValue(int idx, String value) {
       switch (idx) {
           case NAME: setName(value); break;
           case PATH: setPath(value); break;
           case OS: setOs(value); break;
       }
    }
    
    public static String getColumnName(int idx) {
        // Unlike getValue, an index outside 0..2 throws ArrayIndexOutOfBoundsException.
        return FieldNames.values()[idx].toString();
    }
    
    private enum FieldNames {

        NAME,
        PATH,
        OS;
    }
    
    public String getName() {
        return name;
    }

    public void setName(String s) {
        name = s;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String s) {
        path = s;
    }

    public String getOs() {
        return os;
    }

    public void setOs(String s) {
        os = s;
    }

}
