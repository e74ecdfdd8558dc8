/*
 * JAXB mapping for a sequence of Library elements, each a SmartCardLibrary. getLibrary creates the
 * list lazily, so add and remove never see null.
 */
package mivelia.io.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SmartCardLibraries", propOrder = {"library"})
public class SmartCardLibraries{

    @XmlElement(name = "Library", required = true)
    protected List<SmartCardLibrary> library;

    // Returns the live backing list, not a copy.
    public List<SmartCardLibrary> getLibrary() {
        if (library == null) {
            library = new ArrayList<>();
        }
        return library;
    }

    public void add(SmartCardLibrary scl) {
        getLibrary().add(scl);
    }
    
    public void remove(SmartCardLibrary scl) {
        getLibrary().remove(scl);
    }
}
