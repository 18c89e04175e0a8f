package edu.belsavel.apt.model;

import edu.belsavel.tina.model.fields.CosiAngleField;
import edu.belsavel.util.angle.Angle;
import edu.belsavel.util.angle.AngleUnits;

import java.util.EnumMap;

import org.jdom2.Attribute;
import org.jdom2.Element;

/**
 * Static conversions between angle values and fields and HST file units, MOSS strings, window text
 * and DOM attributes.
 */
public class  Angles
{

  private static final EnumMap<AngleUnits, String> sHstUnitsMap;
  private static final EnumMap<AngleUnits, String> sMossUnitsMap;

  /**
   * Units missing from these maps map to null. getHstUnitsString(Angle) then throws, and
   * toMossString appends "null".
   */
  static
  {
    sHstUnitsMap = new EnumMap<>(AngleUnits.class);
    Angles.sHstUnitsMap.put(AngleUnits.DEGREES, "Degrees");
    Angles.sHstUnitsMap.put(AngleUnits.ARCMINS, "Arcmin");
    Angles.sHstUnitsMap.put(AngleUnits.ARCSECS, "Arcsec");

    sMossUnitsMap = new EnumMap<>(AngleUnits.class);
    Angles.sMossUnitsMap.put(AngleUnits.DEGREES, "DEGREES");
    Angles.sMossUnitsMap.put(AngleUnits.ARCMINS, "ARCMINUTES");
    Angles.sMossUnitsMap.put(AngleUnits.ARCSECS, "ARCSECONDS");
  }

  /**
   * @return the value of the angle in {@link Double} format. Returns null if pAngle is null.
   */
  public static Double getAngle(Angle pAngle)
  {
    Double ret = null;
    if (pAngle != null) {
      ret = pAngle.getValue();
    }
    return ret;
  }

  public static String getAngleAsString(Angle pAngle)
  {
    if (pAngle != null) {
      // For example, 1.5 gives "1.5". A null angle gives null rather than an empty string.
      return Double.toString(pAngle.getValue());
    }
    return null;
  }

  /**
   * @param pAngle
   * @return Returns a string describing the angle units as required by the HST subprogram file.
   */
  public static String getHstUnitsString(Angle pAngle)
  {
    // pAngle must be non-null. Unlike the other helpers, this one has no null check.
    AngleUnits angleUnits = pAngle.getUnits();
    final String unitsString = getHstUnitsString(angleUnits);
    if (unitsString == null) {
      throw new IllegalStateException("Angle Units " + angleUnits + " cannot be converted to an Hst Angle Units string.");
    }
    return unitsString;
  }

  public static String getHstUnitsString(AngleUnits pAngleUnits)
  {
    return sHstUnitsMap.get(pAngleUnits);
  }

  public static String toMossString(Angle pAngle)
  {
    if (pAngle == null) {
      return null;
    }
    double value = pAngle.getValue();
    AngleUnits units = pAngle.getUnits();
    // For example, 1.5 degrees gives "1.5 DEGREES".
    return value + " " + sMossUnitsMap.get(units);
  }

  public static String toWindowString(Angle angle, boolean pFieldEnabled, boolean pShowZeroValues)
  {
    throw new UnsupportedOperationException("Angles.toWindowString(Angle, boolean, boolean) not implemented.");
  }

  public static String toWindowString(Angle pAngle, boolean pFieldEnabled)
  {
    throw new UnsupportedOperationException("Angles.toWindowString(Angle, boolean) not implemented.");
  }

  /**
   * Converts the given field to a {@link String} appropriate for use by a text field, so that the value displayed is suitable for proposals
   * windows.
   *
   * @param pField a valid {@link CosiAngleField} to convert to a String value.
   * @param pFieldEnabled should be set to true if this value is to be used to populate a text field, or false if it is used for anything else
   *          (eg. to populate a tool tip, or field explanation). This determines whether the angle unit character is appended.
   * @param pShowZeroValues currently unused.
   * @return the Angle value suitable for a window.
   */
  public static String toWindowString(CosiAngleField pField, boolean pFieldEnabled, boolean pShowZeroValues)
  {
    final Angle angle = pField.get();
    // Placeholder used when the field has no angle or no string value. unitChar then stays empty.
    String retString = "<Angle> ";
    String unitChar = "";
    if ((angle != null) && (pField.getValueAsString() != null)) {
      // Shows the first part of the stored string rather than reformatting angle.getValue().
      retString = CosiAngleField.splitCosiStringValue(pField.getValueAsString())[0];
      final AngleUnits units = angle.getUnits();
      if (units == AngleUnits.DEGREES) {
        unitChar = "D";
      } else if (units == AngleUnits.ARCMINS) {
        unitChar = "'";
      } else if (units == AngleUnits.ARCSECS) {
        unitChar = "\"";
      }
    }
    if (pFieldEnabled) {
      return retString + unitChar;
    } else {
      return retString;
    }
  }

  public static String toWindowString(CosiAngleField pField, boolean pFieldEnabled)
  {
    return toWindowString(pField, pFieldEnabled, true);
  }

  public static void initializeFromDom(Angle pAngle, Element pElement)
  {
    throw new UnsupportedOperationException("Angles.initializeFromDom(Angle, Element) not implemented.");
  }

  public static void initializeFromDom(CosiAngleField pField, Element pElement)
  {
    try {
      if (pElement != null) {
        String value = null;
        // Attributes are checked in the order Degrees, Arcmin, Arcsec. If several are present, the
        // last one wins. If none is present, value stays null and is still passed to
        // setValueFromString.
        Attribute hstDeg = pElement.getAttribute(getHstUnitsString(AngleUnits.DEGREES));
        if (hstDeg != null) {
          value = hstDeg.getValue() + CosiAngleField.SEPARATOR + AngleUnits.DEGREES;
        }
        Attribute hstAm = pElement.getAttribute(getHstUnitsString(AngleUnits.ARCMINS));
        if (hstAm != null) {
          value = hstAm.getValue() + CosiAngleField.SEPARATOR + AngleUnits.ARCMINS;
        }
        Attribute hstAs = pElement.getAttribute(getHstUnitsString(AngleUnits.ARCSECS));
        if (hstAs != null) {
          value = hstAs.getValue() + CosiAngleField.SEPARATOR + AngleUnits.ARCSECS;
        }
        pField.setValueFromString(value);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Create the DOM element used to store this parameter.
   *
   * @param pField the angle field to store.
   * @param pElementName the name of the element to create.
   * @return the Element.
   */
  public static Element getDomElement(final CosiAngleField pField, final String pElementName)
  {
    final Element elem = new Element(pElementName);
    final Angle angle = pField.get();
    // Writes one attribute named after the unit, for example Arcmin, holding the first part of the
    // stored string. initializeFromDom reads the same attribute names. An empty field gives an
    // element with no attributes.
    final String[] splitCosiStringValue = CosiAngleField.splitCosiStringValue(pField.getValueAsString());

    if ((angle != null) && (splitCosiStringValue != null)) {
      elem.setAttribute(getHstUnitsString(angle), splitCosiStringValue[0]);
    }
    return elem;
  }

}
