/*
 * Specializes the co-investigator chooser so the chosen entry carries the AdminUSPI flag.
 * Selecting or deselecting a co-investigator sets or clears that flag, and the initial selection
 * is recovered from it.
 */
package edu.belsavel.apt.model;

import edu.belsavel.tina.model.TinaDocumentElement;

import java.util.ArrayList;
import java.util.List;

public class AdminCoInvestigatorChooser extends CoInvestigatorChooser
{
  public AdminCoInvestigatorChooser(TinaDocumentElement pDocument, String pName)
  {
    super(pDocument, pName);
  }

  protected void setSelectionFromUID()
  {
    // If several legal values have the flag set, setValue is called for each in turn, so the last
    // match is the final call.
    for (Object legalValue : fLegalValues) {
      if (legalValue instanceof CoInvestigator) {
        final CoInvestigator coI = (CoInvestigator)legalValue;
        if (coI.getAdminUSPI()) {
          setValue(coI);
        }
      }
    }
  }

  @Override
  protected List<CoInvestigator> getLegalValuesFromContainer()
  {
    final List<CoInvestigator> cois = new ArrayList<>();

    for (Object child : fObjectContainer.getChildren()) {
      if (child instanceof CoInvestigator) {
        final CoInvestigator coi = (CoInvestigator)child;

        // Drop old change listeners and re-add them. This forces refresh if one of these properties changes.
        coi.removePropertyChangeListener("Employer Institution", fRefreshListener);
        coi.addPropertyChangeListener("Employer Institution", fRefreshListener);

        coi.removePropertyChangeListener("Country", fRefreshListener);
        coi.addPropertyChangeListener("Country", fRefreshListener);

        // Only co-investigators whose country is exactly USA and who are neither ESA nor CSA
        // members become legal values. Listeners are still attached to the rest, so a country or
        // institution change can bring them into the list.
        if (("USA".equals(coi.getCountry())) && (!coi.getESAMember()) && (!coi.getCSAMember())) {
          cois.add(coi);
        }
      }
    }

    return cois;
  }

  @Override
  protected void coIDeselected(CoInvestigator pCoI)
  {
    pCoI.setAdminUSPI(Boolean.FALSE);
  }

  @Override
  protected void coISelected(CoInvestigator pCoI)
  {
    pCoI.setAdminUSPI(Boolean.TRUE);
  }

}
