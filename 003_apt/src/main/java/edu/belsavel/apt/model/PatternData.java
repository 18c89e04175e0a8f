/*
 * Bundles three constrained fields that describe a point pattern, created on a caller's document
 * element: a shape with LINE as the default, a number of points with a default of 2 and limits of
 * 1 and 50, and a point spacing with a default of 10.0 and limits of 0.0 and 1440.0. getProperties
 * hands the three fields to the owner.
 */
package edu.belsavel.apt.model;

import edu.belsavel.tina.model.AbstractTinaField;
import edu.belsavel.tina.model.ConstrainedFloat;
import edu.belsavel.tina.model.ConstrainedInt;
import edu.belsavel.tina.model.ConstrainedString;
import edu.belsavel.tina.model.TinaDocumentElement;
import edu.belsavel.tina.model.TinaField;
import edu.belsavel.util.HelpSets;

public class PatternData {

  // Holds the shape, number of points and point spacing fields of a
  // pattern; the field names are prefixed with the given string.

  protected static String SHAPE = "Shape";
  protected static String NUMBEROFPOINTS = "Number Of Points";
  protected static String POINTSPACING = "Point Spacing";

  private static final String fShapeList[] = {"LINE","PARALLELOGRAM","SPIRAL"};
  
  
  public ConstrainedString fShape = null;
  public ConstrainedInt fNumberOfPoints = null;
  public ConstrainedFloat fPointSpacing = null;


  /**
   * The prefix is joined without a separator, so the prefix "Sub" gives fields named "SubShape",
   * "SubNumber Of Points" and "SubPoint Spacing"; different prefixes keep two patterns on one
   * element apart.
   */
  public PatternData(TinaDocumentElement element, String prefix) {
   
      fShape = new ConstrainedString(element,prefix + SHAPE,fShapeList[0],fShapeList);
      fNumberOfPoints =  new ConstrainedInt(element,prefix + NUMBEROFPOINTS,new Integer(2),1,50);
      fPointSpacing =  new ConstrainedFloat(element,prefix + POINTSPACING,10.0F,0.0,1440.0);

      fShape.setHelpSetAndTag("PATT_Shape", HelpSets.PII_INSTR);
      fNumberOfPoints.setHelpSetAndTag("PATT_NumPoints", HelpSets.PII_INSTR);
      fPointSpacing.setHelpSetAndTag("PATT_PointSpacing", HelpSets.PII_INSTR);

  }

  /**
   * Returns a new array on each call, always in the order shape, number of points, spacing.
   */
  public TinaField[] getProperties()
    {
    return new TinaField[]{fShape,
                           fNumberOfPoints,
                           fPointSpacing};
    }

}
