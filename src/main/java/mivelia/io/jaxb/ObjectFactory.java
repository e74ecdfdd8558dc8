package mivelia.io.jaxb;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * Factory for the smart card library configuration classes; the document root is
 * {@code <SmartCards>} holding {@code <Library name="" path="" os=""/>} entries.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * The empty namespace matches a SmartCards root element that has no namespace.
     */
    private static final QName _SmartCards_QNAME = new QName("", "SmartCards");

    public ObjectFactory() {
    }

    public SmartCardLibraries createSmartCardLibraries() {
        return new SmartCardLibraries();
    }

    public SmartCardLibrary createSmartCardLibrary() {
        return new SmartCardLibrary();
    }

    @XmlElementDecl(namespace = "", name = "SmartCards")
    public JAXBElement<SmartCardLibraries> createSmartCards(SmartCardLibraries value) {
        // A null scope declares a global element, which is what allows it to be the document root.
        return new JAXBElement<SmartCardLibraries>(_SmartCards_QNAME, SmartCardLibraries.class, null, value);
    }
}
