package edu.belsavel.apt.model;

import edu.belsavel.tina.model.AbstractTinaAngle;
import edu.belsavel.tina.model.TinaConstrainedEntry;
import edu.belsavel.tina.model.TinaDocumentElement;

import javax.swing.JComboBox;

/**
 *   Class to represent a XI coordinate.
**/
public class XIOffset extends AbstractTinaAngle implements TinaConstrainedEntry {

    // The local unit constants
    private JComboBox fComboBox = new JComboBox(fUnitList);
    /**
     * Static, so it is already filled when the instance field fComboBox is built from it.
     */
    private static final String[] fUnitList = {"ArcMin","ArcSec"};

  protected static final String XMLNAME = "XIOff";

    /**
     * Constructor
     */
    public XIOffset(TinaDocumentElement parent, String fieldDescriptor) {

      this(parent, fieldDescriptor, false);
    }

    /**
     *
     * Constructor
    **/
    public XIOffset(TinaDocumentElement parent, String fieldDescriptor, boolean isNullOK) {

        super(parent, fieldDescriptor, isNullOK);
        fComboBox.setEditable(true);
        // Set up the local member variables to match those used in the top level code
        fCurrentUnits   = fUnitList[0];
        fDeltaUnits     = fUnitList[1];
        // 3600 arcseconds per degree.
        fSecondsPerDegree = 3600;
        fRangeCheck       = false;
        fSignAllowed      = true;
    }

    public JComboBox getCombo() { return fComboBox;}

    /**
     * Override the unspecific set value method from the base class
     **/
    public void setValue(Object obj) {
        setValue(obj, true);
    }

    /**
     * postEditEvent is ignored. A failure, including a null obj, is only printed.
     */
    public void setValue(Object obj, boolean postEditEvent) {
	try { setValue(obj.toString());
	}
	catch (Exception e) { e.printStackTrace();}
    }

    /*
     * Set up the value of this object from a string
    **/
    public void setValue(String str) throws IndexOutOfBoundsException {

      super.setValue(str);

    }

  /*
   * Get the value of this object back as string
   */
  public String toString() {
     // Stored values are degrees. A value of 0.5 with uncertainty 0.25 shows 30.0' and 15.0' in
     // ArcMin, or 1800.0" and 900.0" in ArcSec. Any other unit gives an empty string.
     String str = "";
     if(fCurrentUnits.equals(fUnitList[0])) {
       str = "" + fSign+(fDegrees * 60.0F)+"'"+" "+'\261'+" "+(fUncertainty*60.0F)+"'";
     }
     else if(fCurrentUnits.equals(fUnitList[1])) {
       str = "" + fSign+(fDegrees * 3600.0F)+"\""+" "+'\261'+" "+(fUncertainty*3600.0F)+"\"";
     }
     return str;
  }
}
