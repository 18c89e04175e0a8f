package edu.belsavel.apt.model;

import edu.belsavel.CoSI.Cosi;
import edu.belsavel.CoSI.CosiConstraint;
import edu.belsavel.apt.model.toolinterfaces.vtt.VTTTargetGroup;
import edu.belsavel.tina.model.AbstractTinaDocumentElement;
import edu.belsavel.tina.model.ProposalPhase;
import edu.belsavel.tina.model.TinaDocumentElement;

import java.beans.PropertyChangeEvent;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.jdom2.Element;

/**
 * A folder for targets that is invisible when empty.
 */
public abstract class AutoInvisibleTargetFolder extends AbstractTinaDocumentElement implements VTTTargetGroup
{
  public static ImageIcon ICON = null;
  static
  {
    try {
      // A failed load is ignored. ICON then stays null and getIcon returns null.
      ICON = new ImageIcon(FixedTarget.class.getResource("/resources/images/TargetFolderIcon.gif"));
    } catch (Exception e) {

    }
  }

  /**
   * The element name for this type of target
   */
  public static final String XMLNAME = "Targets";
  public static final String EDITINGPHASE = "Editing Phase";

  protected ProposalPhase fPhase = null;
  
  public AutoInvisibleTargetFolder()
  {
    setConsumesMultipleIndeces(true);
    Cosi.completeInitialization(this, AutoInvisibleTargetFolder.class);
  }
  
  @CosiConstraint
  public void folderVisibilityConstraint()
  {
    setActiveCheckParallel(!getAllChildren(false, ALL).isEmpty());
  }

  /**
   * Returns this folder's appropriate icon.
   *
   * @return the icon.
   */
  public Icon getIcon()
  {
    return ICON;
  }

  /**
   * Returns a dom element of this target folder.
   *
   * @return the dom.
   */
  @Override
  public Element getDomElement()
  {
    Element ret = new Element(XMLNAME);
    initializeDomElement(ret);
    return ret;
  }

  @Override
  public void add(TinaDocumentElement elt, boolean indexOfElementAddedChanges)
  {
    // Activation is requested before the child is added. When the flag is false, activity is left
    // to folderVisibilityConstraint.
    if (indexOfElementAddedChanges) {
      setActiveCheckParallel(true);
    }
    super.add(elt, indexOfElementAddedChanges);
  }

  /**
   * Returns true if this type of target folder is active for Parallel-phase-only proposals.
   *
   * @return the active status for Parallel-phase-only proposals
   */
  protected boolean activeForParallelProp()
  {
    // Returning false hides this folder whenever the proposal is pure parallel, even if it has
    // children.
    return true;
  }

  @Override
  public ProposalSpecification getTinaDocument()
  {
    return (ProposalSpecification) super.getTinaDocument();
  }

  /**
   * Sets the activity of this folder depending on the supplied argument and the parallel status.
   *
   * @param active
   */
  protected void setActiveCheckParallel(boolean active)
  {
    // Does nothing while the folder has no document, so activity is unchanged until it is
    // attached.
    if (getTinaDocument() != null) {
      boolean pureParProposal = getTinaDocument().getProposalInformation().getPureParallelProposal();
      // For example, active=true in a pure-parallel proposal with activeForParallelProp false
      // gives inactive.
      setActive(active && (activeForParallelProp() || !pureParProposal));
    }
  }
  
  public void propagateEditingMode(ProposalPhase phase)
  {
    this.fPhase = phase;
    // Only NumberedTarget children receive the phase. The event fires after all of them are
    // updated, always with a null old value.
    for (TinaDocumentElement lChild : (List<TinaDocumentElement>) (List) getChildren(ALL)) {
      if (lChild instanceof NumberedTarget) {
        ((NumberedTarget)lChild).propagateEditingMode(phase);
      }
    }
    firePropertyChange(new PropertyChangeEvent(this, EDITINGPHASE, null, fPhase), false);
  }
  
  public String getTypeName()
  {
    return null;
  }
  
}
