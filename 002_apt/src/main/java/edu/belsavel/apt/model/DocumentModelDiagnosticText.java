/*
 * Supplies message templates for document-model diagnostics. Each constant holds a short text and
 * a longer explanation, both String.format patterns filled from the same parameter array, plus the
 * collection formatters to apply. Constants given one string reuse it as the explanation, and
 * those given no formatters get CollectionFormatter.DEFAULT.
 */
package edu.belsavel.apt.model;

import edu.belsavel.utilities.CollectionFormatter;
import edu.belsavel.utilities.diagnostics.DiagnosticConstraintTextSource;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public enum DocumentModelDiagnosticText implements DiagnosticConstraintTextSource
{
  UNCERTAINTY_REQUIRED("%s is a required field for COS observations."),

  /**
   * Both patterns use positional arguments. With params {"name", "target named M31", "name"},
   * getText yields "Target name must be unique. There is another target named M31", and the
   * explanation reads the third argument.
   */
  TARGET_NAME_AND_NUMBER_UNIQUENESS("Target %1$s must be unique. There is another %2$s", "Two or more targets have been given the same %3$s. Target %1$s must be unique within any single proposal."),
  
  UNUSED_TARGET("This target is not used in this proposal."),
  
  CYCLE_CHECK("Cycle %1$s has been specified, but BelsaVel records indicate that program %2$s is assigned to cycle %3$s. Please change the cycle selection; or if you believe that BelsaVel has recorded the wrong cycle number, then contact your program coordinator.",
      "The Cycle specified in your program does not match the records at BelsaVel.  This could happen if you are working off a copy from an older program, or if you have the wrong program ID.  If neither of these is the case, then it could be an issue at BelsaVel and you should contact your PC."),

  INVESTIGATOR_CHANGE("The list of Investigators does not match the BelsaVel records for this program.",
      "The list of Investigators does not match the BelsaVel records for this program. If an Investigator needs to be added to or deleted from this program, you must contact your Program Coordinator immediately."),

  ;

  private final List<CollectionFormatter> fCollectionFormatters;
  private final String fText;
  private final String fExplanation;

  private DocumentModelDiagnosticText(final String pString)
  {
    this(pString, pString, CollectionFormatter.DEFAULT);
  }

  private DocumentModelDiagnosticText(final String pString, final String pExplanation)
  {
    this(pString, pExplanation, CollectionFormatter.DEFAULT);
  }

  private DocumentModelDiagnosticText(final String pString, final String pExplanation, final CollectionFormatter...pCollectionFormatters)
  {
    // Wrapped so that callers of getFormatters cannot alter the list.
    fCollectionFormatters = Collections.unmodifiableList(Arrays.asList(pCollectionFormatters));
    fExplanation = pExplanation;
    fText = pString;
  }

  public List<CollectionFormatter> getFormatters()
  {
    return fCollectionFormatters;
  }

  public String getExplanation(final Object[] pParams)
  {
    // String.format ignores surplus parameters but throws MissingFormatArgumentException when a
    // pattern refers to more than were passed.
    return String.format(fExplanation, pParams);
  }

  public String getText(final Object[] pParams)
  {
    return String.format(fText, pParams);
  }
}
