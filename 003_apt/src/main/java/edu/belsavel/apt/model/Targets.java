/*
 * Holds the proposal's targets as child elements and keeps their names unique. Both constructors
 * install three creation actions, one per target kind, and a multi-object validater that compares
 * the names of child pairs. The default constructor then seeds one FixedTarget, while the element
 * constructor loads children from the DOM. initializeFromDom and initializeDomElement read and
 * write the child targets, and the get...Targets methods filter the children by kind into new
 * Vectors.
 */
package edu.belsavel.apt.model;

import edu.belsavel.tina.model.AbstractTinaDocumentElement;
import edu.belsavel.tina.model.CreationAction;
import edu.belsavel.tina.model.TinaDocumentElement;
import edu.belsavel.util.diagnostics.DiagnosticManager;
import edu.belsavel.util.diagnostics.MultiObjectValidater;

import java.awt.event.ActionEvent;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

import org.jdom.Element;

/**
 * Java object to represent the Targets object in the proposal model
 */
public class Targets extends AbstractTinaDocumentElement {

    /**
     * Loaded through the FixedTarget class's resource lookup; stays null if loading fails, because
     * the exception is ignored.
     */
    public static ImageIcon ICON = null;

    static {
        try {
            Class clazz = classForName("edu.belsavel.apt.model.FixedTarget");
            ICON = new ImageIcon(clazz.getResource("/resources/images/TargetFolderIcon.gif"));
        } catch (Exception ex) {
        }
    }

    public static final String XMLNAME = "Targets";

    /**
     * Constructor
     */
    public Targets() {
        // Each action creates an empty target of its kind, adds it as a child and then calls
        // fireLeadElementRequest on the document with the new target.
        fActions = new CreationAction[]{
            new CreationAction("New Fixed Target", FixedTarget.ICON) {
                {
                    putValue(SHORT_DESCRIPTION, "Create a new Fixed Target");
                }

                public void actionPerformed(ActionEvent e) {
                    FixedTarget fx = new FixedTarget();
                    add(fx, true);
                    getTinaDocument().fireLeadElementRequest(fx);
                }
            },
            new CreationAction("New Solar System Target", SolarSystemTarget.ICON) {
                {
                    putValue(SHORT_DESCRIPTION, "Create a new Solar System Target");
                }

                public void actionPerformed(ActionEvent e) {
                    SolarSystemTarget ssx = new SolarSystemTarget();
                    add(ssx, true);
                    getTinaDocument().fireLeadElementRequest(ssx);
                }
            },
            new CreationAction("New Generic Target", GenericTarget.ICON) {
                {
                    putValue(SHORT_DESCRIPTION, "Create a new Generic Target");
                }

                public void actionPerformed(ActionEvent e) {
                    GenericTarget generic = new GenericTarget();
                    add(generic, true);
                    getTinaDocument().fireLeadElementRequest(generic);
                }
            },
        };

        // The table pairs each of the three target kinds with the Name property, the value the
        // check below compares.
        addMultiObjectValidater(new MultiObjectValidater(
                new Object[][]{
                    {FixedTarget.class, new String[]{"Name"}},
                    {SolarSystemTarget.class, new String[]{"Name"}},
                    {GenericTarget.class, new String[]{"Name"}},
                }) {

            public void runAllValidation() {
                // Checks every child, so across the whole run each pair is compared twice, once
                // from each side.
                for (Iterator i = getChildren().iterator(); i.hasNext();) {
                    Object object = i.next();
                    runValidation(object, null);
                }
            }

            // Every child must be a Target, or the casts throw ClassCastException. Pairs where
            // either name is null, or where both are the same object, are skipped and get no
            // diagnostic update.
            public void runValidation(Object object, String property) {
                Target target = (Target) object;
                // The cast assumes getChildren returns a Vector.
                for (Object elt : (Vector<?>) getChildren()) {
                    Target t = (Target) elt;
                    if (t != target && t != null && target != null
                            && t.getName() != null && target.getName() != null) {
                        // Both directions are updated, so each of the two targets carries its own
                        // diagnostic naming the other. Example: A and B are both named M31 and C
                        // is named M32; runValidation(A) passes sameName true for A and B and
                        // false for A and C.
                        ensureDiagnostic(t, target);
                        ensureDiagnostic(target, t);
                    }
                }
            }

            // Attaches to t's name field a diagnostic that names target. sameName says whether
            // it applies, and the name comparison is case-sensitive.
            protected void ensureDiagnostic(Target t, Target target) {
                int severity = 3;
                // Uses target's toString, so the message shows the other target as that method
                // renders it.
                String identifyingText = "Target Names must be unique. "
                        + "There is another " + target;
                String longDescription = "Two or more Targets have been "
                                                 + "given the same name. Target Names"
                                                 + "must be unique within any single proposal.";
                boolean sameName = target.getName().equals(t.getName());
                DiagnosticManager.ensureDiagnostic(t.fName, target,
                                                          this, severity,
                                                          identifyingText,
                                                          longDescription,
                                                          sameName);
            }
        });
        // Seeds a new Targets with one FixedTarget. The element constructor does not do this and
        // takes its children only from the DOM.
        add(new FixedTarget(), true);
    }

