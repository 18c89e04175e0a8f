/*
 * Defines a string field that starts empty, is registered with CoSI on construction, and is left
 * out of change comparison.
 */
package edu.belsavel.apt.model;

import edu.belsavel.CoSI.Cosi;
import edu.belsavel.tina.model.fields.TinaCosiStringField;
import edu.belsavel.utilities.differences.Diffable;

public class AddressLookupField extends TinaCosiStringField
{
  // CoSI Constructor
  public AddressLookupField(Investigator pContainer, String pName)
  {
    super(pContainer, pName, "");
    Cosi.completeInitialization(this, AddressLookupField.class);
  }

  public boolean diff(Diffable pOtherPortion)
  {
    // Always false, so no difference is reported.
    return false;
  }

}