    /**
     * Constructor
     *
     * @param element The XML DOM element from which this Targets object
     * will be constructed.
     */
    public Targets(Element element) {
        // Installs the same actions and validater as the default constructor; the two copies must
        // be kept in step.
        fActions = new CreationAction[]{
            new CreationAction("New Fixed Target", FixedTarget.ICON) {
                {
                    putValue(SHORT_DESCRIPTION, "Create a new Fixed Target");
                }

                public void actionPerformed(ActionEvent e) {
                    FixedTarget fx = new FixedTarget();
                    add(fx, true);
                    getTinaDocument().fireLeadElementRequest(fx);
                }
            },
            new CreationAction("New Solar System Target", SolarSystemTarget.ICON) {
                {
                    putValue(SHORT_DESCRIPTION, "Create a new Solar System Target");
                }

                public void actionPerformed(ActionEvent e) {
                    SolarSystemTarget ssx = new SolarSystemTarget();
                    add(ssx, true);
                    getTinaDocument().fireLeadElementRequest(ssx);
                }
            },
            new CreationAction("New Generic Target", GenericTarget.ICON) {
                {
                    putValue(SHORT_DESCRIPTION, "Create a new Generic Target");
                }

                public void actionPerformed(ActionEvent e) {
                    GenericTarget generic = new GenericTarget();
                    add(generic, true);
                    getTinaDocument().fireLeadElementRequest(generic);
                }
            },
        };

        addMultiObjectValidater(new MultiObjectValidater(
                new Object[][]{
                    {FixedTarget.class, new String[]{"Name"}},
                    {SolarSystemTarget.class, new String[]{"Name"}},
                    {GenericTarget.class, new String[]{"Name"}},
                }) {

            public void runAllValidation() {
                for (Iterator i = getChildren().iterator(); i.hasNext();) {
                    Object object = i.next();
                    runValidation(object, null);
                }
            }

            public void runValidation(Object object, String property) {
                Target target = (Target) object;
                for (Object elt : (Vector<?>) getChildren()) {
                    Target t = (Target) elt;
                    if (t != target && t != null && target != null
                            && t.getName() != null && target.getName() != null) {
                        ensureDiagnostic(t, target);
                        ensureDiagnostic(target, t);
                    }
                }
            }

            protected void ensureDiagnostic(Target t, Target target) {
                int severity = 3;
                String identifyingText = "Target Names must be unique. "
                        + "There is another " + target;
                String longDescription = "Two or more Targets have been "
                                                 + "given the same name. Target Names"
                                                 + "must be unique within any single proposal.";
                boolean sameName = target.getName().equals(t.getName());
                DiagnosticManager.ensureDiagnostic(t.fName, target,
                                                          this, severity,
                                                          identifyingText,
                                                          longDescription,
                                                          sameName);
            }
        });
        // Runs only after the actions and validater are installed.
        initializeFromDom(element);
    }

    public Icon getIcon() {
        return ICON;
    }

    /**
     * Adds targets in three passes by element name: all FixedTarget children first, then
     * SolarSystemTarget, then GenericTarget. An element that lists a GenericTarget before a
     * FixedTarget therefore has the FixedTarget added first. Child elements with any other name
     * are ignored.
     */
    public void initializeFromDom(Element element) {
        // Superclass loading runs before any target is added.
        super.initializeFromDom(element);
        List fixedTargetList = element.getChildren("FixedTarget");
        if (fixedTargetList != null) {
            for (Iterator i = fixedTargetList.iterator(); i.hasNext();) {
                Element target = (Element) i.next();
                this.add(new FixedTarget(target), true);
            }
        }

        List solarSystemTargetList = element.getChildren("SolarSystemTarget");
        if (solarSystemTargetList != null) {
            for (Iterator i = solarSystemTargetList.iterator(); i.hasNext();) {
                Element target = (Element) i.next();
                this.add(new SolarSystemTarget(target), true);
            }
        }
        List genericTargetList = element.getChildren("GenericTarget");
        if (genericTargetList != null) {
            for (Iterator i = genericTargetList.iterator(); i.hasNext();) {
                Element target = (Element) i.next();
                this.add(new GenericTarget(target), true);
            }
        }
    }

    protected void initializeDomElement(Element element) {
        super.initializeDomElement(element);
        // Each child is cast to TinaDocumentElement and written through its own getDomElement, in
        // the order getChildren(0) returns them.
        Vector targets = getChildren(0);
        Enumeration children = targets.elements();
        while (children.hasMoreElements()) {
            Element child = ((TinaDocumentElement) children.nextElement()).getDomElement();
            element.addContent(child);
        }
    }

    /**
     * @return The Element representing the current state of this Targets object.
     */
    public Element getDomElement() {
        // Uses the same name as XMLNAME.
        Element element = new Element("Targets");
        initializeDomElement(element);
        return element;
    }

    public String toString() {
        return "Targets";
    }

    /**
     * Override method to indicate whether an arbitrary node may be dropped at the
     * specified location.
     *
     * @param node
     *          the node being dragged
     * @param index
     *          the location where the node may be dropped
     */
    public boolean isDropAcceptable(MutableTreeNode node, int index) {

        // disallow dropping of all non-target elements
        return ((DefaultMutableTreeNode) node).getUserObject() instanceof Target;

    }

    /**
     * Returns a new Vector on each call, so adding to or removing from it leaves the children
     * unchanged. instanceof also picks up subclasses of FixedTarget. The two methods below filter
     * the same way.
     */
    public Vector getFixedTargets() {
        List children = getChildren();
        Vector v = new Vector();
        for (Iterator i = children.iterator(); i.hasNext();) {
            Object o = i.next();
            if (o instanceof FixedTarget) {
                v.add(o);
            }
        }
        return v;
    }

    public Vector getSolarSystemTargets() {
        List children = getChildren();
        Vector v = new Vector();
        for (Iterator i = children.iterator(); i.hasNext();) {
            Object o = i.next();
            if (o instanceof SolarSystemTarget) {
                v.add(o);
            }
        }
        return v;
    }

    public Vector getGenericTargets() {
        List children = getChildren();
        Vector v = new Vector();
        for (Iterator i = children.iterator(); i.hasNext();) {
            Object o = i.next();
            if (o instanceof GenericTarget) {
                v.add(o);
            }
        }
        return v;
    }

    /*
    * Required method for working with Class.forName
    */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException ex) {
            // Rethrown as NoClassDefFoundError, an Error, so the catch (Exception) in the static
            // block does not catch it.
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
